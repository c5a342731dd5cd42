/*
 * Tracks channel tasks through execution records. newRecord saves a record in the processing
 * state, and send passes a request to the message-send service, which returns the channel task id.
 * refresh polls the channel with the task id stored on the record. When the task has ended, finish
 * writes the outcome and a log to the record and then, through updateDeclare, to the linked
 * tcvat_nsrxx declaration. The record is always saved before the declaration.
 */
package kd.taxc.tsate.business.channeltask;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import taxchannel.TaxChannel;

/**
 * 通道任务与执行记录：新建执行记录、向通道发送请求、按通道任务的结果更新执行记录及其申报表
 */
public class ChannelTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(ChannelTaskHelper.class);

    public static final String ENTITY_RECORD = "tsate_declare_record";

    public static final String ENTITY_DECLARE = "tcvat_nsrxx";

    /**
     * 执行记录上保存的通道任务号
     */
    public static final String FIELD_TASKID = "taskid";

    /**
     * 新建并保存一条执行中的执行记录（带单据编号）
     */
    public static DynamicObject newRecord(Long orgId, SupplierEnum supplier, ExecuteTypeEnums executeType) {
        // The new record is stamped with the current time and the current user, and its status is
        // always PROCESSING.
        return TsateDeclareRecordBusiness.save(orgId, new Date(), RequestContext.get().getUserId(), ExecuteStatusEnum.PROCESSING, null,
                supplier.getCode(), supplier.getId(), executeType.getExecuteType(), executeType.getId());
    }

    /**
     * 组织的纳税人识别号（税务组织 bastax_taxorg 的主键即组织主键）
     */
    public static String getNsrsbh(Long orgId) {
        // The tax org is looked up by the organisation id, and a missing tax org gives null.
        DynamicObject taxorg = QueryServiceHelper.queryOne("bastax_taxorg", "id,unifiedsocialcode", new QFilter[]{new QFilter("id", "=", orgId)});
        return taxorg == null ? null : taxorg.getString("unifiedsocialcode");
    }

    /**
     * 经消息发送服务把请求发给通道，成功时 data 为通道任务号
     */
    public static ApiResult send(Map<String, Object> request) {
        return DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", request);
    }

    /**
     * 向通道查询执行记录的任务状态；任务已结束时把结果写入执行记录（及其申报表），返回记录当前的执行状态
     */
    public static ExecuteStatusEnum refresh(Long recordId) {
        // A null id or a missing record logs a warning and returns null rather than a status.
        DynamicObject record = recordId == null ? null : BusinessDataServiceHelper.loadSingle(recordId, ENTITY_RECORD);
        if (record == null) {
            LOGGER.warn("tsate refresh: no record {}", recordId);
            return null;
        }
        ExecuteStatusEnum current = ExecuteStatusEnum.valueOfCode(record.getString("executestatus"));
        String taskId = record.getString(FIELD_TASKID);
        // A record without a task id is not sent to the channel, and its stored status is
        // returned.
        Map<String, Object> task = taskId == null ? null : TaxChannel.task(taskId);
        if (task == null) {
            LOGGER.info("tsate refresh: record {} has no channel task", recordId);
            return current;
        }
        String status = String.valueOf(task.get("status"));
        // Only the end states "success" and "fail" write to the record. Any other status,
        // including a missing one, leaves the record untouched.
        if ("success".equals(status) || "fail".equals(status)) {
            Object message = task.get("message");
            return finish(record, "success".equals(status), message == null ? null : String.valueOf(message));
        }
        return current;
    }

    /**
     * 记下通道任务的结果：执行记录成功或失败及处理日志；记录指向申报表时同时更新申报表的申报/缴款状态
     */
    public static ExecuteStatusEnum finish(DynamicObject record, boolean success, String message) {
        ExecuteStatusEnum status = success ? ExecuteStatusEnum.SUCCESS : ExecuteStatusEnum.FAIL;
        record.set("executestatus", status.getCode());
        String log = message;
        // A null or empty channel message is replaced by a default success or failure text.
        if (log == null || log.isEmpty()) {
            log = success ? ResManager.loadKDString("执行成功", "ChannelTaskHelper_0", "taxc-tsate-business")
                    : ResManager.loadKDString("执行失败", "ChannelTaskHelper_1", "taxc-tsate-business");
        }
        record.set("deallog", log);
        record.set("modifytime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{record});
        updateDeclare(record, success);
        return status;
    }

    private static void updateDeclare(DynamicObject record, boolean success) {
        String sbbid = record.getString("sbbid");
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valueOfExecuteType(String.valueOf(record.getString("executetype")));
        // Records with no form id or with an unknown execute type change only the record itself.
        if (sbbid == null || sbbid.trim().isEmpty() || executeType == null) {
            return;
        }
        // The form id must be numeric, or Long.valueOf throws.
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid), ENTITY_DECLARE);
        if (declare == null) {
            return;
        }
        // ZLSB sets the declare status and ZLJK or YYJK set the pay status. SBZF resets the form
        // to undeclared only on success, while a failed SBZF or any other type returns without
        // saving.
        switch (executeType) {
            case ZLSB:
                declare.set("declarestatus", success ? DeclareStatusEnum.DECLARED.getCode() : DeclareStatusEnum.DECLAREFAILED.getCode());
                break;
            case ZLJK:
            case YYJK:
                declare.set("paystatus", success ? "paid" : "payfailed");
                break;
            case SBZF:
                if (!success) {
                    return;
                }
                declare.set("declarestatus", DeclareStatusEnum.UNDECLARED.getCode());
                break;
            default:
                return;
        }
        SaveServiceHelper.update(new DynamicObject[]{declare});
    }
}
