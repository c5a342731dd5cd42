package kd.taxc.tsate.msmessage.service;

import java.util.Date;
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
import taxchannel.TaxChannel;

/**
 * 消息发送服务：把业务请求（key 表示业务类型，supplier 表示通道）发给通道，并记录请求与应答；
 * 请求带执行记录 recordid 时，通道受理的任务号记到该记录上。isQuery 为 true 且该记录已有通道任务时，
 * 改为查询该任务的状态并写回记录
 */
public class MessageSendPlugin {

    private static final Log LOGGER = LogFactory.getLog(MessageSendPlugin.class);

    public static final String TSATE_MSG_SEND = "tsate_msg_send";

    /**
     * 短文本字段的长度，全文记在 _tag 字段
     */
    private static final int SHORT_TEXT = 255;

    public ApiResult doCustomService(Map<String, Object> params) {
        String request = JSON.toJSONString(params);
        DynamicObject executeRecord = params.get("recordid") == null ? null
                : BusinessDataServiceHelper.loadSingle(params.get("recordid"), ChannelTaskHelper.ENTITY_RECORD);
        String taskId = executeRecord == null ? null : executeRecord.getString(ChannelTaskHelper.FIELD_TASKID);
        if (Boolean.TRUE.equals(params.get("isQuery")) && taskId != null && TaxChannel.task(taskId) != null) {
            ExecuteStatusEnum status = ChannelTaskHelper.refresh((Long) executeRecord.getPkValue());
            record(params, request, JSON.toJSONString(TaxChannel.task(taskId)), true);
            return ApiResult.success(status == null ? null : status.getCode());
        }
        LOGGER.info("tsate send message:{}", request);
        TaxChannel.Answer answer = TaxChannel.request(params);
        record(params, request, answer.toString(), answer.success);
        if (!answer.success) {
            return ApiResult.fail(answer.message);
        }
        if (executeRecord != null) {
            executeRecord.set(ChannelTaskHelper.FIELD_TASKID, answer.taskId);
            SaveServiceHelper.save(new DynamicObject[]{executeRecord});
        }
        return ApiResult.success(answer.taskId);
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
        msg.set("status", success ? "1" : "0");
        msg.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{msg});
    }

    private static String shortText(String text) {
        return text.length() > SHORT_TEXT ? text.substring(0, SHORT_TEXT) : text;
    }
}
