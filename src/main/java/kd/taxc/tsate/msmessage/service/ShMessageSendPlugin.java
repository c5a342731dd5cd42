/*
 * Sends a sync-merchant request through MessageSendPlugin, with the request key defaulting to the
 * TBSH execute type.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 同步商户服务（flag 以 syn_sh 开头的消息）：作为同步商户请求发给通道，并记录请求与应答
 */
public class ShMessageSendPlugin {

    public ApiResult doCustomService(Map<String, Object> params) {
        Map<String, Object> request = new HashMap<>(params);
        // putIfAbsent lets a key the caller already supplied win, and because the map was copied
        // first the caller's map stays unchanged.
        request.putIfAbsent("key", ExecuteTypeEnums.TBSH.getKey());
        return new MessageSendPlugin().doCustomService(request);
    }
}
