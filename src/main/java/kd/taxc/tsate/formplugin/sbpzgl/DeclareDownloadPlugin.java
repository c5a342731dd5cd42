/*
 * Runs a dialog where the user picks taxpayer organizations, a declare channel, voucher task
 * types, an optional declare type and tax type, and a tax period, then starts jobs that download
 * declaration vouchers. Field edits pass through beforePropertyChanged and propertyChanged. These
 * keep the channel limited to channels shared by every chosen organization, rebuild the task-type,
 * declare-type and tax-type pickers, and recompute the declare date from the period end. On OK,
 * click runs its checks in order and only then calls downloadBySingleOrg for each organization.
 * Each download saves tsate_declare_record rows through assembleDeclareRecord and submits a job
 * whose parameter map carries the saved record id. All state lives in the form model, and
 * resetEmpty blocks the channel and task-type pickers with an id = -1 filter.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateSbpzBusiness;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.SbpzTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.enums.TaxSupportPeriodEnum;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.enums.sbpzgl.DeclareDateDisplayConditionsEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TaxUtil;
import kd.taxc.tsate.formplugin.sbpzgl.enums.ChannelDeclareTypeSupportEnum;
import kd.taxc.tsate.formplugin.sbpzgl.enums.ChannelTaxTypeSupportEnum;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the F7 listener of four fields, so beforeF7Select has to branch on the
 * property name to tell them apart.
 */
public class DeclareDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(DeclareDownloadPlugin.class);

    public static final String BTNOK = "btnok";
    //参数
    public static final String ORGS = "orgs";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String DECLARE_CHANNEL = "declarechannel";
    public static final String TASK_TYPE = "tasktype";
    public static final String TAX_TYPE = "taxtype";
    //属性
    public static final String NUMBER = "number";
    public static final String ID = "id";
    //表单
    public static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
    private static final String  BASTAX_TAXORG = "bastax_taxorg";
    private static final String DECLAREDATE = "declaredate";
    /**
     * Permission item id, passed with app tsate and form tsate_sbpz_admin, used to fetch the
     * organizations for which the current user holds this permission.
     */
    private static final String  ZLXZ_PER ="28T/ALUDR3RZ";
    /**
     * Channels on which the combined FCSCZTDSYS declare type is split into one record per entry of
     * FCTD_TAXTYPES; see downloadBySingleOrg.
     */
    private  static final List<String> FCTD_SPLIT_CHANNEL_NUMBERS = Arrays.asList(SupplierEnum.QXY.getCode(), SupplierEnum.YZF.getCode());
    private static final List<DeclareTaxType> FCTD_TAXTYPES = Arrays.asList(DeclareTaxType.CZTDSYS, DeclareTaxType.FCS);
    public static final String DECLARETYPE = "declaretype";

    @Override
    public void registerListener(EventObject e) {
        // One plugin instance serves the OK button and the F7 lookups of orgs, channel, task type
        // and tax type.
        this.addClickListeners(new String[]{BTNOK});
        MulBasedataEdit mulBasedataEdit = this.getControl(ORGS);
        mulBasedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit channelEdit = this.getControl(DECLARE_CHANNEL);
        channelEdit.addBeforeF7SelectListener(this);
        BasedataEdit taskEdit = this.getControl(TASK_TYPE);
        taskEdit.addBeforeF7SelectListener(this);
        BasedataEdit taxTypeEdit = this.getControl(TAX_TYPE);
        taxTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
        String fieldKey = beforeF7.getProperty().getName();
        if (StringUtils.equals(fieldKey, TASK_TYPE)) {
            ListShowParameter ls = (ListShowParameter) beforeF7.getFormShowParameter();
            // Only the caption is changed for task type; its list filter is set separately by
            // setTaskType and resetEmpty.
            ls.setCaption(ResManager.loadKDString("凭证类型","DeclareDownloadPlugin_3","taxc-tsate-formplugin",new Object[0]));
        } else if(StringUtils.equals(fieldKey,ORGS)){
            // Candidate organizations are the bastax_taxorg rows flagged istaxpayer = 1; only
            // their ids are loaded.
            DynamicObject[] loads = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id", new QFilter[]{new QFilter("istaxpayer", "=", "1")});
            if (loads != null && loads.length > 0) {
                List<Long> ids = Arrays.stream(loads).map(o -> o.getLong(ID)).collect(Collectors.toList());
                List<Long> perm = new ArrayList<>();
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
                // With all-org permission every taxpayer org stays selectable; otherwise the ids
                // are narrowed to the organizations returned for ZLXZ_PER.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    HasPermOrgResult zlxzPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin", ZLXZ_PER, RequestContext.get().getCurrUserId());
                    if (zlxzPermOrgs != null && !zlxzPermOrgs.hasAllOrgPerm()) {
                        perm = zlxzPermOrgs.getHasPermOrgs();
                    }
                    ids.retainAll(perm);
                }
                // The id filter is added only when at least one taxpayer org was loaded; with
                // none, the F7 list gets no custom filter here.
                beforeF7.addCustomQFilter(new QFilter("id", "in", ids));
            }
        }else if(StringUtils.equals(fieldKey, TAX_TYPE)){
            ListShowParameter ls = (ListShowParameter)beforeF7.getFormShowParameter();
            ls.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
            Date now=new Date();
            ls.getListFilterParameter().setFilter(new QFilter("activedate", "<",now));
            ls.getListFilterParameter().setFilter(new QFilter("expdate", ">=",now));
            // The numbers come from getTaxTypesByChannelDownloadSupport for the channel now on the
            // form; the set is empty when that channel has no ChannelTaxTypeSupportEnum entry.
            Set<String> taxNumbers = getTaxTypesByChannelDownloadSupport(getChannelFromView());
            ls.getListFilterParameter().setFilter(new QFilter(NUMBER, "in", taxNumbers));
        }
    }

    // 新建时默认带出当前组织及其通道
    @Override
    public void afterCreateNewData(EventObject e) {
        // The current org is prefilled only when the user holds ZLXZ_PER for it, or holds it for
        // all orgs, and a taxpayer tctb_tax_main row with a tax office exists for it.
        long orgId = RequestContext.get().getOrgId();
        DynamicObject tctbTaxMainDyo = null;
        // 判断组织权限
        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin", ZLXZ_PER, RequestContext.get().getCurrUserId());
        // 当前组织有权限
        if (allPermOrgs != null) {
            // A null permission result leaves tctbTaxMainDyo null, which routes to resetEmpty
            // below.
            if (allPermOrgs.getHasPermOrgs().contains(orgId) || allPermOrgs.hasAllOrgPerm()) {
                tctbTaxMainDyo = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id,number,taxoffice",
                        new QFilter[]{new QFilter("taxorg", "=", orgId).and("taxorg.istaxpayer", "=", "1")});
            }
        }
        List<Long> orgIds = new ArrayList<>(8);
        if (tctbTaxMainDyo != null && tctbTaxMainDyo.getDynamicObject("taxoffice") != null) {
            orgIds.add(orgId);
            getModel().setValue(ORGS, orgIds.toArray());
            // Channels are derived from the tax office of the tax main record; setChannel(Long)
            // looks them up through the parent tax authority.
            setChannel(tctbTaxMainDyo.getDynamicObject("taxoffice").getLong("id"));
        } else {
            resetEmpty();
        }
        // declareTypeSetting and taxTypeSetting read the channel and task types from the model, so
        // they must run after setChannel or resetEmpty has filled or cleared them.
        declareTypeSetting();
        taxTypeSetting();
        // The declare date starts hidden; propertyChanged shows it again only for channels that
        // meet DeclareDateDisplayConditionsEnum.
        this.getView().setVisible(false,new String[]{DECLAREDATE});

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so this check sees a single new value per
        // event.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (ORGS.equals(name) && newValue != null) {
            try {
                List<Long> orgIds = new ArrayList<>(8);
                // The new org value can arrive either as a map keyed by org id or as an array of
                // ids; both are reduced to a list of Long.
                if (newValue instanceof Map) {
                    Map<Long, DynamicObject> map = (Map) newValue;
                    orgIds = map.keySet().stream().collect(Collectors.toList());
                } else {
                    orgIds = Stream.of((Object[]) e.getChangeSet()[0].getNewValue()).map(m -> (Long) m).collect(Collectors.toList());
                }
                // A single org always passes. For two or more, the change is refused when
                // getCommonChannelByOrgs finds no channel shared by all of them.
                if (CollectionUtils.isNotEmpty(orgIds) && orgIds.size() > 1) {
                    List<Long> commonChannelByOrgs = TsateChannelBusiness.getCommonChannelByOrgs(orgIds);
                    if (CollectionUtils.isEmpty(commonChannelByOrgs)) {
                        throw new KDBizException(ResManager.loadKDString("只支持相同通道的多组织下载申报凭证，所选组织中不存在共有通道，请重新选择组织。",
                                "DeclareDownloadPlugin_8", "taxc-tsate-formplugin", new Object[0]));
                    }
                }
            } catch (Exception ex) {
                // The business exception is rethrown so the user sees its message and the change
                // is stopped. Other failures, such as a cast error on an unexpected value type,
                // are only logged and the change goes ahead.
                if (ex instanceof KDBizException) {
                    throw ex;
                }
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 申报日期改变不影响其他
        if (DECLAREDATE.equals(name)) {
            return;
        }
        Long commonChannelId = null;
        if (ORGS.equals(name)) {
            DynamicObjectCollection oldValue = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // Org values here are multi-basedata rows, so each org id is read through
            // fbasedataid.id.
            List<Long> orgIds = newValue.stream().map(n -> n.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> commonChannelByOrgs = TsateChannelBusiness.getCommonChannelByOrgs(orgIds);
            if (CollectionUtils.isNotEmpty(newValue)) {
                DynamicObject declareChannel = this.getModel().getDataEntity().getDynamicObject(DECLARE_CHANNEL);
                // commonChannelId ends non-null exactly when the new org list is non-empty and the
                // orgs share at least one channel; only whether it is null is read below.
                long channelId = declareChannel == null ? 0L : declareChannel.getLong("id");
                if (commonChannelByOrgs.contains(channelId)) {
                    commonChannelId = channelId;
                } else if (CollectionUtils.isNotEmpty(commonChannelByOrgs)) {
                    commonChannelId = commonChannelByOrgs.get(0);
                }
                // Restoring the old collection between beginInit and endInit writes it back
                // without raising this handler again. The early return also skips the declare-date
                // reset further down.
                if (CollectionUtils.isEmpty(commonChannelByOrgs) && newValue.size() > 1) {
                    this.getModel().beginInit();
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.set(ORGS, oldValue);
                    this.getModel().endInit();
                    this.getView().updateView(ORGS);
                    this.getView().showErrorNotification(ResManager.loadKDString("只支持相同通道的多组织下载申报凭证，所选组织中不存在共有通道，请重新选择组织。",
                            "DeclareDownloadPlugin_8", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
            }
            if (commonChannelId == null) {
                // An empty org list, or orgs with no shared channel, clears channel, task type and
                // declare date.
                resetEmpty();
            } else {
                // Every shared channel is passed to setChannel(List), which keeps those that
                // support voucher download and selects the first of them.
                QFilter qFilter = new QFilter("declarechannel.id", "in", commonChannelByOrgs);
                DynamicObject[] channels = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL, DECLARE_CHANNEL, qFilter.toArray());
                setChannel(Arrays.asList(channels));
            }
        }
        // Any change other than the declare date hides and clears the declare date; it is
        // recomputed below from the period end.
        this.getView().setVisible(false, new String[]{DECLAREDATE});
        // 属性改变，申报日期置空
        this.getModel().beginInit();
        getModel().setValue(DECLAREDATE, null);
        this.getModel().endInit();
        this.getView().updateView(DECLAREDATE);
        // 申报通道、凭证类型改变，重置申报方案与附加税种设置
        if (DECLARE_CHANNEL.equals(name) || TASK_TYPE.equals(name)) {
            declareTypeSetting();
            taxTypeSetting();
        }
        if (DECLARE_CHANNEL.equals(name)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObject channelObj = dataEntity.getDynamicObject(DECLARE_CHANNEL);
            if(channelObj != null){
                // A new channel narrows the task types to those its SbpzTypeEnum lists and clears
                // declare type and tax type, both of which depend on the channel.
                setTaskType(channelObj.getString(NUMBER));
                getModel().setValue(DECLARETYPE, null);
                getModel().setValue(TAX_TYPE, null);
            }else{
                resetEmpty();
            }
            // Task type is cleared on every channel change, including when the channel becomes
            // null.
            getModel().setValue(TASK_TYPE, null);
        }
        DynamicObject declareChannel = getModel().getDataEntity().getDynamicObject(DECLARE_CHANNEL);
        DynamicObject declareType = getModel().getDataEntity().getDynamicObject(DECLARETYPE);
        Date ssqq = getModel().getDataEntity().getDate(SKSSQQ);
        Date ssqz = getModel().getDataEntity().getDate(SKSSQZ);
        if (ssqz != null) {
            this.getModel().beginInit();
            // The default declare date is the first day of the month after the period end. For
            // example, a period ending in month 3 gives day 1 of month 4, because formatMonth
            // drops the day before parsing with yyyy-MM.
            getModel().setValue(DECLAREDATE, DateUtils.stringToDate(DateUtils.formatMonth(DateUtils.addMonth(ssqz, 1)), "yyyy-MM"));
            this.getModel().endInit();
            this.getView().updateView(DECLAREDATE);
        }
        // Only channels that satisfy meetRules show the declare date. For them, setDeclareDate may
        // replace the default once the declare type and both period bounds are set.
        if (declareChannel != null && DeclareDateDisplayConditionsEnum.meetRules(SupplierEnum.valueOfCode(declareChannel.getString(NUMBER)), null, null)) {
            this.getView().setVisible(true, new String[]{DECLAREDATE});
            if(declareType != null && ssqq != null && ssqz != null){
                setDeclareDate(declareType.getString(NUMBER), ssqq, ssqz);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        // Each check below that fails returns and leaves the dialog open. The checks run in order:
        // archived records per org, period against declare type, then whether any declare base
        // data exists.
        if (BTNOK.equals(((Control) evt.getSource()).getKey())) {
            MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(ORGS);
            List<Long> orgIds = orgs.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList());
            for (Long orgId : orgIds) {
                // checkFiling shows its own error message, so this loop simply stops at the first
                // org that has archived records.
                if (checkFiling(orgId)) {
                    return;
                }
            }
            // 周期类型与税种不匹配判断
            DynamicObject dataEntity = getModel().getDataEntity();
            Date skssqqOfView = (Date)dataEntity.get(SKSSQQ);
            Date skssqzOfView = (Date)dataEntity.get(SKSSQZ);
            String declareTypeNumber = getDeclareTypeFromView();
            if (!checkPeriodMatch(skssqqOfView, skssqzOfView,declareTypeNumber)) {
                return;
            }
            // 申报基础数据不存在时不下载
            QFilter qFilter=new QFilter("id","!=", 0L);
            boolean exists = QueryServiceHelper.exists("tsate_declare_base", qFilter.toArray());
            if (!exists){
                return;
            }

            // Downloads start only after every org has passed checkFiling, so no org gets records
            // when any one of them is blocked.
            for (Long orgId : orgIds) {
                downloadBySingleOrg(orgId);
            }
            Map<String, Object> returnData = new HashMap<>(8);
            // The parent form receives message = true before this dialog closes.
            returnData.put("message", "true");
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Public, so callers outside propertyChanged can recompute the declare date. Missing inputs
     * leave the current value unchanged.
     */
    public void setDeclareDate(String declareType, Date skssqq, Date skssqz) {
        if(StringUtils.isEmpty(declareType) || skssqq == null || skssqz == null) {
            return;
        }
        // Declare types that are filed one at a time. For these, a period whose start and end are
        // the same instant keeps the declare date in that month.
        Set<String> singleDeclareType = new HashSet<>(16);
        singleDeclareType.add("yhs");
        singleDeclareType.add("qtsf_fsstysbb");
        singleDeclareType.add("qtsf_tysbb");
        singleDeclareType.add("totf_cjrjybzj");
        singleDeclareType.add("whsyjsf");
        singleDeclareType.add(DeclareTypeEnum.TCEPT.getCode());
        singleDeclareType.add(DeclareTypeEnum.DKDJ.getCode());
        singleDeclareType.add(DeclareTypeEnum.KJQYSDS.getCode());
        IDataModel model = getModel();
        model.beginInit();
        // Example: yhs with skssqq equal to skssqz in month 6 gives month 6. A yhs period running
        // from month 4 to month 6 gives month 7.
        if (singleDeclareType.contains(declareType) && skssqq.getTime() == skssqz.getTime()) {
            model.setValue(DECLAREDATE, DateUtils.stringToDate(DateUtils.formatMonth(skssqz), "yyyy-MM"));
            // endInit is called on both branches, so the beginInit above is always closed.
            model.endInit();
            getView().updateView(DECLAREDATE);
            return;
        }
        getModel().setValue(DECLAREDATE, DateUtils.addMonth(DateUtils.stringToDate(DateUtils.formatMonth(skssqz), "yyyy-MM"), 1));
        model.endInit();
        getView().updateView(DECLAREDATE);

    }

    /**
     * 根据组织下载单个组织
     */
    private void downloadBySingleOrg(Long orgId) {
        // View values are reread for each org; only the org id changes between calls from click.
        DynamicObject dataEntity = getModel().getDataEntity();
        Date skssqqOfView = (Date)dataEntity.get(SKSSQQ);
        Date skssqzOfView = (Date)dataEntity.get(SKSSQZ);
        String declareTypeNumber = getDeclareTypeFromView();
        String skssqqStr = DateUtils.format(skssqqOfView);
        String skssqzStr = DateUtils.format(skssqzOfView);
        // The declare date may be null when the channel does not show it, and it is passed on as
        // is to both the job and the record.
        Date sbqj = getDeclareDateFromView();
        String sbqjStr = DateUtils.formatMonth(sbqj);
        DynamicObject channelObj = dataEntity.getDynamicObject(DECLARE_CHANNEL);
        DynamicObjectCollection taskTypes =  dataEntity.getDynamicObjectCollection(TASK_TYPE);
        DynamicObject mapping = null;
        DynamicObject taxType = getTaxTypeFromView();
        // Only the QXY and YZF channels look up a template-to-tax-type mapping for the chosen
        // declare type.
        if (SupplierEnum.QXY.getCode().equals(channelObj.getString(NUMBER)) || SupplierEnum.YZF.getCode().equals(channelObj.getString(NUMBER))) {
            mapping = TemplateTaxtypeMappingBusiness.getMappingObjByTepType(declareTypeNumber);
        }
        DynamicObject mappingType = null;
        // With no tax type on the form, a mapping that lists exactly one tax type supplies it;
        // with zero or several, none is inferred.
        if (taxType == null && mapping != null) {
            DynamicObjectCollection taxtypes = mapping.getDynamicObjectCollection("taxtype");
            if (taxtypes.size() == 1) {
                mappingType = taxtypes.get(0);
            }
        }


        Map<String, Object> paramMap = new HashMap<>(12);
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(BASTAX_TAXORG, "unifiedsocialcode", new QFilter[]{new QFilter("id", "=", orgId)});
        // nsrsbh is filled from the org's unifiedsocialcode field.
        paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
        paramMap.put(SKSSQQ, skssqqStr);
        paramMap.put(SKSSQZ, skssqzStr);
        paramMap.put("sbqj", sbqjStr);
        paramMap.put("org", orgId);
        if (mappingType != null) {
            paramMap.put(TAX_TYPE, mappingType.getString("fbasedataid.number"));
        }
        // A tax type chosen on the form overrides the one inferred from the mapping, because it is
        // written second under the same key.
        if (taxType != null && taxType.getString(NUMBER) != null) {
            paramMap.put(TAX_TYPE, taxType.getString(NUMBER));
        }
        // paramMap is reused across task types. key, supplier and voucherType are rewritten on
        // each pass, and each pass submits one job.
        for (DynamicObject typeObj : taskTypes) {
            // The lowercased task type number serves as the job key, the voucher type lookup
            // argument and a map key that holds the task type name.
            String taskTypeNumber = typeObj.getDynamicObject("fbasedataid").getString(NUMBER).toLowerCase();
            String taskTypeName = typeObj.getDynamicObject("fbasedataid").getString("name");
            DynamicObject taskTypeDyn = typeObj.getDynamicObject("fbasedataid");
            paramMap.put("key", taskTypeNumber);
            paramMap.put("supplier", channelObj.getString(NUMBER));
            paramMap.put("voucherType", VoucherTypeEnum.getVoucherType(channelObj.getString(NUMBER), taskTypeNumber));
            paramMap.put(taskTypeNumber, taskTypeName);
            if(declareTypeNumber != null){
                paramMap.put("declareTypeNumber", declareTypeNumber);
                paramMap.put("typeNumber", declareTypeNumber);
            }
            // The record's tax type is the form's choice, else the mapping's single tax type, else
            // null.
            Long taxTypeId = taxType == null ? null : taxType.getLong(ID);
            if(taxTypeId == null && mappingType != null) {
                taxTypeId = mappingType.getLong("fbasedataid.id");
            }
            // For this declare type on the channels in FCTD_SPLIT_CHANNEL_NUMBERS, one record is
            // saved per tax type in FCTD_TAXTYPES. Each record gets its own record id, and a
            // single job carries both as fctdSubTasks.
            if (DeclareTypeEnum.FCSCZTDSYS.getCode().equals(declareTypeNumber) && FCTD_SPLIT_CHANNEL_NUMBERS.contains(paramMap.get("supplier"))) {
                // 房产税与城镇土地使用税拆分为子任务
                List<Map<String, Object>> fctdSubTasks = new ArrayList<>(FCTD_TAXTYPES.size());
                // Each of the two tax types gets its own record, saved with taxtype.getBaseTaxId()
                // instead of taxTypeId.
                for (DeclareTaxType taxtype : FCTD_TAXTYPES) {
                    long id = dealRecord(orgId, sbqj, skssqqOfView, skssqzOfView, taskTypeDyn, channelObj, declareTypeNumber, taxtype.getBaseTaxId());
                    Map<String, Object> sub = new HashMap<>(4);
                    sub.put("recordid", id);
                    sub.put("taxtype", taxtype.getBaseTaxCode());
                    sub.put("typeNumber", taxtype.getBaseTaxCode());
                    fctdSubTasks.add(sub);
                }
                paramMap.put("fctdSubTasks", fctdSubTasks);
                // Only one job is submitted for both sub-tasks; the job reads their record ids
                // from fctdSubTasks.
                JobUtils.submitJob(paramMap);
            } else {
                // In every other case a single record is saved, and its id is put under recordid
                // before the job is submitted.
                long id = dealRecord(orgId, sbqj, skssqqOfView, skssqzOfView, taskTypeDyn, channelObj, declareTypeNumber, taxTypeId);
                paramMap.put("recordid", id);
                JobUtils.submitJob(paramMap);
            }
        }
    }

    /**
     * pztype is derived from the task type number through SbpzHelper and ends up in the record's
     * task context. The returned id is read from the second save.
     */
    private Long dealRecord(Long orgId, Date sbqj, Date skssqq, Date skssqz, DynamicObject taskType, DynamicObject channelObj, String declareType, Long taxTypeId) {
        String taskNumber = taskType.getString(NUMBER);
        String pztype = SbpzHelper.getPztypeByTaskType(taskNumber);

        DynamicObject[] dynamicObjects = assembleDeclareRecord(orgId, sbqj, skssqq, skssqz, taskType, channelObj, declareType, taxTypeId, pztype);
        return dynamicObjects[0].getLong(ID);
    }


    /**
     * Saves the record twice. The first save yields the stored object that is handed to the code
     * rule service; the second save stores billno and the task context.
     */
    private static DynamicObject[] assembleDeclareRecord(Long orgid, Date sbqj, Date skssqq, Date skssqz, DynamicObject taskObj, DynamicObject channelObj, String declareType, Long taxTypeId, String pztype) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", orgid);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // New records start in PROCESSING status with billstatus C.
        dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());//任务状态 进行中
        dynamicObject.set("sbqj", sbqj);
        dynamicObject.set("channel", channelObj.getString(NUMBER));
        dynamicObject.set(DECLARE_CHANNEL, channelObj.getLong(ID));
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", taskObj.getString(NUMBER));
        dynamicObject.set(TASK_TYPE, taskObj.getLong(ID));
        // Null period bounds, an empty declare type or a null tax type leave those fields unset
        // instead of writing nulls.
        if(skssqq != null) {
            dynamicObject.set(SKSSQQ, skssqq);
        }
        if(skssqz != null) {
            dynamicObject.set(SKSSQZ, skssqz);
        }
        if (kd.bos.util.StringUtils.isNotEmpty(declareType)) {
            dynamicObject.set("type", declareType);
        }
        if(taxTypeId != null) {
            dynamicObject.set(TAX_TYPE, taxTypeId);
        }
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        // 生成记录单据编号
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // getNumber takes the bill number for this record, and that number is stored in billno.
        String number = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", number);
        JSONObject taskCtx = new JSONObject();
        JSONObject xzpzJson = new JSONObject();
        xzpzJson.put("pztype", pztype);
        taskCtx.put("xzpz", xzpzJson);
        // taskcontext_tag holds JSON shaped as {"xzpz":{"pztype":...}}.
        dynamicObject.set("taskcontext_tag", taskCtx.toJSONString());
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    //处理申报通道设置
    private void setChannel(Long taxOffice) {
        // Resolves channels for a tax office and applies them through setChannel(List).
        DynamicObject[] channels = getDeclareChannelDyo(taxOffice);
        setChannel(Arrays.asList(channels));
    }

    private DynamicObject[] getDeclareChannelDyo(Long taxOffice) {
        Long taxOfficeId = null; //税局
        if (taxOffice != null) {
            // Channels are matched against the parent tax authority of the office, not the office
            // itself.
            taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOffice);
        }
        // Both the channel mapping row and the channel it points to must be enabled.
        QFilter qFilter = new QFilter("taxorgancopy.fbasedataid", "in", taxOfficeId).and("enable", "=", "1").and(new QFilter("declarechannel.enable", "=", "1"));
        return BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL, DECLARE_CHANNEL,
                new QFilter[]{qFilter});
    }

    private void setChannel(List<DynamicObject> channelDyos) {
        // 筛选支持下载凭证的通道
        BasedataEdit basedataEdit = this.getView().getControl(DECLARE_CHANNEL);
        // Channels that can download vouchers are those whose number appears as a channel of some
        // SbpzTypeEnum constant.
        List<String> pzChannels = Arrays.stream(SbpzTypeEnum.values()).map(SbpzTypeEnum::getChannel).collect(Collectors.toList());
        List<DynamicObject> comboItems = channelDyos.stream().filter(c -> pzChannels.contains(c.getDynamicObject(DECLARE_CHANNEL).getString(NUMBER))).distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(comboItems)) {
            List<Long> pkIds = comboItems.stream().map(o -> o.getDynamicObject(DECLARE_CHANNEL).getLong(ID)).collect(Collectors.toList());
            // The channel picker is limited to the filtered, enabled channels. The first one is
            // selected and its task types are set up right away.
            basedataEdit.setQFilter(new QFilter(ID, "in", pkIds).and(new QFilter("enable", "=", "1")));
            getModel().setValue(DECLARE_CHANNEL, comboItems.get(0).getDynamicObject(DECLARE_CHANNEL).getLong(ID));
            setTaskType(comboItems.get(0).getDynamicObject(DECLARE_CHANNEL).getString(NUMBER));
        }else{
            // When no given channel supports voucher download, the form is reset and both pickers
            // are blocked.
            resetEmpty();
        }
    }

    private void setTaskType(String channel){
        MulBasedataEdit basedataEdit = this.getView().getControl(TASK_TYPE);
        // Task type numbers come from the comma-separated type list of the channel's SbpzTypeEnum.
        SbpzTypeEnum sbpzType = SbpzTypeEnum.getSbpzTypeEnumByChannel(channel);
        if (sbpzType != null) {
            String sbtypes = sbpzType.getType();
            String[] types = sbtypes.split(",");
            basedataEdit.setQFilter(new QFilter("number", "in", types).and(new QFilter("enable", "=",
                    "1")));
        } else{
            // A channel without an SbpzTypeEnum entry gets the id = -1 filter that this class uses
            // to block a picker.
            basedataEdit.setQFilter(new QFilter(ID, "=", -1L));
        }
    }

    /**
     * Returns null when no declare type is chosen; checkPeriodMatch then lets the period pass.
     */
    private String getDeclareTypeFromView(){
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject types = (DynamicObject) dataEntity.get(DECLARETYPE);
        if(types == null) {
            return null;
        }
        return types.getString(NUMBER);
    }

    private List<String> getTaskTypeFromView(){
        DynamicObject dataEntity = getModel().getDataEntity();
        MulBasedataDynamicObjectCollection types = (MulBasedataDynamicObjectCollection) dataEntity.get(TASK_TYPE);
        // Task type values are multi-basedata rows, so each number is read from the fbasedataid
        // object.
        return types.stream().map(type -> {
            DynamicObject dyn = (DynamicObject)type.get("fbasedataid");
            return dyn.getString(NUMBER);
        }).collect(Collectors.toList());
    }

    private String getChannelFromView(){
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject channel = (DynamicObject) dataEntity.get(DECLARE_CHANNEL);
        if (channel != null) {
            return channel.getString(NUMBER);
        }
        return null;
    }

    /**
     * Tax type is shown, enabled and mandatory only when a selected task type is wspz in any
     * letter case and the channel supports at least one tax type. In every other case it is
     * hidden, disabled and optional.
     */
    private void taxTypeSetting(){
        String channelNumber = getChannelFromView();
        List<String> taskTypeNumbers = getTaskTypeFromView();
        BasedataEdit ctl = this.getView().getControl(TAX_TYPE);
        Optional<String> opt = taskTypeNumbers.stream().filter(taskTypeNumber -> "wspz".equalsIgnoreCase(taskTypeNumber))
                .findFirst();
        if(opt.isPresent()) {
            Set<String> taxtypes = getTaxTypesByChannelDownloadSupport(channelNumber);
            if(taxtypes.size() > 0) {
                ctl.setMustInput(true);
                getView().setEnable(true, new String[]{TAX_TYPE});
                getView().setVisible(true,new String[]{TAX_TYPE});
            } else {
                ctl.setMustInput(false);
                getView().setEnable(false,new String[]{TAX_TYPE});
                getView().setVisible(false,new String[]{TAX_TYPE});
            }
        } else {
            ctl.setMustInput(false);
            getView().setEnable(false,new String[]{TAX_TYPE});
            getView().setVisible(false,new String[]{TAX_TYPE});
        }

    }

    private void declareTypeSetting() {
        String channelNumber = getChannelFromView();
        BasedataEdit declareTypesCtl = this.getView().getControl(DECLARETYPE);
        // A null channel is looked up under the code none, so the support lookup always gets a
        // non-null string.
        if (channelNumber == null){
            channelNumber = "none";
        }
        Set<String> types = getDeclareTypesByChannelDownloadSupport(channelNumber);
        // When the channel supports declare types, the field is shown, made mandatory and limited
        // to those numbers. Otherwise it is hidden and optional, and the previous picker filter
        // stays in place.
        if (types.size() > 0) {
            getView().setVisible(true, new String[]{DECLARETYPE});
            getView().setEnable(true, new String[]{DECLARETYPE});
            declareTypesCtl.setMustInput(true);
            declareTypesCtl.setQFilter(new QFilter("number", "in", types));
        } else {
            getView().setVisible(false, new String[]{DECLARETYPE});
            getView().setEnable(false,new String[]{DECLARETYPE});
            declareTypesCtl.setMustInput(false);
        }
    }

    /**
     * Returns a new, possibly empty set. It is empty when the channel has no
     * ChannelDeclareTypeSupportEnum entry.
     */
    private Set<String> getDeclareTypesByChannelDownloadSupport(String channelNumber) {
        Set<String> sets = new HashSet<>(4);
        SupplierEnum supplier = SupplierEnum.valueOfCode(channelNumber);
        ChannelDeclareTypeSupportEnum declareTypeSupportEnum = ChannelDeclareTypeSupportEnum.valueOfSupplier(supplier);
        if(declareTypeSupportEnum != null) {
            sets.addAll(Arrays.asList(declareTypeSupportEnum.getDeclareTypes()));
        }
        return sets;
    }

    /**
     * Same lookup as getDeclareTypesByChannelDownloadSupport, but against
     * ChannelTaxTypeSupportEnum.
     */
    private Set<String> getTaxTypesByChannelDownloadSupport(String channelNumber) {
        Set<String> sets = new HashSet<>(4);
        SupplierEnum supplier = SupplierEnum.valueOfCode(channelNumber);
        ChannelTaxTypeSupportEnum taxTypeSupportEnum = ChannelTaxTypeSupportEnum.valueOfSupplier(supplier);
        if(taxTypeSupportEnum != null) {
            sets.addAll(Arrays.asList(taxTypeSupportEnum.getTaxTypes()));
        }
        return sets;
    }


    /**
     * 校验组织在所属期内是否存在已归档的凭证记录
     * @param  orgId 纳税人组织id
     * @return 存在已归档记录时返回true
     */
    private Boolean checkFiling(Long orgId) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection taskTypeObjs =  dataEntity.getDynamicObjectCollection(TASK_TYPE);
        Date[] skssq = getSkssqFromView();
        List<String> pzTypeNameList = taskTypeObjs.stream().map(item -> item.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
        List<String> declaretypeList = new ArrayList<>(8);
        DynamicObject declareTypeObj = dataEntity.getDynamicObject(DECLARETYPE);
        if(declareTypeObj != null) {
            // The declare type is passed to the record query by its id as a string, not by its
            // number.
            declaretypeList.add(declareTypeObj.getString("id"));
        }
        List<Long> taxtypeIds = new ArrayList<>();
        DynamicObject taxtypeDyn = getTaxTypeFromView();
        if(taxtypeDyn != null) {
            taxtypeIds.add(taxtypeDyn.getLong(ID));
        }
        // 按组织、凭证类型、申报方案、附加税种查询记录
        DynamicObjectCollection dyns = TsateSbpzBusiness.getRecord(orgId, skssq[0], skssq[1], null,
                pzTypeNameList, declaretypeList, taxtypeIds);
        // Of the queried records, only archived ones (isarchive = 1) whose period start and end
        // fall on the same days as the view's bounds block the download.
        List<DynamicObject> list = dyns.stream().filter(item -> "1".equals(item.getString("isarchive")) && DateUtils.compareDay(skssq[0], item.getDate(SKSSQQ)) && DateUtils.compareDay(skssq[1], item.getDate(SKSSQZ))).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(list)) {
            String nsrmc = getOrgNameById(orgId);
            StringBuilder warning = new StringBuilder();
            StringBuilder taskTypeNames = new StringBuilder();
            // Each name is prefixed with a comma and substring(1) drops the first one. For
            // example, names A and B build ",A,B", which is shown as "A,B".
            list.forEach(item -> taskTypeNames.append(",").append(item.getString("name")));
            warning.append("【").append(nsrmc).append("】").append("【").append(DateUtils.format(skssq[0])).append("~")
                    .append(DateUtils.format(skssq[1])).append("】")
                    .append(ResManager.loadKDString("已存在",
                            "DeclareDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]))
                    .append("【").append(taskTypeNames.substring(1)).append("】").append(
                            ResManager.loadKDString("数据已归档，请反归档后再进行直连下载操作。",
                            "DeclareDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            // show error
            getView().showErrorNotification(warning.toString());
        }
        // The message is shown once per org that has matches, and true tells click to stop.
        return list.size() > 0;
    }

    /**
     * 根据组织id获取组织名称
     *
     * @param orgid
     * @return
     */
    public static String getOrgNameById(Long orgid) {
        try {
            // Returns an empty string when the lookup fails or finds no taxpayer org. Only
            // NumberFormatException is caught; other exceptions reach the caller.
            TaxResult<DynamicObject> taxOrgResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdIsTaxpayer(orgid);
            if (!taxOrgResult.isSuccess() || taxOrgResult.getData() == null) {
                return "";
            }
            return taxOrgResult.getData().getString("org.name");
        } catch (NumberFormatException e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return "";
        }
    }

    /**
     * 获取申报日期
     * @return
     */
    private Date getDeclareDateFromView(){
        DynamicObject dataEntity = getModel().getDataEntity();
        return dataEntity.getDate(DECLAREDATE);
    }

    /**
     * 获取申报期始期末
     * @return
     */
    private Date[] getSkssqFromView(){
        DynamicObject dataEntity = getModel().getDataEntity();
        Date skssqq = (Date)dataEntity.get(SKSSQQ);
        Date skssqz = (Date)dataEntity.get(SKSSQZ);
        return new Date[]{skssqq, skssqz};
    }

    /**
     * 获取附加税种
     * @return
     */
    private DynamicObject getTaxTypeFromView(){
        DynamicObject dataEntity = getModel().getDataEntity();
        return (DynamicObject)dataEntity.get(TAX_TYPE);
    }

    /**
     * 检查时间段与选中申报方案是否匹配
     * @param skssqq
     * @param skssqz
     * @param declareType
     * @return
     */
    private boolean checkPeriodMatch(Date skssqq, Date skssqz, String declareType){
        // Without a declare type there is nothing to match, so any period passes.
        if(StringUtils.isEmpty(declareType)) {
            return true;
        }
        // The period type is derived from the two bounds and must be one of those
        // TaxSupportPeriodEnum lists for the declare type.
        TaxPeriodType periodType = TaxUtil.getTaxPeriodType(skssqq,skssqz);
        List<TaxPeriodType> supportPeriodByTaxType = TaxSupportPeriodEnum.getSupportPeriodByTaxType(declareType);
        // A declare type with no entry in TaxSupportPeriodEnum is rejected with a not-supported
        // message.
        if(supportPeriodByTaxType == null){
            getView().showErrorNotification(ResManager.loadKDString("该税种暂未支持。",
                    "DeclareDownloadPlugin_7", "taxc-tsate-formplugin", new Object[0]));
            return false;
        }
        if (!supportPeriodByTaxType.contains(periodType)) {
            StringBuilder message = new StringBuilder();
            Iterator<TaxPeriodType> iterator = supportPeriodByTaxType.iterator();
            int count=0;
            // Joins the tips with the enumeration mark and places the "or" word before the last
            // one. For tips A, B, C the text builds "A、", then "A、B、", then trims the trailing
            // mark and appends "或C", giving "A、B或C". Tips A and B give "A或B", and a single tip A
            // gives "A".
            while (iterator.hasNext()) {
                String tip = iterator.next().getTip();
                if(!iterator.hasNext() && count > 0){
                    message.setLength(message.length() - 1);
                    message.append(ResManager.loadKDString("或","DeclareDownloadPlugin_10","taxc-tsate-formplugin", new Object[0]));
                }
                message.append(tip);
                if (iterator.hasNext()) {
                    message.append(ResManager.loadKDString("、","DeclareDownloadPlugin_12","taxc-tsate-formplugin", new Object[0]));
                }
                count++;
            }
            String tipMessage = ResManager.loadKDString("所属税期需为%s。","DeclareDownloadPlugin_11","taxc-tsate-formplugin", new Object[]{message.toString()});
            getView().showErrorNotification(tipMessage);
            return false;
        }
        return true;
    }

    /**
     * 重置为空
     */
    private void  resetEmpty(){
        // Clears channel, task type and declare date and blocks the channel and task-type pickers
        // with id = -1. Declare type and tax type values are left as they are.
        getModel().setValue(DECLARE_CHANNEL, null);
        getModel().setValue(TASK_TYPE,null);
        BasedataEdit channelEdit = getControl(DECLARE_CHANNEL);
        channelEdit.setQFilter(new QFilter(ID, "=",-1L));
        MulBasedataEdit taskTypeEdit = this.getView().getControl(TASK_TYPE);
        taskTypeEdit.setQFilter(new QFilter(ID, "=", -1L));
        getModel().setValue(DECLAREDATE, null);
    }
}
