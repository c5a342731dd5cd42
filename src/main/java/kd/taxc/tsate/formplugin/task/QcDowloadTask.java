/*
 * Builds and sends opening-data download tasks for tax-main organisations in the mainland taxation
 * system. doExecute sets the tax-main query fields, then getValidOrg loads the tax mains of all
 * tax organisations into the shared TaxmainDomain, which getAllTaskParams filters again, so
 * getValidOrg must run first. For each tax main, up to four tax categories are turned into an info
 * map of type, enable flag and period, a supplier is chosen per type, and getTaskParams builds a
 * parameter map plus an unsaved declare record. Tasks whose record dimension index already exists
 * with a non-failed status are dropped, the other records are saved, and sendTask sends each
 * remaining map through JobUtils.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.enums.tctb.AccountingStandardEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

/**
 * 期初数据下载任务
 *
 */
public class QcDowloadTask extends AbstractTsateTask {

    private static final Log logger = LogFactory.getLog(QcDowloadTask.class);


    /**
     * Keys of the info maps built by the get*InfoFromTaxmain methods and read by getAllTaskParams
     * and getTaskParams.
     */
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_TAXTYPE = "taxtype";

    @Override
    void doExecute(RequestContext context, Map<String, Object> params) {
        TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
        TaxmainDomain taxmainData = new TaxmainDomain();
        String extFields = "taxorgentry";
        // The extra taxorgentry field is added so that getTaskParams can later read
        // taxorgentry.entry_unifiedsocialcode from the loaded tax mains; the fields must be set
        // before getValidOrg triggers the load.
        String taxmainFields = TaxcMainConstant.TAXC_MAIN_CARD_FILED_QTSF + "," + extFields;
        taxmainData.setQueryFileds(taxmainFields);

        //1.获取需要的组织
        List<Long> orgIds = getValidOrg(tsateCfg, taxmainData);

        //2.适合各个组织的任务参数列表
        List<Map> taskList = getAllTaskParams(orgIds, tsateCfg, taxmainData);

        //3.发送任务
        sendTask(taskList);

    }

    /**
     * 发送任务
     *
     * @param taskParamsList
     */
    private void sendTask(List<Map> taskParamsList) {
        logger.info("DowloadQcTask下发任务数量：{}", taskParamsList.size());
        // Each parameter map becomes one message; an empty list sends nothing and only logs a
        // count of zero.
        for (Map task : taskParamsList) {
            JobUtils.sendMessage(task);
        }
    }

    /**
     * 获取有效组织列表
     *
     * @param tsateCfg
     * @param taxmainData
     * @return
     */
    private List getValidOrg(TsateCommonConfig tsateCfg, TaxmainDomain taxmainData) {
        TaxResult<List<Long>> taxcOrgResult = TaxcOrgDataServiceHelper.queryAllTaxcOrgId();
        // On a failed organisation query no tax mains are loaded here, and the empty list is
        // returned instead of an exception.
        if (!taxcOrgResult.isSuccess()) {
            logger.error("组织查询失败-{}", taxcOrgResult.getMessage());
            return Collections.EMPTY_LIST;
        }

        List<Long> orgList = taxcOrgResult.getData();
        // Loading here fills the TaxmainDomain state that getAllTaskParams reads, so this call
        // must precede task building.
        taxmainData.loadByOrgIds(orgList);

        //0.过滤出所有符合条件的组织，并取出其组织id
        Map<Long, DynamicObject> taxmains = taxmainData.filterLoadedData(true, true, TaxationSysEnum.CHAIN_MAINLAND.getId());
        List<Long> filterOrgIds = taxmains.values().stream().map(item -> item.getLong("orgid.id")).collect(Collectors.toList());
        logger.info("纳税主体符合条件，数量-{}，组织-{}", filterOrgIds.size(), JSON.toJSONString(filterOrgIds));

        //1.组织必须配置至少一种供应商
        filterOrgIds.removeIf(orgId -> {
            Set<SupplierEnum> orgSuppliers = tsateCfg.getAllSupplier(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
            if (!orgSuppliers.contains(SupplierEnum.QXY) && !orgSuppliers.contains(SupplierEnum.ZWY)) {
                return true;
            }
            return false;
        });
        logger.info("通道符合条件，数量-{}，组织-{}", filterOrgIds.size(), JSON.toJSONString(filterOrgIds));

        return filterOrgIds;
    }

    private List<Map> getAllTaskParams(List<Long> orgIds, TsateCommonConfig tsateCfg, TaxmainDomain taxmainData) {
        List<Map> allParams = new ArrayList<>(orgIds.size());
        // Task building iterates the filtered tax mains themselves, and each task below checks its
        // own supplier support per tax type.
        Map<Long, DynamicObject> taxmainDyns = taxmainData.filterLoadedData(true, true, TaxationSysEnum.CHAIN_MAINLAND.getId());


        //待保存的申报记录（含业务维度）
        List<DynamicObject> tobeSaveTaskRecord = new ArrayList<>(20);


        for (DynamicObject taxmain : taxmainDyns.values()) {
            Long orgId = taxmain.getLong("orgid.id");
            // 1.增值税一般纳税人申报信息下载
            //查询并取出增值税信息
            Map<String, Object> zzsInfo = getZzsInfoFromTaxmain(taxmain);
            // When the info map is empty (for example no zzs category entry), get returns null and
            // the task is treated as disabled.
            boolean enableZzs = zzsInfo.get(KEY_ENABLE) == null ? false : (boolean) zzsInfo.get(KEY_ENABLE);
            SupplierEnum zzsSupplier = getSupportSupplier(orgId, (TemplateEnum) zzsInfo.get(KEY_TAXTYPE), tsateCfg);
            // VAT is the only task that accepts either supplier. Support is looked up for the
            // task's type from zzsInfo.
            if (enableZzs && zzsSupplier != null) {
                Map<String, Object> taskParams = getTaskParams(taxmain, zzsSupplier, zzsInfo, tobeSaveTaskRecord);
                allParams.add(taskParams);
            }

            // 2.财务报表下载
            Map<String, Object> cwbbInfo = getCwbbInfoFromTaxmain(taxmain);
            boolean enableCwbb = cwbbInfo.get(KEY_ENABLE) == null ? false : (boolean) cwbbInfo.get(KEY_ENABLE);
            SupplierEnum cbSupplier = getSupportSupplier(orgId, (TemplateEnum) cwbbInfo.get(KEY_TAXTYPE), tsateCfg);
            TemplateEnum cwbbType = (TemplateEnum) cwbbInfo.get(KEY_TAXTYPE);
            // Financial statements need QXY specifically, a known type, and a type other than
            // FR0001; FR0001 is what getCwbbInfoFromTaxmain picks for YBQY accounting standards
            // without newrule set to yes, so that case never produces a task.
            if (enableCwbb && cbSupplier == SupplierEnum.QXY && cwbbType != null && cwbbType != TemplateEnum.FR0001) {
                Map<String, Object> taskParams = getTaskParams(taxmain, cbSupplier, cwbbInfo, tobeSaveTaskRecord);
                allParams.add(taskParams);
            }

            // 3.重点税源企业纳税申报信息下载
            Map<String, Object> zdsyInfo = getZdsyInfoFromTaxmain(taxmain);
            boolean enableZdsy = zdsyInfo.get(KEY_ENABLE) == null ? false : (boolean) zdsyInfo.get(KEY_ENABLE);
            SupplierEnum zdsySupplier = getSupportSupplier(orgId, (TemplateEnum) zdsyInfo.get(KEY_TAXTYPE), tsateCfg);
            // Key tax-source tasks, like the disability-fund tasks below, are only sent when QXY
            // supports the type; a ZWY-only organisation gets none.
            if (enableZdsy && zdsySupplier == SupplierEnum.QXY) {
                Map<String, Object> taskParams = getTaskParams(taxmain, zdsySupplier, zdsyInfo, tobeSaveTaskRecord);
                allParams.add(taskParams);
            }

            // 4. 残疾人就业保障金申报信息下载
            Map<String, Object> cjrInfo = getOtherTaxInfoFromTaxmain(taxmain);
            boolean enableCjr = cjrInfo.get(KEY_ENABLE) == null ? false : (boolean) cjrInfo.get(KEY_ENABLE);
            SupplierEnum cjrSupplier = getSupportSupplier(orgId, (TemplateEnum) cjrInfo.get(KEY_TAXTYPE), tsateCfg);
            if (enableCjr && cjrSupplier == SupplierEnum.QXY) {
                Map<String, Object> taskParams = getTaskParams(taxmain, cjrSupplier, cjrInfo, tobeSaveTaskRecord);
                allParams.add(taskParams);
            }
        }
        logger.info("生成任务大小：{}", allParams.size());

        //查询业务维度是否存在
        if (tobeSaveTaskRecord.size() <= 0) {
            return allParams;
        }
        List<String> tobeSavedIndexList = new ArrayList<>(10);
        for (DynamicObject recordDyn : tobeSaveTaskRecord) {
            String dimensionIndex = recordDyn.getString("dimentionindex");
            // Records with an empty dimension index are not queried, so they are never treated as
            // existing and are always saved.
            if (StringUtils.isNotEmpty(dimensionIndex)) {
                tobeSavedIndexList.add(dimensionIndex);
            }
        }
        QFilter dimentionFilter = new QFilter("dimentionindex", "in", tobeSavedIndexList);
        List<String> queryFields = new ArrayList<>();
        queryFields.add("id");
        queryFields.add("dimentionindex");
        queryFields.add("executestatus");
        DynamicObjectCollection existDimensionRecords = QueryServiceHelper.query(TsateDeclareRecordBusiness.ENTITY, String.join(",", queryFields), new QFilter[]{dimentionFilter});
        Set<String> needRemoveDimensionIndexes = new HashSet<>(10);
        for (DynamicObject existDyn : existDimensionRecords) {
            String status = existDyn.getString("executestatus");
            // Existing records in any status other than FAIL block a new task, while failed ones
            // allow the same dimension to be queued again; for example an index found with FAIL
            // status stays in tobeSaveTaskRecord and is saved again.
            if (!ExecuteStatusEnum.FAIL.getCode().equals(status)) {
                needRemoveDimensionIndexes.add(existDyn.getString("dimentionindex"));
            }
        }
        logger.info("已存在业务维度大小：{}", needRemoveDimensionIndexes.size());
        Set<Long> removedTaskId = new HashSet<>(10);
        // Removed records' ids are collected so the matching task maps, which carry the same id
        // under recordid, can be dropped next.
        tobeSaveTaskRecord.removeIf(item -> {
            boolean exist = needRemoveDimensionIndexes.contains(item.getString("dimentionindex"));
            if (exist) {
                removedTaskId.add(item.getLong("id"));
            }
            return exist;

        });
        // Both lists hold Long values, since recordid comes from getLong on the same record, so
        // contains matches by value.
        allParams.removeIf(item -> removedTaskId.contains(item.get("recordid")));
        logger.info("最终任务大小：{}", allParams.size());

        //落表
        if (tobeSaveTaskRecord.size() > 0) {
            // Only records of tasks that survive deduplication are persisted, before the caller
            // sends the tasks.
            SaveServiceHelper.save(tobeSaveTaskRecord.toArray(new DynamicObject[0]));
        }

        return allParams;
    }

    /**
     * 获取申报类型支持的供应商
     *
     * @param orgId
     * @param declareType
     * @param tsateCfg
     * @return
     */
    private SupplierEnum getSupportSupplier(Long orgId, TemplateEnum declareType, TsateCommonConfig tsateCfg) {
        // QXY is checked first, so when both suppliers support a type QXY wins; null means neither
        // supports it and the caller skips the task.
        boolean qxySupport = tsateCfg.checkSupplierExist(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId(), SupplierEnum.QXY, declareType);
        if (qxySupport) {
            return SupplierEnum.QXY;
        }

        boolean zwySupport = tsateCfg.checkSupplierExist(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId(), SupplierEnum.ZWY, declareType);
        if (zwySupport) {
            return SupplierEnum.ZWY;
        }

        return null;
    }

    /**
     * 获取下载财务报表时的类型和参数
     *
     * @param taxmain
     * @return
     */
    private Map<String, Object> getCwbbInfoFromTaxmain(DynamicObject taxmain) {
        if (taxmain == null) {
            return Collections.EMPTY_MAP;
        }

        //0.根据会计准则来确定财务报表类型
        Long accountingstandards = taxmain.getLong("accountingstandards.id");
        // An unrecognised accounting standard id yields an empty map, which disables the financial
        // statement task.
        AccountingStandardEnum accountingStandard = AccountingStandardEnum.valueOfId(accountingstandards);
        if (accountingStandard == null) {
            return Collections.EMPTY_MAP;
        }

        String ifZxxzz = taxmain.getString("newrule");
        // Only the exact string yes counts; null or any other value is false.
        Boolean xzz = "yes".equals(ifZxxzz);

        DynamicObject cwbbDyn = getTaxtypeDyn(taxmain, "cwbb");
        if (cwbbDyn == null) {
            return Collections.EMPTY_MAP;
        }

        Boolean enable = "1".equals(DynamicObjectUtils.getStringValue(cwbbDyn, "enable"));
        // The period comes from getFromPeriodDescr and is null for any code other than acsb, aysb
        // or ajsb.
        TaxPeriodType period = getFromPeriodDescr(DynamicObjectUtils.getStringValue(cwbbDyn, "declareperiod"));
        Map<String, Object> info = new HashMap<>(8);

        // YBQY with newrule yes gives FR0002, YBQY otherwise gives FR0001, and every other
        // accounting standard gives FR0003.
        TemplateEnum taxtype = AccountingStandardEnum.YBQY == accountingStandard ? (true == xzz ? TemplateEnum.FR0002 : TemplateEnum.FR0001) : TemplateEnum.FR0003;
        info.put(KEY_TAXTYPE, taxtype);
        info.put(KEY_ENABLE, enable);
        info.put(KEY_PERIOD, period);

        return info;
    }

    /**
     * 获取增值税相关信息
     *
     * @param taxmain
     * @return
     */
    private Map<String, Object> getZzsInfoFromTaxmain(DynamicObject taxmain) {
        // The zzs category entry is required; without it the map is empty and no VAT task is
        // built.
        DynamicObject zzsDyn = getTaxtypeDyn(taxmain, "zzs");
        if (zzsDyn == null) {
            return Collections.EMPTY_MAP;
        }

        Boolean enable = "1".equals(DynamicObjectUtils.getStringValue(zzsDyn, "enable"));

        TaxPeriodType period = getFromPeriodDescr(DynamicObjectUtils.getStringValue(zzsDyn, "deadline"));
        // Only taxpayertype ybnsr selects ZZSYBNSR; any other value, including a missing one,
        // selects ZZSXGMNSR.
        TemplateEnum taxtype = "ybnsr".equals(DynamicObjectUtils.getStringValue(zzsDyn, "taxpayertype")) ? TemplateEnum.ZZSYBNSR : TemplateEnum.ZZSXGMNSR;

        Map<String, Object> info = new HashMap<>(8);
        info.put(KEY_TAXTYPE, taxtype);
        info.put(KEY_ENABLE, enable);
        info.put(KEY_PERIOD, period);

        return info;
    }


    /**
     * 获取其他税费信息（残疾人就业保障金）
     *
     * @param taxmain
     * @return
     */
    private Map<String, Object> getOtherTaxInfoFromTaxmain(DynamicObject taxmain) {
        // The qtsf category supplies the enable flag, while the specific qtsfentity row supplies
        // the period.
        if (taxmain == null) {
            return Collections.EMPTY_MAP;
        }

        DynamicObject qtsfDyn = getTaxtypeDyn(taxmain, "qtsf"); //其他税费
        if (qtsfDyn == null) {
            return Collections.EMPTY_MAP;
        }

        Boolean enable = "1".equals(DynamicObjectUtils.getStringValue(qtsfDyn, "enable"));

        //取出残疾人就业保障金
        DynamicObject cjrbzjDyn = getQtsfTaxtypeDyn(taxmain, 1494965873226903552L);
        if (cjrbzjDyn == null) {
            return Collections.EMPTY_MAP;
        }

        String periodCode = DynamicObjectUtils.getStringValue(cjrbzjDyn, "taxperiod");
        // Java's switch on a null String throws NullPointerException, so a missing period is
        // mapped to the empty string, which falls to the default.
        if (periodCode == null) {
            periodCode = "";
        }

        TaxPeriodType period = null;
        switch (periodCode) {
            case "month":
                period = TaxPeriodType.MONTH;
                break;
            case "season":
                period = TaxPeriodType.SEASON;
                break;
            case "halfyear":
                period = TaxPeriodType.HALFYEAR;
                break;
            case "year":
                period = TaxPeriodType.YEAR;
                break;
            case "count":
                period = TaxPeriodType.SINGLE;
                break;
            // Unknown or missing period codes default to MONTH.
            default:
                period = TaxPeriodType.MONTH;
                break;
        }

        Map<String, Object> info = new HashMap<>(8);
        info.put(KEY_TAXTYPE, TemplateEnum.TOTF_CJRJYBZJ);
        info.put(KEY_ENABLE, enable);
        info.put(KEY_PERIOD, period);

        return info;
    }

    /**
     * 重点税源信息
     *
     * @param taxmain
     * @return
     */
    private Map<String, Object> getZdsyInfoFromTaxmain(DynamicObject taxmain) {
        if (taxmain == null) {
            return Collections.EMPTY_MAP;
        }

        DynamicObject zdsyDyn = getTaxtypeDyn(taxmain, "zdsy");
        if (zdsyDyn == null) {
            return Collections.EMPTY_MAP;
        }

        Boolean enable = "1".equals(DynamicObjectUtils.getStringValue(zdsyDyn, "enable"));
        TaxPeriodType period = getFromPeriodDescr(DynamicObjectUtils.getStringValue(zdsyDyn, "declareperiod"));

        Map<String, Object> info = new HashMap<>(8);
        //根据每个月，来决定不同的类型
        TemplateEnum taxtype;
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example in April MONTH is
        // 3, giving 4 and the quarterly type ZDSYBS_JD, while May gives 5 and the monthly type
        // ZDSYBS_YD.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (currentMonth == 1 || currentMonth == 4 || currentMonth == 7 || currentMonth == 10) {
            taxtype = TemplateEnum.ZDSYBS_JD;
        } else {
            taxtype = TemplateEnum.ZDSYBS_YD;
        }

        // Unlike the VAT and financial statement maps, a missing period here is replaced with
        // MONTH, so getTaskParams always receives a period for this type.
        if (period == null) {
            period = TaxPeriodType.MONTH;
        }

        info.put(KEY_TAXTYPE, taxtype);
        info.put(KEY_ENABLE, enable);
        info.put(KEY_PERIOD, period);

        return info;
    }

    /**
     * 根据申报类型定位到申报类型动态对象
     *
     * @param taxmain
     * @return
     */
    private DynamicObject getTaxtypeDyn(DynamicObject taxmain, String targetTaxtype) {
        if (StringUtils.isEmpty(targetTaxtype)) {
            return null;
        }

        // Entries are matched on their taxtype string and the first match is returned; null comes
        // back when none match.
        for (DynamicObject taxtypeDyn : taxmain.getDynamicObjectCollection("categoryentryentity")) {
            String taxtype = taxtypeDyn.getString("taxtype");
            if (targetTaxtype.equals(taxtype)) {
                return taxtypeDyn;
            }
        }
        return null;
    }

    private DynamicObject getQtsfTaxtypeDyn(DynamicObject taxmain, Long zspmId) {
        if (zspmId == null) {
            return null;
        }

        // Rows of qtsfentity are compared by collectrate.id as long values, and the first matching
        // row is returned.
        for (DynamicObject taxtypeDyn : taxmain.getDynamicObjectCollection("qtsfentity")) {
            Long zspm = taxtypeDyn.getLong("collectrate.id");
            if (zspmId.longValue() == zspm.longValue()) {
                return taxtypeDyn;
            }
        }
        return null;
    }

    /**
     * 获取描述翻译成申报周期
     *
     * @param descr
     * @return
     */
    private TaxPeriodType getFromPeriodDescr(String descr) {
        // Codes map as acsb to SINGLE, aysb to MONTH and ajsb to SEASON; everything else,
        // including null, gives null.
        if ("acsb".equals(descr)) {
            return TaxPeriodType.SINGLE;
        } else if ("aysb".equals(descr)) {
            return TaxPeriodType.MONTH;
        }else if ("ajsb".equals(descr)) {
            return TaxPeriodType.SEASON;
        }
        return null;
    }

    /**
     * 组装参数
     *
     * @param taxMain
     * @return
     */
    private Map<String, Object> getTaskParams(DynamicObject taxMain, SupplierEnum supplier, Map<String, Object> taxInfo, List<DynamicObject> tobeSaveTaskRecord) {
        // Callers only pass a non-null supplier, but this guard stops a record from being built
        // with no supplier.
        if (supplier == null) {
            throw new KDBizException("empty supplier is not allowed .");
        }

        Map<String, Object> paramMap = new HashMap<>(16);
        String nsrsbh = taxMain.getString("taxorgentry.entry_unifiedsocialcode");
        paramMap.put("nsrsbh", nsrsbh);

        Long orgId = taxMain.getLong("orgid.id");
        paramMap.put("org", orgId);

        paramMap.put("key", "qcxz");
        paramMap.put("supplier", supplier.getCode());

        // The period from the info map, the current date and an offset of -1 are passed in;
        // element 0 is used as the period start and element 1 as the period end.
        Date[] dateRange = DateUtils.getDateRangeFromPeriod((TaxPeriodType) taxInfo.get(KEY_PERIOD), new Date(), -1);

        Date skssqq = dateRange[0];
        Date skssqz = dateRange[1];
        paramMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        paramMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));

        // The template's declare type is used both in the message and in the declare record, so
        // the dimension index used for deduplication depends on it.
        String declareType = ((TemplateEnum) taxInfo.get(KEY_TAXTYPE)).getDeclareType();
        paramMap.put("type", declareType);

        //组装业务维度，为查询存在做准备
        DynamicObject declareRecord = TsateDeclareRecordBusiness.assembleDeclareRecordNoSave(orgId, skssqq, skssqz, declareType, supplier, ExecuteTypeEnums.QCXZ);
        tobeSaveTaskRecord.add(declareRecord);

        // The record id links this task to its record so that getAllTaskParams can drop the task
        // when the record is removed as a duplicate.
        paramMap.put("recordid", declareRecord.getLong("id"));
        paramMap.put("declaredatatype", "0");
        paramMap.put("updateCache", "0");
        return paramMap;
    }

}
