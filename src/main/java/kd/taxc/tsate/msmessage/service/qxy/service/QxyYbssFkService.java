/*
 * Sends a ybssfk request for a message id to the QXY supplier through MessageSendPlugin, built on
 * a copy of the given parameters.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.MessageSendPlugin;

/**
 * 千喜云 ybss 反馈服务：定时任务的参数作为一次 ybssfk 请求发给千喜云通道，并记录请求与应答
 */
public class QxyYbssFkService {

    public static final String KEY = "ybssfk";

    public ApiResult ybssFk(String messageId, Map<String, Object> params) {
        // A null params map is allowed and starts an empty request; otherwise the copy leaves the
        // caller's map untouched.
        Map<String, Object> request = params == null ? new HashMap<>(4) : new HashMap<>(params);
        // Unlike putIfAbsent, these puts overwrite any messageId, key or supplier the caller
        // passed.
        request.put("messageId", messageId);
        request.put("key", KEY);
        request.put("supplier", SupplierEnum.QXY.getCode());
        return new MessageSendPlugin().doCustomService(request);
    }
}
