/*
 * Keeps the bill's "fjss" label in the form "org name, type name, start date-end date (attachment
 * count)". It is refreshed after data binding and after every attachment upload or removal. On
 * binding, it also checks the current user's permission on the record's organization, and makes
 * the form read-only when that check fails.
 */
package kd.taxc.tsate.formplugin.declare;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

public class TaxTsateDeclareFormPlugin extends AbstractFormPlugin implements UploadListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin as the upload listener is what routes afterUpload and
		// afterRemove here.
		AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		setAttachmentLabel();
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		setAttachmentLabel();
	}

	@Override
    public void afterBindData(EventObject e){
		setAttachmentLabel();
		
		// The user id arrives as a string, and Long.parseLong throws NumberFormatException if it
		// is not numeric.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		Long orgId = this.getModel().getDataEntity().getLong("org.id");
		String appId = AppMetadataCache.getAppInfo("tsate").getId();
		
		// 权限校验，
		int permissionResult = PermissionServiceHelper.checkPermission(userId, orgId, appId, "tsate_declare_query_list","1ZN3S+O6DA0E");
		// 无此操作权限
		if (permissionResult != 1) {
			// Any result other than 1 disables both panels and hides save, leaving the form
			// view-only.
			this.getView().setEnable(false, new String[] { "flexpanelap1" });
			this.getView().setEnable(false, new String[] { "flexpanelap3" });
			this.getView().setVisible(false, new String[] { "save" });
		}
    }
	
	private void setAttachmentLabel() {
		BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
		// A bill opened without a primary key has no stored record to describe, so the label is
		// left unchanged.
		if(EmptyCheckUtils.isEmpty(formShowParameter.getPkId())) {
			return;
		}
		// Org, type and period are reloaded from storage, while the count comes from the current
		// model, so it reflects uploads made on this form.
		DynamicObject declare = BusinessDataServiceHelper.loadSingle(formShowParameter.getPkId(),
				"tsate_declare_query_list");
		DynamicObject org = declare.getDynamicObject("org");
		String type = declare.getString("type");
		// A type missing from the map yields null, which StringBuilder appends as the text "null".
		String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
		String skssqq = DateUtils.format(declare.getDate("skssqq"), new DateUtils().yyyymmddChinese());
		String skssqz = DateUtils.format(declare.getDate("skssqz"), new DateUtils().yyyymmddChinese());
		Integer attachmentcount = (Integer) getModel().getValue("attachmentcount");
		// For example, org name A, type name T, dates X and Y and a count of 3 give "A T X-Y (3)".
		String fjss = new StringBuilder(org.getString("name")).append(" ").append(typeName).append(" ").append(skssqq)
				.append("-").append(skssqz).append(" ").append("(").append(attachmentcount).append(")").toString();
		getModel().setValue("fjss", fjss);
	}
	
	

}
