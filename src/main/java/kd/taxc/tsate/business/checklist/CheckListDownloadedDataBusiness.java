/*
 * Creates one declare-record task per tax organization served by a channel, then sends that
 * organization a download message through the tsate MessageSendPlugin service. Both public entry
 * points follow the same path. queryOrgsByChannel picks the organizations, and saveRecord stores a
 * PROCESSING record. buildParams then puts the new record id into the message, and send marks the
 * record FAIL if the dispatch is rejected. The record has to be saved before buildParams runs,
 * because its generated id is sent as recordid. The YZF entry also fixes the tax period to the
 * previous month and stores it on both the record and the message.
 */
package kd.taxc.tsate.business.checklist;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报清册数据下载：向配置了对应通道的税务组织发送下载消息，每个组织记一条任务记录（tsate_declare_record），
 * 由定时同步任务查询结果
 */
public class CheckListDownloadedDataBusiness {

    private static final Log logger = LogFactory.getLog(CheckListDownloadedDataBusiness.class);

    private static final String TSATE_DECLARE_RECORD = "tsate_declare_record";

    /**
     * 千喜云通道下载申报清册
     */
    public static void sendDownloadQxySbqcMsg() {
        // Each organization gets its own record and message; a rejected dispatch only marks that
        // organization's record failed, and the loop goes on with the next one.
        for (Map<String, Object> org : queryOrgsByChannel(SupplierEnum.QXY)) {
            // No tax period is passed, so skssqq and skssqz stay unset on QXY records.
            DynamicObject record = saveRecord((Long) org.get("orgid"), SupplierEnum.QXY, ExecuteTypeEnums.SBQC, null, null);
            Map<String, Object> params = buildParams(org, record, SupplierEnum.QXY);
            // key and taskId come from SBQC, while taskCode takes SBSXXZ's execute type.
            params.put("key", ExecuteTypeEnums.SBQC.getKey());
            params.put("taskId", ExecuteTypeEnums.SBQC.getId());
            params.put("taskCode", ExecuteTypeEnums.SBSXXZ.getExecuteType());
            send(params, record);
        }
    }

    /**
     * 云帐房通道下载申报事项（缴款结果信息等），所属期为上个月
     *
     * @param taskId 任务类型主键
     */
    public static void sendDownloadYzfMsg(String taskId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric taskId; an id that
        // valuesOfId does not know returns before any record is created.
        ExecuteTypeEnums taskType = ExecuteTypeEnums.valuesOfId(Long.valueOf(taskId));
        if (taskType == null) {
            return;
        }
        // The period is built from the month before today: for a run in March, skssqq and skssqz
        // bound February.
        Date lastMonth = DateUtils.addMonth(new Date(), -1);
        Date skssqq = DateUtils.getFirstDateOfMonth(lastMonth);
        Date skssqz = DateUtils.getLastDateOfMonth(lastMonth);
        for (Map<String, Object> org : queryOrgsByChannel(SupplierEnum.YZF)) {
            DynamicObject record = saveRecord((Long) org.get("orgid"), SupplierEnum.YZF, taskType, skssqq, skssqz);
            Map<String, Object> params = buildParams(org, record, SupplierEnum.YZF);
            params.put("key", ExecuteTypeEnums.SBSXXZ.getKey());
            params.put("taskId", taskType.getId());
            params.put("taskCode", taskType.getExecuteType());
            // The message carries these dates as text from DateUtils.format, while the record
            // keeps them as Date values.
            params.put("skssqq", DateUtils.format(skssqq));
            params.put("skssqz", DateUtils.format(skssqz));
            send(params, record);
        }
    }

    /**
     * Fields shared by both channels' messages; recordid ties the message to the record that
     * saveRecord just stored.
     */
    private static Map<String, Object> buildParams(Map<String, Object> org, DynamicObject record, SupplierEnum supplier) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("nsrsbh", org.get("nsrsbh"));
        params.put("org", org.get("orgid"));
        params.put("taxorgid", org.get("taxorgid"));
        params.put("recordid", record.getLong("id"));
        params.put("supplier", supplier.getCode());
        params.put("operatorid", RequestContext.get().getCurrUserId());
        // Epoch milliseconds taken when the message is built, not when the record was created.
        params.put("operatetime", System.currentTimeMillis());
        params.put("datasource", "1");
        return params;
    }

    /**
     * 发送下载消息；通道拒绝时任务记为执行失败
     */
    private static void send(Map<String, Object> params, DynamicObject record) {
        // Synchronous call to doCustomService of MessageSendPlugin in app tsate of cloud taxc,
        // with the parameter map as input.
        ApiResult result = DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", params);
        // A null result counts as accepted and leaves the record PROCESSING; only an explicit
        // unsuccessful result sets FAIL and copies the channel's message into deallog.
        if (result != null && !result.getSuccess()) {
            logger.info("tsate-申报清册下载消息发送失败：" + result.getMessage());
            record.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
            record.set("deallog", result.getMessage());
            // Saved a second time because saveRecord already stored the record as PROCESSING.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 新增执行中的任务记录
     */
    private static DynamicObject saveRecord(Long orgId, SupplierEnum supplier, ExecuteTypeEnums taskType, Date skssqq, Date skssqz) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TSATE_DECLARE_RECORD);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The number is requested before any other field is set, so the code rule sees the new
        // object with only its default values.
        record.set("billno", codeRuleService.getNumber(TSATE_DECLARE_RECORD, record, null));
        record.set("org", orgId);
        record.set("createtime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        // Every record starts as PROCESSING; in this class only send changes it, and only to FAIL.
        record.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        record.set("sbqj", new Date());
        record.set("channel", supplier.getCode());
        record.set("declarechannel", supplier.getId());
        record.set("billstatus", "C");
        record.set("executetype", taskType.getExecuteType());
        record.set("tasktype", taskType.getId());
        // The QXY path passes null dates, so the period fields are filled only on YZF records.
        if (skssqq != null) {
            record.set("skssqq", skssqq);
        }
        if (skssqz != null) {
            record.set("skssqz", skssqz);
        }
        // Returns the saved object, whose id buildParams then reads.
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    /**
     * 配置了该通道的税务组织：企业申报配置（tsate_declare_config）的主管税务机关，其最上级税务机关由
     * 启用的该通道配置（tsate_declare_channel）服务。每个组织给出 orgid、nsrsbh（纳税人识别号）、
     * taxorgid（主管税务机关）
     */
    private static List<Map<String, Object>> queryOrgsByChannel(SupplierEnum supplier) {
        // Ids of the tax authorities listed on enabled tsate_declare_channel rows for this
        // channel; each query row carries one authority id.
        Set<Long> topTaxorgans = QueryServiceHelper.query("tsate_declare_channel", "taxorgancopy.fbasedataid",
                new QFilter[]{new QFilter("enable", "=", "1").and("declarechannel", "=", supplier.getId())})
                .stream().map(row -> row.getLong("taxorgancopy.fbasedataid")).collect(Collectors.toSet());
        // Keyed by org id in query order; the containsKey check keeps only the first config row
        // found for an organization.
        Map<Long, Map<String, Object>> orgs = new LinkedHashMap<>(8);
        for (DynamicObject config : QueryServiceHelper.query("tsate_declare_config", "org,taxorgan",
                new QFilter[]{new QFilter("org", "is not null", null)})) {
            long orgId = config.getLong("org");
            long taxorgan = config.getLong("taxorgan");
            // A config is skipped when its org or authority is empty (0), when its org is already
            // taken, or when its authority's top ancestor is not among the channel's authorities.
            // Example: authority 5 has parent 3, and 3 has parent 0, so the top is 3, and the org
            // is kept only if 3 is in topTaxorgans.
            if (orgId == 0L || orgs.containsKey(orgId) || taxorgan == 0L || !topTaxorgans.contains(getTopTaxorgan(taxorgan))) {
                continue;
            }
            Map<String, Object> org = new HashMap<>(4);
            org.put("orgid", orgId);
            org.put("taxorgid", taxorgan);
            orgs.put(orgId, org);
        }
        // Skips the bastax_taxorg query when no organization qualified.
        if (!orgs.isEmpty()) {
            DynamicObjectCollection taxorgs = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(orgs.keySet()))});
            for (DynamicObject taxorg : taxorgs) {
                // nsrsbh is the tax org's unifiedsocialcode, matched on the same id as the
                // organization; an org with no bastax_taxorg row gets no nsrsbh entry.
                orgs.get(taxorg.getLong("id")).put("nsrsbh", taxorg.getString("unifiedsocialcode"));
            }
        }
        // Values keep insertion order; an empty list means the caller sends nothing.
        return new ArrayList<>(orgs.values());
    }

    /**
     * 税务机关的最上级税务机关（没有上级时为其自身）
     */
    private static long getTopTaxorgan(long taxorganId) {
        // Follows parent links with one query per level and stops at a record whose parent is 0 or
        // at a missing record; if the starting id itself is missing, that id is returned.
        long current = taxorganId;
        DynamicObject taxorgan = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent", new QFilter[]{new QFilter("id", "=", current)});
        while (taxorgan != null && taxorgan.getLong("parent") != 0L) {
            current = taxorgan.getLong("parent");
            taxorgan = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent", new QFilter[]{new QFilter("id", "=", current)});
        }
        return current;
    }
}
