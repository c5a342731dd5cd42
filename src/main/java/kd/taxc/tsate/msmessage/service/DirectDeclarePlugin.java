/*
 * Finds the execution record for a request, then either refreshes the record's status or fills the
 * request from the record and passes it to MessageSendPlugin. Values the caller supplied always
 * win, because every field is added with putIfAbsent. On success, the returned data is stored as
 * the record's channel task id. On failure, the record is closed through ChannelTaskHelper.finish.
 * A qzsb request is the exception and returns the result untouched.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 直连类业务服务（直连申报 directdeclare、极速缴款 fastpay、预约缴款 yyjk、申报作废 undo、强制申报 qzsb）：
 * 按执行记录补齐通道、纳税人识别号及申报表信息后发给通道，通道任务号记在执行记录上；
 * isQuery 为 true 时向通道查询该执行记录的任务状态并写回
 */
public class DirectDeclarePlugin {

    private static final Log LOGGER = LogFactory.getLog(DirectDeclarePlugin.class);

    private static final String KEY_QZSB = "qzsb";

    public ApiResult doCustomService(Map<String, Object> params) {
        DynamicObject record = findRecord(params);
        if (record == null) {
            return ApiResult.fail(ResManager.loadKDString("未找到申报表的执行记录。", "DirectDeclarePlugin_0", "taxc-tsate-business"));
        }
        // Only Boolean.TRUE starts a query; the text "true" does not. The query returns the
        // refreshed status code, or null, and sends nothing.
        if (Boolean.TRUE.equals(params.get("isQuery"))) {
            ExecuteStatusEnum status = ChannelTaskHelper.refresh(record.getLong("id"));
            return ApiResult.success(status == null ? null : status.getCode());
        }
        // A copy is filled in, so the caller's map is never changed.
        Map<String, Object> request = new HashMap<>(params);
        request.putIfAbsent("supplier", record.getString("channel"));
        long orgId = record.getLong("org");
        request.putIfAbsent("org", orgId);
        request.putIfAbsent("nsrsbh", ChannelTaskHelper.getNsrsbh(orgId));
        request.putIfAbsent("type", record.getString("type"));
        // Period dates are sent as yyyy-MM-dd text.
        request.putIfAbsent("skssqq", DateUtils.format(record.getDate("skssqq"), "yyyy-MM-dd"));
        request.putIfAbsent("skssqz", DateUtils.format(record.getDate("skssqz"), "yyyy-MM-dd"));
        request.putIfAbsent("businessId", record.getString("sbbid"));
        ApiResult result = new MessageSendPlugin().doCustomService(request);
        // 强制申报只是向通道提交强制申报配置，其后的直连申报另有执行记录
        if (KEY_QZSB.equals(params.get("key"))) {
            return result;
        }
        if (result.getSuccess()) {
            // On success, MessageSendPlugin returns the channel's task id as the data. update then
            // writes it to the existing record.
            record.set(ChannelTaskHelper.FIELD_TASKID, result.getData());
            SaveServiceHelper.update(new DynamicObject[]{record});
        } else {
            LOGGER.error("tsate direct declare record {} failed: {}", record.getLong("id"), result.getMessage());
            // Marks the record as finished and failed, with the channel's message as the reason.
            ChannelTaskHelper.finish(record, false, result.getMessage());
        }
        return result;
    }

    /**
     * 请求指定的执行记录（recordid），未指定时取该申报表（businessId）最近的执行记录
     */
    private DynamicObject findRecord(Map<String, Object> params) {
        Object recordId = params.get("recordid");
        if (recordId != null) {
            // recordid may be a number or text. String.valueOf followed by Long.valueOf accepts
            // both forms, but text that is not a number throws NumberFormatException.
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(recordId)), ChannelTaskHelper.ENTITY_RECORD);
        }
        Object businessId = params.get("businessId");
        // With neither recordid nor businessId there is no record, and the caller reports not
        // found.
        if (businessId == null) {
            return null;
        }
        // Only the id of the newest record by createtime is queried, limited to one row. The full
        // record is then loaded so it can later be set and updated.
        DynamicObjectCollection records = QueryServiceHelper.query(ChannelTaskHelper.ENTITY_RECORD, "id",
                new QFilter[]{new QFilter("sbbid", "=", String.valueOf(businessId))}, "createtime desc", 1);
        return records.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(records.get(0).getLong("id"), ChannelTaskHelper.ENTITY_RECORD);
    }
}
