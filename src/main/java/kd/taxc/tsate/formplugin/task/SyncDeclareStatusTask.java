/*
 * Periodically polls every pending tax-bureau interaction (declarations, payments, voucher
 * downloads, release records, bureau status, voids, history and opening-balance downloads, form
 * PDFs, declaration lists, levy-approval data, personnel gathering and tax-source downloads) and
 * pushes a query request for each so the channel side can refresh its status. doExecute drives a
 * fixed sequence of steps, and most steps pair a query method with a dispatcher. Most query
 * methods read processing rows of tsate_declare_record inside a time window ending one minute ago.
 * Most dispatchers turn each row into a parameter map holding at least "key", "recordid" and
 * "isQuery", then hand each map to SyncTaskStatusBaseHelper.send and count the true results. The
 * personnel-gathering and tax-source steps instead send one bus message per record. The only state
 * shared across steps is the static constants.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.business.msg.sender.AbstractBusMsgSender;
import kd.taxc.tsate.business.sbbfile.SbbfileTaskStrategyFactory;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.formplugin.task.helper.QxySyncTaskStatusHelper;
import kd.taxc.tsate.formplugin.task.helper.SyncTaskStatusBaseHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 同步申报状态定时任务
 */
public class SyncDeclareStatusTask extends AbstractTsateTask {
    private static final Log LOGGER = LogFactory.getLog(SyncDeclareStatusTask.class);

    /**
     * Entity holding one execution record per channel task; queryDeclaringRecord, getParams and
     * each query*Record method except queryPayingRecord read from it.
     */
    private static final String ENTITY_DECLARE_RECORD = "tsate_declare_record";

    // 直连申报 directdeclare
    private static final String DIRECT_DECLARE = "directdeclare";

    // 极速缴款 fastpay
    private static final String DIRECT_PAY = "fastpay";

    // 只同步30天内创建的任务
    public static final Long SBPZ_TIMEOUT = 30 * 24 * 60 * 60 * 1000L;

    // 申报清册只同步3天内创建的任务
    public static final Long SBQC_TIMEOUT = 3 * 24 * 60 * 60 * 1000L;

    // 任务创建1分钟后才同步
    public static final Long SBPZ_BEFORTIMEOUT = 60 * 1000L;

    // 需要同步完税凭证的执行类型
    private static final String[] WSPZ_TYPE = new String[]{"WSPZ"};

    /**
     * Channels whose processing WSPZ records querySbpzRecord picks up for voucher sync.
     */
    private static final String[] WSPZ_CHANNELS = new String[]{SupplierEnum.YZF.getCode(), SupplierEnum.ZWY.getCode(), SupplierEnum.QXY.getCode()};

    private static final String[] DECLARING_STATUS = new String[]{"declaring", "submitted", "importing"};

    /**
     * Runs the steps in a set order and logs one summary line. The QXY batch sync and the first
     * five counted steps (declaring, paying, voucher, declaration release, deduction release) have
     * no try/catch, so an exception from any of them ends the run before the later steps. Each
     * later step runs inside its own try/catch. A failure there is logged, leaves that step's
     * count at 0, and lets the following steps still run.
     */
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 按任务批次同步QXY渠道的任务状态
        QxySyncTaskStatusHelper.doQxyTaskSync();
        // 申报同步
        int doSyncDeclare = doSync(queryDeclaringRecord());
        // 缴款同步
        int doSyncPayStatus = doSync(queryPayingRecord());
        // 同步申报凭证
        int syncSbpzInfo = doSyncSbpz(querySbpzRecord());
        //申报解除
        int jcsbInfo = doSyncSbpz(querySbjlRecord());
        //扣款解除
        int kkjcInfo = doSyncSbpz(queryKkjlRecord());
        // 同步税局状态
        int doSyncTbzt = 0;
        // From here on every step gets a local count initialised to 0, so the summary message can
        // always be formatted even when the step throws.
        try {
            doSyncTbzt = doSyncTbzt(queryTbztRecord());
        } catch (Exception e) {
            LOGGER.error("同步税局状态异常：" + ExceptionUtil.toString(e));
        }
        // 同步作废任务
        int doSyncZfzt = 0;
        try {
            doSyncZfzt = doSyncSbzf(querySbzfRecord());
        } catch (Exception e) {
            LOGGER.error("作废任务状态异常：" + ExceptionUtil.toString(e));
        }
        // 同步历史下载
        int doSyncLsxz = 0;
        try {
            doSyncLsxz = doSyncLsxz(queryLsxzRecord());
        } catch (Exception e) {
            LOGGER.error("历史下载状态异常：" + ExceptionUtil.toString(e));
        }

        //申报表pdf文件同步
        int doSyncSbbfile = 0;
        try {
            doSyncSbbfile = doSyncSbbfile(querySbbfileRecord());
        } catch (Exception e) {
            LOGGER.error("同步申报表文件：" + ExceptionUtil.toString(e));
        }

        // 同步期初下载
        int doSyncQcxz = 0;
        try {
            doSyncQcxz = doSyncQcxz(queryQcxzRecord());
        } catch (Exception e) {
            LOGGER.error("历史下载状态异常：" + ExceptionUtil.toString(e));
        }
        // 下载申报清册
        int doSbqc = 0;
        try {
            doSbqc = doSyncSbqc(querySbqcRecord());
        } catch (Exception e) {
            LOGGER.error("下载申报清册信息异常：" + ExceptionUtil.toString(e));
        }
        // 同步税费种核定信息
        int syncSfzhdxxInfo = 0;
        try {
            syncSfzhdxxInfo = doSyncSfzhdxx(querySfzhdRecord());
        } catch (Exception e) {
            LOGGER.error("同步税费种核定信息异常：" + ExceptionUtil.toString(e));
        }
        // 人员采集直连
        int doGrcjzlsb = 0;
        try {
            doGrcjzlsb = doSyncGrcjzlsb(queryGrcjzlsbRecord());
            // The personnel-gathering and tax-source counts are logged right after their steps
            // because the summary message below has no slot for them.
            LOGGER.info("人员信息直连申报数量：{}", doGrcjzlsb);
        } catch (Exception e) {
            LOGGER.error("人员信息直连申报异常：" + ExceptionUtil.toString(e));
        }
        // 税源信息下载
        int doSyxxxz = 0;
        try {
            doSyxxxz = doSyncSyxxxz(querySyxxxzRecord());
            LOGGER.info("税源信息下载数量：{}", doSyxxxz);
        } catch (Exception e) {
            LOGGER.error("税源信息下载异常：" + ExceptionUtil.toString(e));
        }

        // The twelve placeholders are filled in order from the array below. For example %6$s takes
        // doSyncTbzt and %12$s takes syncSfzhdxxInfo, so adding a step means extending both the
        // text and the array in the same position.
        String message = ResManager.loadKDString("税企直连定时同步状态任务数量 - 申报状态：%1$s 缴款状态：%2$s 申报凭证：%3$s 申报记录：%4$s 扣款记录：%5$s 同步税局状态：%6$s 作废任务：%7$s 历史下载任务：%8$s 申报表pdf文件任务：%9$s 期初下载任务：%10$s 下载申报清册任务：%11$s 税费种核定信息任务：%12$s",
                "SyncDeclareStatusTask_0", "taxc-tsate-formplugin",
                new Object[]{doSyncDeclare, doSyncPayStatus, syncSbpzInfo, jcsbInfo, kkjcInfo, doSyncTbzt, doSyncZfzt, doSyncLsxz, doSyncSbbfile, doSyncQcxz, doSbqc, syncSfzhdxxInfo});
        LOGGER.info(message);
    }

    /**
     * For each record this builds a tax-source download message with action "refresh", the record
     * id, org id and the supplier resolved from the record's channel code, then sends it through
     * the TsateTask sender. The return value is the number of records queried, not the number
     * sent. A record still counts when no sender is available.
     */
    private int doSyncSyxxxz(DynamicObjectCollection querySyxxxzRecord) {
        for (DynamicObject dyn : querySyxxxzRecord) {
            TsateTaxsourceDownloadTaskMsg msg = new TsateTaxsourceDownloadTaskMsg();
            msg.setAction("refresh");
            msg.setRecordId(dyn.getLong("id"));
            msg.setOrgId(dyn.getLong("org"));
            msg.setExecuteTypeEnum(ExecuteTypeEnums.SYXXXZ);
            msg.setSupplierEnum(SupplierEnum.valueOfCode(dyn.getString("channel")));
            // The sender is looked up again for each record. When the lookup yields null, the
            // message for that record is dropped without logging.
            AbstractBusMsgSender sender = (AbstractBusMsgSender) TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
            if (sender != null) {
                // Send mode is forced to non-async before every send, on the same sender instance
                // the helper returns.
                sender.setSendAsync(false);
                sender.send(msg);
            }
        }
        return querySyxxxzRecord.size();
    }

    /**
     * Mirrors doSyncSyxxxz for personnel-information filing. The message also carries the action
     * source id "PersonalGatherMserviceImpl" and the RYXXBS execute type. The result is again the
     * size of the input collection, regardless of how many messages were actually sent.
     */
    private int doSyncGrcjzlsb(DynamicObjectCollection queryGrcjzlsbRecord) {
        for (DynamicObject dyn : queryGrcjzlsbRecord) {

            // 服务人员信息采集申报
            TsatePersonalGatherTaskMsg msg = new TsatePersonalGatherTaskMsg();
            msg.setAction("refresh");
            msg.setRecordId(dyn.getLong("id"));
            msg.setOrgId(dyn.getLong("org"));
            msg.setActionSourceId("PersonalGatherMserviceImpl");
            msg.setExecuteTypeEnum(ExecuteTypeEnums.RYXXBS);
            msg.setSupplierEnum(SupplierEnum.valueOfCode(dyn.getString("channel")));
            AbstractBusMsgSender sender = (AbstractBusMsgSender) TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
            if (sender != null) {
                sender.setSendAsync(false);
                sender.send(msg);
            }
        }
        return queryGrcjzlsbRecord.size();
    }

    /**
     * Works in two passes. First, each record's declarechannel id is mapped to a supplier, and
     * that supplier's strategy expands the record into task parameter maps. Then every map is
     * sent. One record may yield several maps or none, so the returned count is of maps that sent
     * successfully, not of records.
     */
    private int doSyncSbbfile(DynamicObjectCollection querySbbfileRecord) {
        int count = 0;
        List<Map<String, Object>> allParams = new ArrayList<>(8);
        for (DynamicObject record : querySbbfileRecord) {
            // 获取中间库的推送渠道
            SupplierEnum supplier = getSupplierFromRecord(record);
            // 查表获取任务参数
            List<Map<String, Object>> params = SbbfileTaskStrategyFactory.get(supplier)
                    .genTaskParamsByRecord(record, null, supplier);
            // Parameters for all records are collected before any send happens. An exception from
            // a strategy while building them therefore escapes this method, and no map is sent in
            // that case.
            allParams.addAll(params);
        }
        for (Map<String, Object> map : allParams) {
            // Each map is sent in its own try block, so one failing map is logged with its full
            // JSON and the loop continues.
            try {
                // isQuery is set on every map here, overriding whatever the strategy put under
                // that key, so the send is treated as a status query.
                map.put("isQuery", true);
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }


    // 同步中间库正在申报任务（未到凭证回写的任务）
    private List<DynamicObject> queryDeclaringRecord() {
        // Returns declaration forms, not records. It selects ZLSB records created from the first
        // day of the current month (as DateUtils computes it) up to one minute ago, then loads the
        // declaration main forms their sbbid values point to. For example, a run at 10:00 on the
        // 15th covers records created since the 1st up to 09:59, and a record created at 09:59:30
        // waits for a later run. doSync then reloads the records by these form ids.
        Date now = new Date();
        Date start = DateUtils.getFirstDateOfMonth(now);
        Date end = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        // 查询出申报中的数据
        QFilter recordQ = new QFilter("createtime", ">=", start);
        recordQ.and("createtime", "<=", end);
        recordQ.and("executetype", "=", "ZLSB");
        // No executestatus filter is applied here. Filtering on the processing status happens
        // later, in getParams.
        DynamicObject[] recordDyns = BusinessDataServiceHelper.load(ENTITY_DECLARE_RECORD,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[]{recordQ});

        // 再按申报表ID查询申报表
        if (recordDyns == null || recordDyns.length <= 0) {
            // The shared immutable empty list is returned. Callers only iterate it.
            return Collections.EMPTY_LIST;
        }

        List<Long> sbbidList = new ArrayList<>(10);
        for (DynamicObject record : recordDyns) {
            String sbbidStr = record.getString("sbbid");
            // Blank sbbid values are skipped. Any non-blank value must parse as a long, because
            // parseLong throws otherwise and nothing in this method catches it.
            if (StringUtils.isNotBlank(sbbidStr)) {
                sbbidList.add(Long.parseLong(sbbidStr));
            }
        }

        TaxResult<List<DynamicObject>> sbbDynsR = MultiDeclareDataServiceHelper.queryDeclareMainByIds(sbbidList);
        // A failed form lookup is logged and yields an empty list, so the declaring step reports 0
        // instead of failing the run.
        if (!sbbDynsR.isSuccess()) {
            LOGGER.error("查询申报表失败：" + sbbDynsR.getMessage());
            return Collections.EMPTY_LIST;
        }
        return sbbDynsR.getData();
    }

    // 查询缴款中的申报表
    private List<DynamicObject> queryPayingRecord() {
        Date now = new Date();
        Date start = DateUtils.getFirstDateOfMonth(now);
        Date end = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        List<DynamicObject> declareMains = DeclarationMainFormBusniess.queryDeclareMainBySbrqAndStatus(start, end, null, Collections.singletonList("paying"));

        DynamicObjectCollection runningRecord = SyncTaskStatusBaseHelper.queryRunningRecord(SupplierEnum.SZYH, ExecuteTypeEnums.ZLJK);

        // 查询出缴款中的数据
        if (CollectionUtils.isEmpty(runningRecord)) {
            return declareMains;
        }

        // The sbbid of each running record is read as a long and used as a form id.
        List<Long> sbbid = runningRecord.stream().map(item -> item.getLong("sbbid")).collect(Collectors.toList());
        List<DynamicObject> yhCollection = DeclarationMainFormBusniess.queryByIdsThrowEx(sbbid);
        if (!CollectionUtils.isEmpty(yhCollection)) {
            // addAll changes the list returned above, so that list must accept additions. A form
            // found both by pay status and by a running SZYH record is added once.
            Set<Long> payingIds = declareMains.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            // Example: if the paying forms have ids {1, 2} and the SZYH forms have ids {2, 3},
            // only form 3 is appended, giving {1, 2, 3}.
            yhCollection.removeIf(item -> payingIds.contains(item.getLong("id")));
            declareMains.addAll(yhCollection);
        }
        return declareMains;
    }

    // 等待同步申报凭证的任务
    private DynamicObjectCollection querySbpzRecord() {
        // Picks WSPZ records still processing on the YZF, ZWY or QXY channels and created within
        // the last 30 days (2,592,000,000 ms). Unlike the other record queries, it has no
        // one-minute lower bound, so a record can be picked up immediately after creation.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("channel", "in", WSPZ_CHANNELS);
        filter.and("executetype", "in", WSPZ_TYPE);
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        filter.and("createtime", ">=", timeout);
        // taxtype.number is appended to the full field list because getSbpzParams reads it for the
        // "taxtype" parameter.
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }

    // 等待同步申报解除的任务
    private DynamicObjectCollection querySbjlRecord() {
        // Picks SBJT records on channel code "1" created between 30 days and one minute before
        // now. For a run at time T, createtime must lie in [T − 30 days, T − 60 s]. These records
        // go through doSyncSbpz, so their key becomes the lowercased execute type, "sbjt".
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("channel", "=", "1");
        filter.and("executetype", "=", "SBJT");
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }

    // 等待同步扣款解除的任务
    private DynamicObjectCollection queryKkjlRecord() {
        // Same window and channel as querySbjlRecord, but for KKJT records, which doSyncSbpz turns
        // into key "kkjt".
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("channel", "=", "1");
        filter.and("executetype", "=", "KKJT");
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }


    // 等待同步税局状态的任务
    private DynamicObjectCollection queryTbztRecord() {
        // Selects processing TBZT records on any channel within the usual 30-day to one-minute
        // window. getTbztParams parses each row's sbbid as a long, so these rows must carry a
        // numeric sbbid.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("executetype", "=", "TBZT");
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
    }


    // 等待同步作废任务
    private DynamicObjectCollection querySbzfRecord() {
        // Limits void tasks to the YZF and QXY channels and matches on the SBZF execute type as
        // given by the enum, within the 30-day to one-minute window.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        String[] suppliers = new String[]{SupplierEnum.YZF.getCode(), SupplierEnum.QXY.getCode()};
        filter.and("channel", "in", suppliers);
        filter.and("executetype", "=", ExecuteTypeEnums.SBZF.getExecuteType());
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
    }

    /**
     * Selects processing history-download (LSXZ) records on any channel within the 30-day to
     * one-minute window. getLsxzParams needs each row's org to resolve to a tax organization.
     */
    private DynamicObjectCollection queryLsxzRecord() {
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("executetype", "=", ExecuteTypeEnums.LSXZ.getExecuteType());
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
    }

    /**
     * Selects processing opening-balance download (QCXZ) records, with the same window and field
     * list as queryLsxzRecord.
     */
    private DynamicObjectCollection queryQcxzRecord() {
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("executetype", "=", ExecuteTypeEnums.QCXZ.getExecuteType());
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
    }

    // 等待同步人员信息直连任务
    private DynamicObjectCollection queryGrcjzlsbRecord() {
        // Matches on tasktype id (RYXXBS) instead of executetype. Records created within the
        // 30-day to one-minute window are returned with taxtype.number, although doSyncGrcjzlsb
        // reads only id, org and channel.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("tasktype", "=", ExecuteTypeEnums.RYXXBS.getId());
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }

    // 等待同步税源信息下载任务
    private DynamicObjectCollection querySyxxxzRecord() {
        // Same shape as queryGrcjzlsbRecord but for the SYXXXZ task type. Each row's channel code
        // is later turned into a supplier for the download message.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("tasktype", "=", ExecuteTypeEnums.SYXXXZ.getId());
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }

    // 等待同步申报表文件
    private DynamicObjectCollection querySbbfileRecord() {
        // Restricts form-file tasks to ZWY, YZF and QXY, the channels for which doSyncSbbfile asks
        // SbbfileTaskStrategyFactory for a strategy.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        List<String> suppliers = new ArrayList<>(4);
        suppliers.add(SupplierEnum.ZWY.getCode());
        suppliers.add(SupplierEnum.YZF.getCode());
        suppliers.add(SupplierEnum.QXY.getCode());
        filter.and("channel", "in", suppliers);
        // 申报表文件任务
        filter.and("tasktype", "=", ExecuteTypeEnums.SBBFILE.getId());
        // 任务创建时间不超过30天
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }

    // 等待同步申报清册
    private DynamicObjectCollection querySbqcRecord() {
        // Uses the 3-day window (259,200,000 ms) instead of 30 days. A declaration-list task
        // created four days ago is therefore no longer polled, even while it is still processing.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("tasktype", "=", ExecuteTypeEnums.SBQC.getId());
        // 任务创建时间不超过3天
        Date timeout = new Date(System.currentTimeMillis() - SBQC_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", ">=", timeout);
        filter.and("createtime", "<=", beforTimeOut);
        return QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
    }

    /**
     * Builds one map per levy-approval record that has a declaration channel, sends each
     * separately, and counts the maps for which send returns true. A failing map is logged and
     * skipped.
     */
    private int doSyncSfzhdxx(DynamicObject[] dyArray) {
        int count = 0;
        List<Map<String, Object>> listParams = getSfzhdParams(dyArray);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * The window runs from today's midnight to one minute ago, so only tasks created today are
     * polled. For example, a run at 00:00:30 has its end (23:59:30 the previous day) before its
     * start and matches nothing. A task created just before midnight is never polled after the day
     * changes.
     */
    private DynamicObject[] querySfzhdRecord() {
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("tasktype", "=", ExecuteTypeEnums.SFZHDXX.getId());
        Date todayBeginDate = getTodayBeginDate();
        filter.and("createtime", ">=", todayBeginDate);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", "<=", beforTimeOut);
        // load (not query) is used so that org and declarechannel come back as referenced objects.
        // getSfzhdParams reads org.id and declarechannel.number from them.
        return BusinessDataServiceHelper.load(ENTITY_DECLARE_RECORD,
                "id,org,executetype,tasktype,skssqq,skssqz,type, declarechannel", new QFilter[]{filter});
    }

    // 获取当天零点
    private Date getTodayBeginDate() {
        // Calendar.getInstance uses the JVM default time zone, so "today" follows the server's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Records without a declaration channel are skipped silently. For the others, the supplier is
     * the channel's number and the org id comes from the referenced org, which therefore must be
     * present.
     */
    private List<Map<String, Object>> getSfzhdParams(DynamicObject[] dyArray) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (DynamicObject executeRecord : dyArray) {
            DynamicObject declareChannel = executeRecord.getDynamicObject("declarechannel");
            if (EmptyCheckUtils.isEmpty(declareChannel)) {
                continue;
            }
            String supplier = declareChannel.getString("number");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("org", executeRecord.getDynamicObject("org").getLong("id"));
            paramMap.put("recordid", executeRecord.getLong("id"));
            paramMap.put("key", "sfzhdxx");
            paramMap.put("supplier", supplier);
            paramMap.put("isQuery", Boolean.TRUE);

            list.add(paramMap);
        }
        return list;
    }


    /**
     * Shared dispatcher for the declaring and paying steps. getParams turns the forms into request
     * maps, and each map is sent on its own so a failure only logs that map. The count is the
     * number of maps for which send returned true.
     */
    private int doSync(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Same dispatch loop as doSync, but builds maps with getSbpzParams. It serves the voucher,
     * declaration-release and deduction-release steps.
     */
    private int doSyncSbpz(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getSbpzParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Dispatch loop for void tasks. Each map from getSbzfParams asks the channel to check an
     * "undo" operation.
     */
    private int doSyncSbzf(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getSbzfParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Dispatch loop for bureau-status records. The maps come from getTbztParams, which resolves
     * taxpayer numbers in bulk first.
     */
    private int doSyncTbzt(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getTbztParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Dispatch loop for history-download records. Building the maps looks up each record's tax
     * organization, and an exception there escapes this method before any map is sent.
     */
    private int doSyncLsxz(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getLsxzParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Dispatch loop for opening-balance downloads. It has the same structure and failure behaviour
     * as doSyncLsxz.
     */
    private int doSyncQcxz(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getQcxzParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Dispatch loop for declaration-list downloads. The maps come from getSbqcParams, which also
     * attaches the tax office when the channel configuration provides one.
     */
    private int doSyncSbqc(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getSbqcParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Builds one map per history-download record. It runs a separate tax-organization lookup for
     * each record to get the unified social credit code, formats the tax period dates as
     * yyyy-MM-dd, and maps the declarechannel id to a supplier code. The lookup result must carry
     * data, and the channel id must map to a known supplier, or this throws.
     */
    private List<Map<String, Object>> getLsxzParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (DynamicObject executerecord : collection) {
            Map<String, Object> paramMap = new HashMap<>();
            TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org"));
            DynamicObject taxorg = taxResult.getData();
            paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
            paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
            paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
            // "org" comes from the looked-up tax organization's id, not directly from the record's
            // org field.
            paramMap.put("org", taxorg.getLong("id"));
            paramMap.put("recordid", executerecord.getLong("id"));
            paramMap.put("key", "lsxz");
            Long supplierId = executerecord.getLong("declarechannel");
            paramMap.put("supplier", SupplierEnum.valueOfId(supplierId).getCode());
            paramMap.put("type", executerecord.getString("type"));
            // Only the history-download map carries taxtype, passed as the record's taxtype id.
            paramMap.put("taxtype", executerecord.getLong("taxtype"));
            paramMap.put("isQuery", Boolean.TRUE);

            list.add(paramMap);
        }
        return list;
    }

    /**
     * Same construction as getLsxzParams with key "qcxz" and no taxtype entry. The per-record
     * tax-organization lookup and the supplier mapping have the same preconditions.
     */
    private List<Map<String, Object>> getQcxzParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (DynamicObject executerecord : collection) {
            Map<String, Object> paramMap = new HashMap<>();
            TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org"));
            DynamicObject taxorg = taxResult.getData();
            paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
            paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
            paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
            paramMap.put("org", taxorg.getLong("id"));
            paramMap.put("recordid", executerecord.getLong("id"));
            paramMap.put("key", "qcxz");
            Long supplierId = executerecord.getLong("declarechannel");
            paramMap.put("supplier", SupplierEnum.valueOfId(supplierId).getCode());
            paramMap.put("type", executerecord.getString("type"));
            paramMap.put("isQuery", Boolean.TRUE);

            list.add(paramMap);
        }
        return list;
    }

    /**
     * Resolves the taxpayer number for all involved orgs in two batched passes before building the
     * maps. Example: for orgs {10, 20}, if the mainland taxation entry gives org 10 the code A and
     * org 20 has none, only org 20 is then looked up in bastax_taxorg. An org found in neither
     * source gets a null "nsrsbh".
     */
    private List<Map<String, Object>> getTbztParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        Set<Long> orgIds = collection.stream().map(item -> item.getLong("org")).collect(Collectors.toSet());
        Map<Long, String> orgInfoMap = new HashMap<>(8);
        // An empty input skips both lookups, and the loop below then adds nothing.
        if (!orgIds.isEmpty()) {
            QFilter nsrsbhQ = new QFilter("parent", "in", orgIds);
            nsrsbhQ.and("entry_taxationsys", "=", TaxationSysEnum.CHAIN_MAINLAND.getId());
            DynamicObject[] nsrsbhDyns = BusinessDataServiceHelper.load("bastax_taxorg_entry",
                    "parent,entry_unifiedsocialcode", new QFilter[]{nsrsbhQ});
            for (DynamicObject nsrsbhDyn : nsrsbhDyns) {
                String code = nsrsbhDyn.getString("entry_unifiedsocialcode");
                if (StringUtils.isNotBlank(code)) {
                    // If an org has several qualifying entries with codes, the last one loaded
                    // wins.
                    orgInfoMap.put(nsrsbhDyn.getLong("parent.id"), code);
                }
            }
            // 分录中未取到纳税人识别号的组织，再从税务组织基础资料中查询
            List<Long> missingOrgIds = new ArrayList<>(orgIds.size());
            for (Long oid : orgIds) {
                if (StringUtils.isBlank(orgInfoMap.get(oid))) {
                    missingOrgIds.add(oid);
                }
            }

            if (!missingOrgIds.isEmpty()) {
                DynamicObject[] taxorgDyns = BusinessDataServiceHelper.load("bastax_taxorg", "id,unifiedsocialcode", new QFilter[]{new QFilter("id", "in", missingOrgIds)});
                for (DynamicObject taxorgDyn : taxorgDyns) {
                    String code = taxorgDyn.getString("unifiedsocialcode");
                    if (StringUtils.isNotBlank(code)) {
                        orgInfoMap.put(taxorgDyn.getLong("id"), code);
                    }
                }
            }
        }

        for (DynamicObject record : collection) {
            // The parsed sbbid is only used for the area lookup. businessId below is sent as the
            // original string, and a non-numeric sbbid makes parseLong throw.
            Long sbbid = Long.parseLong(record.getString("sbbid"));
            Long orgId = record.getLong("org");
            // A JSONObject serves as the map here, as in getParams.
            Map<String, Object> customMap = new JSONObject();
            // 生成messageid
            String messageId = UUID.randomUUID().toString().replaceAll("-", "");
            customMap.put("messageId", messageId);
            // 来源于直连申报
            customMap.put("transrc", DIRECT_DECLARE);
            customMap.put("isQuery", true);
            customMap.put("businessId", record.getString("sbbid"));
            customMap.put("type", record.getString("type"));
            customMap.put("org", orgId);
            customMap.put("nsrsbh", orgInfoMap.get(orgId));

            Date skssqqDate = record.getDate("skssqq");
            customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
            Date skssqzDate = record.getDate("skssqz");
            customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
            customMap.put("recordid", record.getLong("id"));
            customMap.put("key", "tbzt");

            // One area lookup per record. sbdq is added only when the lookup returns an object.
            DynamicObject dqdmObj = TsateChannelBusiness.getAreaInfo(sbbid);
            if (dqdmObj != null) {
                customMap.put("sbdq", dqdmObj.getString("xzqh"));
            }
            String supplier = record.getString("channel");
            if (supplier != null) {
                customMap.put("supplier", supplier);
            }

            list.add(customMap);
        }
        return list;
    }


    /**
     * Builds "undo" query maps for void records. No org, taxpayer number or supplier is included;
     * the request identifies the task only by messageId, businessId, recordid and recordtype SBZF.
     */
    private List<Map<String, Object>> getSbzfParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        List<Long> orgIds = collection.stream().map(item -> item.getLong("org")).collect(Collectors.toList());
        for (DynamicObject record : collection) {
            // Unlike getTbztParams, businessId here is the parsed Long, so the record's sbbid must
            // be numeric.
            Long sbbid = Long.parseLong(record.getString("sbbid"));
            Map<String, Object> customMap = new HashMap<>(8);
            // 生成messageid
            String messageId = UUID.randomUUID().toString().replaceAll("-", "");
            customMap.put("messageId", messageId);
            // 来源于直连申报
            customMap.put("transrc", DIRECT_DECLARE);
            customMap.put("businessId", sbbid);
            customMap.put("isQuery", true);
            customMap.put("operationType", "undo");
            customMap.put("recordtype", "SBZF");
            customMap.put("recordid", record.getLong("id"));
            customMap.put("key", "undo");
            list.add(customMap);
        }
        return list;
    }

    /**
     * Looks up all distinct orgs in one batch and keys their unified social credit codes by id.
     * When an org id appears twice, the first code is kept. Each record then becomes a map whose
     * key is derived from its execute type.
     */
    private List<Map<String, Object>> getSbpzParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        Set<Long> orgIds = collection.stream().map(item -> item.getLong("org")).collect(Collectors.toSet());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        Map<Long, String> orgInfoMap = orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode"), (f, s) -> f));
        for (DynamicObject dyn : collection) {
            Map<String, Object> map = new HashMap<>();
            String sbqj = DateUtils.format(dyn.getDate("sbqj"));
            String skssqq = DateUtils.format(dyn.getDate("skssqq"));
            String skssqz = DateUtils.format(dyn.getDate("skssqz"));
            String executeType = dyn.getString("executetype");
            Long orgId = dyn.getLong("org");
            map.put("recordid", dyn.getLong("id"));
            map.put("nsrsbh", orgInfoMap.get(orgId));
            map.put("org", orgId);
            map.put("skssqq", skssqq);
            map.put("skssqz", skssqz);

            map.put("supplier", dyn.getString("channel"));
            map.put("declareTypeNumber", dyn.get("type"));
            map.put("sbqj", sbqj);

            // The voucher type depends on both the channel code and the execute type of the
            // record.
            map.put("voucherType", VoucherTypeEnum.getVoucherType(dyn.getString("channel"), executeType));
            // The execute type doubles as key and as the name of the entry carrying the voucher
            // name. For example, "WSPZ" gives key "wspz" and an entry "wspz" holding SbpzHelper's
            // name for WSPZ. executetype must therefore be non-null.
            String key = executeType.toLowerCase();
            map.put("key", key);
            map.put(key, SbpzHelper.getPznameByExecuteType(executeType));
            map.put("isQuery", true);
            // msgsource "schtask" is set only by this builder.
            map.put("msgsource", "schtask");
            // This reads taxtype.number, which querySbpzRecord, querySbjlRecord and
            // queryKkjlRecord add to their field lists.
            map.put("taxtype", dyn.getString("taxtype.number"));
            list.add(map);
        }
        return list;
    }

    /**
     * Resolves taxpayer codes in bulk like getSbpzParams, then loads the declaration channel
     * configuration for the same orgs. Each map is marked with datasource "1", the current user as
     * operator, the current time in milliseconds and the SBQC task id.
     */
    private List<Map<String, Object>> getSbqcParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        Set<Long> orgIds = collection.stream().map(item -> item.getLong("org")).collect(Collectors.toSet());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        Map<Long, String> orgInfoMap = orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode"), (f, s) -> f));
        for (DynamicObject executerecord : collection) {
            long orgId = executerecord.getLong("org");
            if (ObjectUtils.isNotEmpty(orgId)) {
                orgIds.add(orgId);
            }
        }
        // The map returned here is keyed by org id. Below, it is only consulted for an org's
        // "taxofficeid".
        Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);

        for (DynamicObject executerecord : collection) {
            Map<String, Object> paramMap = new HashMap<>();
            Long orgId = executerecord.getLong("org");
            paramMap.put("nsrsbh", orgInfoMap.get(orgId));
            paramMap.put("org", orgId);
            paramMap.put("datasource", "1");
            paramMap.put("recordid", executerecord.getLong("id"));
            paramMap.put("key", ExecuteTypeEnums.SBQC.getKey());
            paramMap.put("supplier", executerecord.get("channel"));
            paramMap.put("type", executerecord.getString("type"));
            paramMap.put("isQuery", Boolean.TRUE);
            paramMap.put("operatorid", UserServiceHelper.getCurrentUserId());
            paramMap.put("operatetime", System.currentTimeMillis());
            paramMap.put("taskId", ExecuteTypeEnums.SBQC.getId());
            // taxorgid is added only when the org has a configuration entry with a non-empty
            // taxofficeid. That value is cast to Long, so it must be stored as a Long.
            if (maps.containsKey(orgId) && ObjectUtils.isNotEmpty(maps.get(orgId)) && ObjectUtils.isNotEmpty(maps.get(orgId).get("taxofficeid"))) {
                Long taxofficeid = (Long) maps.get(orgId).get("taxofficeid");
                paramMap.put("taxorgid", taxofficeid);
            }
            // Only channel code "1" gets the taskCode SBSXXZ.
            if ("1".equals(executerecord.get("channel"))) {
                paramMap.put("taskCode", "SBSXXZ");
            }
            list.add(paramMap);
        }
        return list;
    }


    /**
     * Input is declaration main forms, not records. The method reloads the processing records
     * whose sbbid is one of the form ids and whose task type number is ZLSB, ZLJK, YYJK or
     * SFZHDXX. It builds one request per form that has such a record, then one per matching
     * SFZHDXX record. An empty input returns an empty list without querying.
     */
    private List<Map<String, Object>> getParams(Collection<DynamicObject> collection) {
        DynamicObject[] dynamicObjects = collection.toArray(new DynamicObject[0]);
        List<Map<String, Object>> list = new ArrayList<>(8);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Form ids are taken as strings because they are matched against the record's sbbid
            // field.
            List<String> pkIds = Arrays.asList(dynamicObjects).stream().map(item -> item.getString("id")).collect(Collectors.toList());
            // The task-type condition is nested inside the and-chain, so the filter reads: sbbid
            // matches and (type in ZLSB/ZLJK/YYJK or type is SFZHDXX) and status is processing.
            DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_DECLARE_RECORD,
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
                    new QFilter[]{new QFilter("sbbid", "in", pkIds)
                            .and(new QFilter("tasktype.number", "in", Arrays.asList("ZLSB", "ZLJK", "YYJK"))
                                    .or("tasktype.number", "in", "SFZHDXX"))
                            .and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()))});
            if (records != null && records.length > 0) {
                DynamicObjectCollection sbRecord = new DynamicObjectCollection();
                DynamicObjectCollection sfzxzRecord = new DynamicObjectCollection();
                // Records are split by task type. Levy-approval records get their own map format
                // below, and all others are matched to forms.
                for (DynamicObject obj : records) {
                    String taskTypeNumber = obj.getDynamicObject("tasktype").getString("number");
                    if ("SFZHDXX".equals(taskTypeNumber)) {
                        sfzxzRecord.add(obj);
                    } else {
                        sbRecord.add(obj);
                    }
                }
                // Records with blank sbbid are dropped. If two records share an sbbid, the later
                // one in load order replaces the earlier.
                Map<String, DynamicObject> recordMap = sbRecord.stream().filter(item -> StringUtils.isNotBlank(item.getString("sbbid"))).collect(Collectors.toMap(a -> a.getString("sbbid"), Function.identity(), (key1, key2) -> key2));
                for (DynamicObject mainObj : dynamicObjects) {
                    // Forms without a processing record produce no request.
                    DynamicObject recordObj = recordMap.get(mainObj.getString("id"));
                    if (recordObj != null) {
                        LOGGER.info("sbbid={} executetype={}", mainObj.getString("id"), recordObj.getString("executetype"));
                        Map<String, Object> customMap = new JSONObject();

                        // 生成messageid
                        String messageId = UUID.randomUUID().toString().replaceAll("-", "");
                        customMap.put("messageId", messageId);
                        // 来源于直连申报
                        customMap.put("transrc", DIRECT_DECLARE);
                        customMap.put("isQuery", true);
                        customMap.put("businessId", mainObj.getString("id"));

                        String channel = recordObj.getString("channel");

                        // When the record has no channel, the map still gets messageId, transrc,
                        // isQuery and businessId but no supplier, key or recordid, and it is still
                        // added to the list.
                        if (kd.bos.util.StringUtils.isNotEmpty(channel)) {
                            customMap.put("supplier", channel);
                            String sbStatus = mainObj.getString("declarestatus");
                            String kkStatus = mainObj.getString("paystatus");
                            // 统一申报表需关联同组织同期间的另一类统一申报表
                            if ("qtsf_tysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(mainObj))
                                    || "qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(mainObj))) {
                                // A related unified form is looked up only for the SZYH channel.
                                // Its id goes out as relationid when dealTysbb finds one.
                                if (SupplierEnum.SZYH.getCode().equals(channel)) {
                                    DynamicObject tysbbDeclare = dealTysbb(mainObj);
                                    if (tysbbDeclare != null) {
                                        customMap.put("relationid", tysbbDeclare.getLong("id"));
                                    }
                                }
                            }
                            // Example: a form with declarestatus "declared", paystatus "unpaid"
                            // and channel SZYH is sent with key "fastpay". The same form with
                            // paystatus "paid", or on another channel, gets the key mapped from
                            // the record's execute type instead. Both branches set recordid.
                            if (StringUtils.equals(sbStatus, "declared")
                                    && (StringUtils.equals(kkStatus, "unpaid") || StringUtils.equals(kkStatus, "payfailed"))
                                    && (StringUtils.equals(channel, SupplierEnum.CLOUDCC.getCode()) || StringUtils.equals(channel, SupplierEnum.SZYH.getCode()))) {
                                // 极速缴款
                                customMap.put("key", DIRECT_PAY);
                                customMap.put("recordid", recordObj.getLong("id"));
                            } else {
                                String executeType = recordObj.getString("executetype");
                                customMap.put("recordid", recordObj.getLong("id"));
                                customMap.put("key", ExecuteTypeEnums.getKeyByExecuteType(executeType));
                            }
                        }

                        list.add(customMap);
                    }
                }
                // Levy-approval records are appended after the form-based maps, carrying the
                // record's sbbid as a string and no supplier.
                for (DynamicObject executerecord : sfzxzRecord) {
                    Map<String, Object> paramMap = new HashMap<>();
                    // org is read as a referenced object here, which works because the records
                    // were obtained with load.
                    paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                    paramMap.put("recordid", executerecord.getLong("id"));
                    paramMap.put("key", "sfzhdxx");
                    paramMap.put("isQuery", Boolean.TRUE);
                    paramMap.put("sbbid", executerecord.getString("sbbid"));
                    list.add(paramMap);
                }
            }
        }
        return list;
    }

    /**
     * Finds the counterpart unified form for the same org. A "qtsf_fsstysbb" form looks for a
     * "qtsf_tysbb" one, and any other form looks for a "qtsf_fsstysbb" one. The counterpart must
     * have billstatus C, declaretype not "0", a period inside this form's period, and a status
     * other than declared. It is returned only if its own channel is SZYH. Every miss, and any
     * exception, yields null, so the caller simply omits relationid.
     */
    private DynamicObject dealTysbb(DynamicObject declare) {
        try {
            if (declare == null) {
                return null;
            }
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            QFilter typeFilter;
            // 当前为 附税合并申报需要在非附税中查询，反之则查询附税合并
            if ("qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) {
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            } else {
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }
            // The counterpart's period must lie within the current form's period. Example: for a
            // current period from Jan 1 to Mar 31, a counterpart covering Feb 1 to Feb 28 matches,
            // but one covering Dec 1 to Feb 28 does not.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
            // 未申报成功的数据才需要进行查询
            QFilter declareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx",
                    MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, declareStatusQfilter});
            if (tysbDeclare == null) {
                return null;
            }
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }

            // The counterpart's channel object must hold a declarechannel reference for its number
            // to be read.
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return null;
            }

            return tysbDeclare;
        } catch (Exception e) {
            // declare is non-null here, because the null case already returned before any code
            // that can throw.
            LOGGER.error("合并处理失败 sbbid={} erro={}", declare.getString("id"), ExceptionUtil.toString(e));
            return null;
        }
    }

    /**
     * Maps the record's declarechannel id to a supplier. doSyncSbbfile uses that supplier both to
     * pick the file-task strategy and as an argument to it.
     */
    private SupplierEnum getSupplierFromRecord(DynamicObject declareRecord) {
        Long channel = declareRecord.getLong("declarechannel");
        return SupplierEnum.valueOfId(channel);
    }
}
