/*
 * Backs the declaration-voucher upload form on tsate_sbpz_admin. Before binding, a new record gets
 * a default org, and an existing record has fields locked by its stored datasource and isarchive
 * values. After binding, in normal mode some fields are reopened, while the "scpz" opmode hides
 * sbbnumber and lets pztype fill the name. The org F7 list is limited to enabled taxpayer orgs the
 * user may upload for. Save is refused without an attachment; a successful save stamps the record
 * as uploaded here and closes the form.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.enums.PzFileTypeEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

public class DeclareUploadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String DATA_SOURCE = "datasource";

    /**
     * Value written to datasource on every save from this form; beforeBindData and afterBindData
     * compare against it to decide what stays editable.
     */
    private static final String DATA_SOURCE_UPLOAD = "0";

    public static final String BILLLISTID ="billlistap";

    /**
     * Permission item checked when defaulting the org and when filtering the org F7 list.
     */
    private static final String UPLOAD_PER ="28T//NY5Z+MY";

    /**
     * Permission item checked per org in setAttFilePanelBtnVisible; users without it get the
     * changed attachment visibility.
     */
    public static final String DOWNLOAD_PZ_PERMISSION = "28T/6NDH==F3";

    /**
     * Value of the "opmode" custom parameter that selects the voucher mode used in afterBindData
     * and propertyChanged.
     */
    private static final String OPMODE_SCPZ="scpz";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs before the opmode branch, so attachment visibility is set in both modes.
        setAttFilePanelBtnVisible();
        String opMode = (String) this.getView().getFormShowParameter().getCustomParams().get("opmode");
        if(OPMODE_SCPZ.equals(opMode)){
            this.getView().setVisible(false,new String[]{"sbbnumber"});
            // In this mode propertyChanged responds to pztype changes by copying the matching
            // combo caption into name.
            this.getModel().setValue("pztype", PzFileTypeEnum.WSZM.getCode());
        }else{
            BasedataEdit taxtype = this.getControl("taxtype");
            BasedataEdit declaretype = this.getControl("declaretype");
            taxtype.hideTips();
            declaretype.hideTips();
            DynamicObjectCollection sbb = (DynamicObjectCollection) this.getModel().getValue("sbb");
            String isarchive = (String) this.getModel().getValue("isarchive");
            String datasource = (String) this.getModel().getValue(DATA_SOURCE);
            // This re-enables fields that beforeBindData disabled. With linked sbb rows only name
            // becomes editable; without them the upload fields open up again. Records from another
            // data source stay fully read-only.
            if ("0".equals(isarchive) && (StringUtils.isEmpty(datasource) || DATA_SOURCE_UPLOAD.equals(datasource))){
                if(sbb!= null && sbb.size() > 0 ) {
                    this.getView().setEnable(true,new String[]{"name"});
                }else {
                    this.getView().setEnable(true,new String[]{"name","pztype","skssq","taxtype","declaretype","attachmentpanelap"});
                }
            }
        }
    }

    @Override
    public void initialize() {
        BasedataEdit basedataEdit = this.getControl("org");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A primary key of "0" marks a record not yet saved, so only this branch fills a default
        // org.
        String id = this.getModel().getDataEntity().getPkValue().toString();
        if(id == null || "0".equals(id)) {
            long orgId = RequestContext.get().getOrgId();
            // If org already holds a value, as a DynamicObject or a Long id, it is written back as
            // an id and no default is looked up.
            Object changeOrgIdObj = this.getModel().getValue("org");
            if(changeOrgIdObj instanceof DynamicObject){
                DynamicObject orgDyn = (DynamicObject)changeOrgIdObj;
                this.getModel().setValue("org", orgDyn.get("id"));
                return;
            }else if(changeOrgIdObj instanceof Long){
                this.getModel().setValue("org", changeOrgIdObj);
                return;
            }
            // The current org becomes the default only if it is a taxpayer tax org and the user
            // holds UPLOAD_PER on it or on all orgs; otherwise org stays empty.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id",
                    new QFilter[]{new QFilter("id", "=", orgId).and("istaxpayer", "=", "1")});
            if(dynamicObject != null) {
                HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin",
                        UPLOAD_PER, RequestContext.get().getCurrUserId());
                if(allPermOrgs != null && (allPermOrgs.getHasPermOrgs().contains(dynamicObject.getLong("id")) || allPermOrgs.hasAllOrgPerm())) {
                    this.getModel().setValue("org", orgId);
                }
            }
        }else{
            // datasource is read from the stored record rather than from the model.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tsate_sbpz_admin", DATA_SOURCE,
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            // Saving through this form writes datasource = DATA_SOURCE_UPLOAD. Any other value makes the record
            // fully read-only, including the save button.
            if(dynamicObject != null && !DATA_SOURCE_UPLOAD.equals(dynamicObject.getString(DATA_SOURCE))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"name", "org", "sbqj", "skssq",
                        "save","attachmentpanelap","declaretype","taxtype","pztype"});
            } else {
                // Upload records keep name, attachment and pztype editable; when isarchive is "1",
                // attachment and pztype are locked as well, leaving only name and save.
                this.getView().setEnable(Boolean.FALSE, new String[]{"org", "sbqj", "skssq","declaretype","taxtype"});
                if("1".equals(this.getModel().getValue("isarchive"))){
                    this.getView().setEnable(Boolean.FALSE,new String[]{"skssq","attachmentpanelap","taxtype","pztype"});
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(args.getSource() instanceof Save) {
            // Counts the attachments currently shown in the panel, including ones added in this
            // session.
            int attachmentCount = ((AttachmentPanel) this.getControl("attachmentpanelap")).getAttachmentData().size();
            if(attachmentCount == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传凭证附件。", "DeclareUploadPlugin_0", "taxc-tsate-formplugin"));
                args.setCancel(true);
                return;
            }
            // Stamping the upload marker keeps the record editable when it is reopened, because
            // beforeBindData reads this value.
            this.getModel().setValue(DATA_SOURCE, DATA_SOURCE_UPLOAD);
            this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
            this.getModel().setValue("modifytime", new Date());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if("skssqz".equals(e.getProperty().getName())) {
            // sbqj is derived as skssqz plus one month through DateUtils.addMonth.
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            this.getModel().setValue("sbqj", DateUtils.addMonth(skssqz, 1));
        }else if("pztype".equals(e.getProperty().getName())){
            String opMode = (String) this.getView().getFormShowParameter().getCustomParams().get("opmode");
            // Outside the "scpz" mode a pztype change leaves name untouched.
            if(!OPMODE_SCPZ.equals(opMode)){
                return;
            }
            ComboProp comboProp = (ComboProp) e.getProperty();
            List<ValueMapItem> comboItems=comboProp.getComboItems();
            // With an empty change set there is no new value to read.
            if(e.getChangeSet().length <= 0) {
                return;
            }
            // Only the first changed row is used; its value is matched against the combo items,
            // the first matching caption is written to name, and with no match name is kept.
            String pztype = (String) e.getChangeSet()[0].getNewValue();
            if(comboItems!=null){
                for (ValueMapItem v : comboItems){
                    if(StringUtils.equals(pztype, v.getValue())){
                        this.getModel().setValue("name",v.getName());
                        break;
                    }
                }
            }
        }

    }

    /**
     * F7事件
     *
     * @param beforeF7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
        String fieldKey = beforeF7.getProperty().getName();
        if (StringUtils.equals(fieldKey, "org")) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7.getFormShowParameter();
            // 权限过滤
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId(
                    "tsate",
                    "tsate_sbpz_admin",
                    UPLOAD_PER,
                    RequestContext.get().getCurrUserId());
            // 当前用户有权限的组织
            List<Long> orgList = new ArrayList<>();
            // A user limited to some orgs gets only those; a null result or all-org permission
            // falls back to every org from OrgServiceHelper.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
            } else {
                DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
                if (!CollectionUtils.isEmpty(objs)) {
                    orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                }
            }
            // The candidate list is narrowed to taxpayer orgs; an empty list skips this and yields
            // an "id in" filter with no ids.
            if (!CollectionUtils.isEmpty(orgList)) {
                orgList = excludeByTaxPayer(orgList);
            }
            QFilter idsFilter = new QFilter("id", "in", orgList);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            // The id filter is combined with enable = "1" and added to the F7 list's filters.
            formShowParameter.getListFilterParameter().getQFilters().add(idsFilter.and(statusFilter));
            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
            formShowParameter.getCustomParams().put("orgFuncId", "40");
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful save closes the form; a failed or cancelled one leaves it open.
        if (args.getSource() instanceof Save && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // Closes the form once a save operation has succeeded.
            this.getView().close();
        }
    }


    /**
     * Removes ids that are not taxpayer orgs from the given list in place and returns that same
     * list, so the caller's list is changed.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        List<Long> orgIds = filterByIsTaxpayer();
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }
    /**
     * Queries bastax_taxorg for tax orgs with istaxpayer true and status "1" and returns their org
     * ids; with no rows the list is empty, which makes excludeByTaxPayer empty the candidate list.
     */
    private static List<Long> filterByIsTaxpayer() {
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg",
                "org.id as id",
                new QFilter[] {
                        new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1"))
                });
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream()
                .map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Acts only when org is set and the user lacks DOWNLOAD_PZ_PERMISSION on it; each attachment
     * entry gets its "visible" value replaced and the whole list is pushed to the client panel.
     */
    protected void setAttFilePanelBtnVisible() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null && !PermissionUtils.checkPermission(org.getLong("id"),
                "tsate", "tsate_sbpz_admin", DOWNLOAD_PZ_PERMISSION)){
            AttachmentPanel attachmentpanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentDataList = attachmentpanel.getAttachmentData();
            // With no attachments there is nothing to push to the client.
            if(attachmentDataList == null || attachmentDataList.isEmpty()){
                return;
            }
            for (Map<String, Object> attachmentMap : attachmentDataList){
                attachmentMap.put("visible","1011");
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setFieldProperty("attachmentpanelap", "v", attachmentDataList);
        }
    }

}
