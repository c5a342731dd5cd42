/*
 * List plugin for downloaded tax source records. It opens the download modal, refreshes after the
 * compare and update operations, and guards "dataupdate" with a confirm-then-reinvoke cycle. The
 * cycle relies on a page-cache flag. Two hyperlink columns are redirected to custom views: a
 * preview built from the row's stored bw_tag and the related tax source bill found by
 * kdtaxsourcenumber. The target form for each row comes from TaxsourceMetaMapInfo, keyed by the
 * row's tax source type.
 */
package kd.taxc.tsate.formplugin.taxsource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxsourceMetaMapInfo;

/**
 * 税源管理列表插件
 */
public class TaxsourceListPlugin extends AbstractListPlugin implements IConfirmCallBack {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Opens the download form modally with a close callback tagged "download".
        if ("download".equals(key)) {
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tsate_taxsource_download");
            formshowParameter.setCaption(ResManager.loadKDString("直连下载", "SbpzDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "download"));
            this.getView().showForm(formshowParameter);
        } else if ("datadiff".equals(key) || "dataupdate".equals(key)) {
            // Both operations change stored rows, so the grid is reloaded to show the result.
            BillList billlistap = this.getControl("billlistap");
            billlistap.refresh();
            //刷新列表数据
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //一键更新校验
        if (args.getSource() instanceof Donothing) {
            Donothing op = (Donothing) args.getSource();
            String operateKey = op.getOperateKey();
            // Two-pass confirmation. First pass: the flag is not "1", so a confirm is shown and
            // the operation is cancelled. Saying Yes sets the flag to "1" and reinvokes
            // "dataupdate". That second pass reaches the else branch, which resets the flag to "0"
            // so the next click asks again. Any other Donothing operation also resets it.
            String alreadyCheck = this.getPageCache().get("dataupdate_alreadyCheck");
            if ("dataupdate".equals(operateKey) && (!"1".equals(alreadyCheck))) {
                //校验选中数据是否含纳税义务终止的税源，并提示用户确认是否更新
                Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
                // Only the chosen message differs. It is the first one when any selected row has
                // syzt equal to "0", otherwise the general overwrite notice. Both use the same
                // callback id.
                QFilter q = new QFilter("id", "in", ids);
                q.and("syzt", "=", "0");
                DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_taxsource", "id,syzt", new QFilter[]{q});
                if (dyns.size() > 0) {
                    String warning = ResManager.loadKDString("当前选中的数据含纳税义务终止的税源，请确认是否需要更新，如需更新，请在更新后再次确认并维护税源的纳税义务终止时间。", "TaxsourceListPlugin_3", "taxc-tsate-formplugin", new Object[0]);
                    this.getView().showConfirm(warning, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dataupdate_alreadyCheck", this));
                } else {
                    String warning = ResManager.loadKDString("系统会覆盖更新比对有差异的税源数据，以及自动新增无比对数据的税源数据，请确认是否更新。", "TaxsourceListPlugin_4", "taxc-tsate-formplugin", new Object[0]);
                    this.getView().showConfirm(warning, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dataupdate_alreadyCheck", this));
                }
                args.setCancel(true);
            } else {
                this.getPageCache().put("dataupdate_alreadyCheck", "0");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Set before reinvoking, because beforeDoOperation reads this flag on the reinvoked
            // operation to let it through.
            this.getPageCache().put("dataupdate_alreadyCheck", "1");
            this.getView().invokeOperation("dataupdate");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        //如果点击字段是税源编码，页面取主键字段来执行
        String fieldKey = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is assumed to be a Long. Links on other columns fall
        // through to the default handling.
        Long id = (Long) billList.getFocusRowPkId();

        if ("taxsourcenumber".equals(fieldKey)) {
            // Cancels the platform's default link action so only the custom page opens.
            args.setCancel(true);
            showTaxsourcePage(id);
        } else if ("kdtaxsourcenumber".equals(fieldKey)) {
            args.setCancel(true);
            showOriginTaxsourcePage(id);
        }
    }

    /**
     * 预览下载的税源数据
     */
    private void showTaxsourcePage(Long tsateTaxsourceId) {
        QFilter q = new QFilter("id", "=", tsateTaxsourceId);
        // bw_tag is passed unchanged as the "xmlMetaData" custom parameter. No primary key is set,
        // so the view form is given only that data plus view status.
        DynamicObject dyn = QueryServiceHelper.queryOne("tsate_taxsource", "taxsourcetype.id,bw_tag", new QFilter[]{q});
        Long taxsourceTypeId = dyn.getLong("taxsourcetype.id");
        TaxSourceTypeEnum taxsourceTypeEnum = TaxSourceTypeEnum.valueOfId(taxsourceTypeId);
        TaxsourceMetaMapInfo taxSourceShowEnum = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxsourceTypeEnum);

        BillShowParameter showParam = new BillShowParameter();
        showParam.setFormId(taxSourceShowEnum.getMapMeta());
        showParam.setStatus(OperationStatus.VIEW);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> params = new HashMap<>(4);
        params.put("xmlMetaData", dyn.getString("bw_tag"));
        showParam.setCustomParams(params);
        showParam.setStatus(OperationStatus.VIEW);
        // The caption is the mapped entity's localized display name followed by the localized
        // preview suffix.
        String metaKey = taxSourceShowEnum.getMapMeta();
        MainEntityType metaEntity = MetadataServiceHelper.getDataEntityType(metaKey);
        String metaName = metaEntity.getDisplayName().getLocaleValue();
        showParam.setCaption(metaName + ResManager.loadKDString("（下载预览）", "TaxsourceListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        this.getView().showForm(showParam);
    }

    /**
     * 查看税源单据
     */
    private void showOriginTaxsourcePage(Long tsateTaxsourceId) {
        QFilter q = new QFilter("id", "=", tsateTaxsourceId);
        DynamicObject dyn = QueryServiceHelper.queryOne("tsate_taxsource", "kdtaxsourcenumber,taxsourcetype.id,bw_tag", new QFilter[]{q});
        Long taxsourceTypeId = dyn.getLong("taxsourcetype.id");
        TaxSourceTypeEnum taxsourceTypeEnum = TaxSourceTypeEnum.valueOfId(taxsourceTypeId);
        TaxsourceMetaMapInfo taxSourceShowEnum = TaxsourceMetaMapInfo.valueOfTaxsourceType(taxsourceTypeEnum);
        String kdTaxsourceNumber = dyn.getString("kdtaxsourcenumber");
        // Without a kdtaxsourcenumber there is no key to find the related bill, so an error is
        // shown and nothing opens.
        if (StringUtils.isEmpty(kdTaxsourceNumber)) {
            String err = ResManager.loadKDString("税务云税源编码为空，未找到对应关联单据。", "TaxsourceListPlugin_1", "taxc-tsate-formplugin", new Object[0]);
            this.getView().showErrorNotification(err);
            return;
        }
        // The number field to match differs per bill type and comes from the mapping entry.
        // queryOne returns one matching id, or null when none exists.
        QFilter billQ = new QFilter(taxSourceShowEnum.getTaxsourceNumberKey(), "=", kdTaxsourceNumber);
        DynamicObject billDyn = QueryServiceHelper.queryOne(taxSourceShowEnum.getMapMeta(), "id", new QFilter[]{billQ});
        if (null == billDyn) {
            //提示
            String err = ResManager.loadKDString("不存在对应关联单据。", "TaxsourceListPlugin_2", "taxc-tsate-formplugin", new Object[0]);
            this.getView().showErrorNotification(err);
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        // Opens the found bill by primary key in view status in a new main tab.
        showParameter.setPkId(billDyn.getLong("id"));
        showParameter.setFormId(taxSourceShowEnum.getMapMeta());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
}
