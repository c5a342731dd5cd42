/*
 * Every send or query made through doCustomService writes one tsate_msg_send row through record.
 * The row holds the request JSON, the response and a success flag, with the long text cut to fit
 * the short columns. Execution records connect this class to ChannelTaskHelper: a query goes to
 * refresh, a failure to finish, and a success stores the channel's task id. A request with
 * sub-tasks calls doCustomService once per sub-task, so each sub-task is logged and handled like a
 * plain request.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import taxchannel.TaxChannel;

/**
 * 消息发送服务：把业务请求（key 表示业务类型，supplier 表示通道）发给通道，并记录请求与应答；
 * 请求带执行记录 recordid 时，通道受理的任务号记到该记录上。isQuery 为 true 且该记录已有通道任务时，
 * 改为查询该任务的状态并写回记录。请求带组织而无纳税人识别号时取组织的纳税人识别号；指定的记录发送失败时以通道的消息结束为失败。
 * 数据验证（verify）的结果已知时写回 configid / formPkId 指定的税局登录配置；房土拆分的子任务（fctdSubTasks）各发一次
 */
public class MessageSendPlugin {

    private static final Log LOGGER = LogFactory.getLog(MessageSendPlugin.class);

    public static final String TSATE_MSG_SEND = "tsate_msg_send";

    private static final String TSATE_DECLARE_CONFIG = "tsate_declare_config";

    /**
     * 短文本字段的长度，全文记在 _tag 字段
     */
    private static final int SHORT_TEXT = 255;

    /**
     * 税局登录配置的验证状态：验证通过、验证失败
     */
    private static final String VALIDATE_PASSED = "1";
    private static final String VALIDATE_FAILED = "2";

    public ApiResult doCustomService(Map<String, Object> params) {
        // Checked first, so a request carrying sub-tasks is never sent itself; only its copies
        // are.
        if (params.get("fctdSubTasks") != null) {
            return sendSubTasks(params);
        }
        // The map is copied before nsrsbh is added, so the caller's map stays unchanged. The org
        // value is turned into text and then parsed as a Long.
        if (params.get("org") != null && params.get("nsrsbh") == null) {
            params = new HashMap<>(params);
            params.put("nsrsbh", ChannelTaskHelper.getNsrsbh(Long.valueOf(String.valueOf(params.get("org")))));
        }
        // Serialized after nsrsbh is filled in, so the logged request shows the number actually
        // sent.
        String request = JSON.toJSONString(params);
        DynamicObject executeRecord = params.get("recordid") == null ? null
                : BusinessDataServiceHelper.loadSingle(params.get("recordid"), ChannelTaskHelper.ENTITY_RECORD);
        String taskId = executeRecord == null ? null : executeRecord.getString(ChannelTaskHelper.FIELD_TASKID);
        // A query needs all three conditions: isQuery exactly Boolean.TRUE, a task id on the
        // record, and the channel still knowing that task. If any is missing, the request is sent
        // as a new one even when isQuery is set.
        if (Boolean.TRUE.equals(params.get("isQuery")) && taskId != null && TaxChannel.task(taskId) != null) {
            ExecuteStatusEnum status = ChannelTaskHelper.refresh((Long) executeRecord.getPkValue());
            // TaxChannel.task is called again so its current state is logged as the response. A
            // query row is always marked successful.
            record(params, request, JSON.toJSONString(TaxChannel.task(taskId)), true);
            verified(params, status);
            return ApiResult.success(status == null ? null : status.getCode());
        }
        LOGGER.info("tsate send message:{}", request);
        TaxChannel.Answer answer = TaxChannel.request(params);
        // The answer's toString text is stored as the response.
        record(params, request, answer.toString(), answer.success);
        if (!answer.success) {
            // Only a record named by recordid is closed as failed. The verify configuration, if
            // any, is marked failed as well.
            if (executeRecord != null) {
                ChannelTaskHelper.finish(executeRecord, false, answer.message);
            }
            verified(params, ExecuteStatusEnum.FAIL);
            return ApiResult.fail(answer.message);
        }
        if (executeRecord != null) {
            // save stores the channel's task id on the loaded record.
            executeRecord.set(ChannelTaskHelper.FIELD_TASKID, answer.taskId);
            SaveServiceHelper.save(new DynamicObject[]{executeRecord});
        }
        return ApiResult.success(answer.taskId);
    }

    /**
     * 房产税与城镇土地使用税拆分的子任务：子任务的值覆盖请求的副本后各发一次；全部成功时 data 为各任务号，否则返回第一个失败
     */
    @SuppressWarnings("unchecked")
    private ApiResult sendSubTasks(Map<String, Object> params) {
        List<Object> taskIds = new ArrayList<>();
        ApiResult failed = null;
        // Each sub-task's keys overwrite the shared values in a fresh copy. fctdSubTasks is
        // removed from that copy so the recursive call sends the request instead of splitting it
        // again. For example, {key, org, fctdSubTasks:[{type:A},{type:B}]} becomes two sends, one
        // with type A and one with type B.
        for (Map<String, Object> subTask : (List<Map<String, Object>>) params.get("fctdSubTasks")) {
            Map<String, Object> request = new HashMap<>(params);
            request.remove("fctdSubTasks");
            request.putAll(subTask);
            ApiResult result = doCustomService(request);
            if (result.getSuccess()) {
                taskIds.add(result.getData());
            } else if (failed == null) {
                failed = result;
            }
        }
        return failed == null ? ApiResult.success(taskIds) : failed;
    }

    /**
     * 数据验证有了结果（成功或失败）时，请求指定的税局登录配置（configid，刷新时为 formPkId）记下验证通过或失败
     */
    private static void verified(Map<String, Object> params, ExecuteStatusEnum status) {
        // configid is used when present; otherwise formPkId is used.
        Object configId = params.get("configid") != null ? params.get("configid") : params.get("formPkId");
        // Leaves the configuration alone unless the key is the SJYZ key, a configuration id is
        // present and the status is SUCCESS or FAIL. Any other status, including null, changes
        // nothing.
        if (!ExecuteTypeEnums.SJYZ.getKey().equals(params.get("key")) || configId == null
                || (status != ExecuteStatusEnum.SUCCESS && status != ExecuteStatusEnum.FAIL)) {
            return;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, TSATE_DECLARE_CONFIG);
        if (config != null) {
            config.set("validatestatus", status == ExecuteStatusEnum.SUCCESS ? VALIDATE_PASSED : VALIDATE_FAILED);
            SaveServiceHelper.update(new DynamicObject[]{config});
        }
    }

    private void record(Map<String, Object> params, String request, String response, boolean success) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(TSATE_MSG_SEND);
        msg.set("nodetype", params.get("supplier") == null ? null : String.valueOf(params.get("supplier")));
        msg.set("msgtype", params.get("key") == null ? null : String.valueOf(params.get("key")));
        msg.set("nsrsbh", params.get("nsrsbh"));
        msg.set("reqcontent", shortText(request));
        msg.set("reqcontent_tag", request);
        msg.set("respcontent", shortText(response));
        msg.set("respcontent_tag", response);
        // The status column holds 1 for success and 0 for failure.
        msg.set("status", success ? "1" : "0");
        msg.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{msg});
    }

    private static String shortText(String text) {
        // Keeps the first 255 characters. A 300-character response puts 255 characters in
        // respcontent, while respcontent_tag keeps all 300.
        return text.length() > SHORT_TEXT ? text.substring(0, SHORT_TEXT) : text;
    }
}
