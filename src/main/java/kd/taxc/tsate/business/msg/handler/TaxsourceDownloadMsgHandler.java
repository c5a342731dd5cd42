/*
 * Handles a tax-source download message in two steps. It first creates and saves an execution
 * record whose task context holds the tax category and source type ids. It then sends the channel
 * a request that carries that record's id, so the channel's answer can be matched back to the
 * record.
 */
package kd.taxc.tsate.business.msg.handler;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 税源信息下载消息的处理：新建执行记录并请通道下载该组织该税种分类下的税源
 */
public class TaxsourceDownloadMsgHandler {

    public static void download(TsateTaxsourceDownloadTaskMsg msg) {
        // A message without a task type falls back to SYXXXZ, and the same value feeds both the
        // record and the request key, so the two always agree.
        ExecuteTypeEnums executeType = msg.getExecuteTypeEnum() == null ? ExecuteTypeEnums.SYXXXZ : msg.getExecuteTypeEnum();
        DynamicObject record = ChannelTaskHelper.newRecord(msg.getOrgId(), msg.getSupplierEnum(), executeType);
        JSONObject context = new JSONObject();
        context.put("taxtypeId", msg.getTaxtypeId());
        context.put("taxsourceTypeIds", msg.getTaxsourceTypeIds());
        record.set("taskcontext_tag", context.toJSONString());
        SaveServiceHelper.update(new DynamicObject[]{record});

        Map<String, Object> request = new HashMap<>(8);
        request.put("key", executeType.getKey());
        // The message must carry a supplier, because getCode is called on it without a check. By
        // this point the record has already been saved.
        request.put("supplier", msg.getSupplierEnum().getCode());
        request.put("nsrsbh", ChannelTaskHelper.getNsrsbh(msg.getOrgId()));
        request.put("org", msg.getOrgId());
        request.put("recordid", record.getLong("id"));
        request.put("taxtype", msg.getTaxtypeId());
        request.put("taxsourcetypes", msg.getTaxsourceTypeIds());
        // 消息发送服务把通道任务号记到该执行记录上，通道拒绝时以通道的消息结束该记录
        ChannelTaskHelper.send(request);
    }
}
