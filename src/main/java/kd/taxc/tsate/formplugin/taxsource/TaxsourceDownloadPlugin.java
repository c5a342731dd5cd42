/*
 * Drives a modal that starts tax source downloads for selected organisations. The organisation,
 * tax type and tax source pickers are narrowed by F7 filters to organisations the user may use and
 * to what the QXY supplier supports. The organisation filter is the user's permitted orgs that are
 * taxpayers. The other two filters depend on the supplier set shared by every selected org.
 * Changing tax types refills the tax source field. After a successful "download" operation, one
 * task message is built per selected org and tax category, sent through the TsateTask sender, and
 * the form closes.
 */
package kd.taxc.tsate.formplugin.taxsource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxsource.SupplierTaxsourceEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 直连下载插件
 */
public class TaxsourceDownloadPlugin extends AbstractFormPlugin implements IConfirmCallBack, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(TaxsourceDownloadPlugin.class);
    /**
     * Field keys of the three multi-select basedata fields; the same keys are used for the model
     * values and for matching the F7 property name.
     */
    private static final String FIELDS_ORG = "taxorg";
    private static final String FIELDS_TAXTYPE = "taxtype";
    private static final String FIELDS_TAXSOURCE = "taxsourcetype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three pickers share this instance as their F7 listener, so beforeF7Select tells them
        // apart by property name.
        MulBasedataEdit orgEdit = this.getControl(FIELDS_ORG);
        orgEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit taxtypeEdit = this.getControl(FIELDS_TAXTYPE);
        taxtypeEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit taxsourceEdit = this.getControl(FIELDS_TAXSOURCE);
        taxsourceEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only acts once the platform reports the "download" operation succeeded; any other or
        // failed operation just runs the base handling.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()
                && afterDoOperationEventArgs.getOperateKey().equals("download")) {
            // QXY must be common to every selected org. With no org selected the shared set is
            // empty, so the tip is shown and nothing is sent.
            if (!getOrgSameSupplier().contains(SupplierEnum.QXY)) {
                String err = ResManager.loadKDString("当前组织无可用税源下载通道。", "TaxsourceDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]);
                this.getView().showTipNotification(err);
                return;
            }
            //执行下载
            //生成任务参数并发送
            IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
            // Each selected org gets its own task messages, but all orgs share the same tax source
            // selection.
            for (Long orgId : getMulBaseEditIds(FIELDS_ORG)) {
                List<TsateTaxsourceDownloadTaskMsg> msgList = genTaskParams(orgId, SupplierEnum.QXY, this.getMulBaseEditIds(FIELDS_TAXSOURCE));
                for (TsateTaxsourceDownloadTaskMsg task : msgList) {
                    sender.send(task);
                }
            }
            String msg = ResManager.loadKDString("已开始下载，请稍后刷新界面查看下载结果，或前往报税任务监控查看进度。", "TaxsourceDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]);
            // The success tip goes to the parent view because this modal is closed right after.
            this.getView().getParentView().showSuccessNotification(msg);
            this.getView().close();
        }
    }

    /**
     * 生成待下载任务参数
     */
    private List<TsateTaxsourceDownloadTaskMsg> genTaskParams(Long orgId, SupplierEnum supplier, List<Long> taxsourceTypeIds) {
        // Returns an empty list for any supplier other than QXY. The tax type field is not read
        // here; categories come only from the chosen tax source types.
        List<TsateTaxsourceDownloadTaskMsg> taskMsgList = new ArrayList<>(4);
        if (supplier == SupplierEnum.QXY) {
            //先按照税源分类分组
            Map<TaxCategoryEnum, List<TaxSourceTypeEnum>> groupByTaxtype = new HashMap<>(8);
            for (Long taxsourceTypeId : taxsourceTypeIds) {
                TaxSourceTypeEnum taxSourceType = TaxSourceTypeEnum.valueOfId(taxsourceTypeId);
                SupplierTaxsourceEnum supplierTaxsourceEnum = SupplierTaxsourceEnum.valueSupplierAndTaxSource(SupplierEnum.QXY, taxSourceType);
                // Tax source types with no QXY mapping are dropped without any message.
                if (supplierTaxsourceEnum == null) {
                    //跳过
                    continue;
                }
                TaxCategoryEnum taxCategoryEnum = supplierTaxsourceEnum.getTaxcategory();
                // Groups by tax category, so each category yields one task. For example, two
                // selected types in category A and one in category B give two messages, the first
                // listing both ids. The order follows HashMap iteration, not the selection order.
                List<TaxSourceTypeEnum> list = groupByTaxtype.computeIfAbsent(taxCategoryEnum, k -> new ArrayList<>(4));
                //检查当前税源是否属于该服务商支持的税源
                if (Arrays.asList(supplierTaxsourceEnum.getTaxsources()).contains(taxSourceType)) {
                    list.add(taxSourceType);
                }
            }
            //遍历每个分类，生成任务
            for (Map.Entry<TaxCategoryEnum, List<TaxSourceTypeEnum>> entry : groupByTaxtype.entrySet()) {
                TaxCategoryEnum taxCategoryEnum = entry.getKey();
                List<TaxSourceTypeEnum> taxSourceTypeEnums = entry.getValue();
                TsateTaxsourceDownloadTaskMsg msg = new TsateTaxsourceDownloadTaskMsg();
                msg.setExecuteTypeEnum(ExecuteTypeEnums.SYXXXZ);//税源下载
                msg.setTaxtypeId(taxCategoryEnum.getId());
                msg.setTaxsourceTypeIds(taxSourceTypeEnums.stream().map(TaxSourceTypeEnum::getId).collect(Collectors.toList()));
                msg.setOrgId(orgId);
                msg.setAction("download");//下载
                msg.setSupplierEnum(SupplierEnum.QXY);
                taskMsgList.add(msg);
            }
        }
        return taskMsgList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Pre-selects an org: the request's current org if the user may use it, otherwise the
        // first permitted one; with none, the field is left as is.
        List<Long> orgs = getValidOrgs();
        Long currentOrg = RequestContext.get().getOrgId();
        if (orgs.contains(currentOrg)) {
            this.getModel().setValue(FIELDS_ORG, new Object[]{currentOrg});
        } else if (orgs.size() > 0) {
            this.getModel().setValue(FIELDS_ORG, new Object[]{orgs.get(0)});
        }
        this.getView().updateView(FIELDS_ORG);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Each picker is limited to ids computed from the current selections, so the tax source
        // list follows whatever tax types are chosen at the moment it opens.
        if (FIELDS_ORG.equalsIgnoreCase(fieldName)) {
            evt.getCustomQFilters().add(new QFilter("id", "in", getValidOrgs()));
        } else if (FIELDS_TAXTYPE.equals(fieldName)) {
            evt.getCustomQFilters().add(new QFilter("id", "in", getValidTaxtypes()));
        } else if (FIELDS_TAXSOURCE.equals(fieldName)) {
            List<Long> taxtypeIds = getMulBaseEditIds(FIELDS_TAXTYPE);
            evt.getCustomQFilters().add(new QFilter("id", "in", getValidTaxsource(taxtypeIds)));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Clears and then refills the tax source field, so picking tax types auto-selects every
        // QXY tax source under them and drops earlier picks; with no tax types, the field ends up
        // empty.
        if (FIELDS_TAXTYPE.equalsIgnoreCase(e.getProperty().getName())) {
            //税费种变化时清空税源
            this.getModel().setValue(FIELDS_TAXSOURCE, null);
            //根据税费种反显出税源类型
            List<Long> taxtypeIds = getMulBaseEditIds(FIELDS_TAXTYPE);
            List<Long> taxsourceTypeIds = getValidTaxsource(taxtypeIds);
            this.getModel().setValue(FIELDS_TAXSOURCE, taxsourceTypeIds.toArray());
        }
    }

    /**
     * 当前用户有权限的纳税组织
     */
    private List<Long> getValidOrgs() {
        // Orgs where the user holds the NEW permission item on the download form, then narrowed to
        // those whose tax main record is flagged as taxpayer, returned as taxorg ids.
        TaxResult<List<Long>> perResult = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "tsate", "tsate_taxsource_download", PermItemEnum.NEW.getId());
        //过滤出纳税组织
        TaxResult<List<DynamicObject>> taxmainResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayer(perResult.getData());
        return taxmainResult.getData().stream().map(dyn -> dyn.getLong("taxorg.id")).collect(Collectors.toList());
    }

    /**
     * 当前组织多选集合内组织支持的相同的服务商
     */
    private Set<SupplierEnum> getOrgSameSupplier() {
        // Builds the intersection of suppliers over all selected orgs: the first org seeds the
        // set, each later org retains only shared entries. It returns early once the set is empty.
        // For example, {QXY, X} and {QXY} give {QXY}.
        List<Long> orgs = getMulBaseEditIds(FIELDS_ORG);
        TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
        tsateCfg.getTopTaxofficeId(orgs);
        boolean init = false;
        Set<SupplierEnum> orgSameSupplier = new HashSet<>(8);
        for (Long orgId : orgs) {
            Set<SupplierEnum> orgSuppliers = tsateCfg.getAllSupplier(orgId);
            if (!init) {
                orgSameSupplier.addAll(orgSuppliers);
                init = true;
            } else {
                orgSameSupplier.retainAll(orgSuppliers);
            }
            if (orgSameSupplier.size() == 0) {
                return Collections.emptySet();
            }
        }
        return orgSameSupplier;
    }

    /**
     * 可用税费种
     */
    private List<Long> getValidTaxtypes() {
        Set<SupplierEnum> orgSameSupplier = getOrgSameSupplier();
        if (orgSameSupplier.contains(SupplierEnum.QXY)) {
            // One id per QXY mapping entry, so a category listed in several entries appears more
            // than once in the result.
            List<SupplierTaxsourceEnum> types = Arrays.stream(SupplierTaxsourceEnum.values()).filter(item -> item.getSupplier() == SupplierEnum.QXY).collect(Collectors.toList());
            return types.stream().map(item -> item.getTaxcategory().getId()).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 可用税源
     */
    private List<Long> getValidTaxsource(List<Long> taxTypeIds) {
        Set<SupplierEnum> orgSameSupplier = getOrgSameSupplier();
        List<Long> taxsourceIds = new ArrayList<>(10);
        if (orgSameSupplier.contains(SupplierEnum.QXY)) {
            // Keeps QXY entries whose category id is among the given tax type ids and collects all
            // their tax source ids. The result is empty when QXY is not shared or no ids match.
            List<SupplierTaxsourceEnum> suppliertaxsourceEnums = Arrays.stream(SupplierTaxsourceEnum.values())
                    .filter(item1 -> SupplierEnum.QXY == item1.getSupplier()
                            && taxTypeIds.contains(item1.getTaxcategory().getId())).collect(Collectors.toList());
            for (SupplierTaxsourceEnum item : suppliertaxsourceEnums) {
                List<Long> sourceIds = Arrays.asList(item.getTaxsources()).stream().map(source -> source.getId()).collect(Collectors.toList());
                taxsourceIds.addAll(sourceIds);
            }
        }
        return taxsourceIds;
    }

    private List<Long> getMulBaseEditIds(String fieldKey) {
        MulBasedataDynamicObjectCollection selectedRows = (MulBasedataDynamicObjectCollection) this.getModel().getValue(fieldKey);
        // Each row of a multi-basedata collection points to the chosen record through
        // "fbasedataid"; its id is the selected basedata id.
        return selectedRows.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }
}
