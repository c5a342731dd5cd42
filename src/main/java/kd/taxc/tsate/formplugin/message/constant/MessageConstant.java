package kd.taxc.tsate.formplugin.message.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发送消息的节点类型（消息发往的通道）与消息类型（业务 key）的名称
 */
public class MessageConstant {

    private static final String PROJECT = "taxc-tsate-formplugin";

    public static Map<String, String> getNodeTypeMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("1", ResManager.loadKDString("千喜云", "MessageConstant_0", PROJECT));
        map.put("2", ResManager.loadKDString("云帐房", "MessageConstant_1", PROJECT));
        map.put("3", ResManager.loadKDString("数字银行", "MessageConstant_2", PROJECT));
        map.put("4", ResManager.loadKDString("高新数据", "MessageConstant_3", PROJECT));
        map.put("5", ResManager.loadKDString("中微云", "MessageConstant_4", PROJECT));
        map.put("6", ResManager.loadKDString("云呼叫中心", "MessageConstant_5", PROJECT));
        map.put("7", ResManager.loadKDString("新加坡", "MessageConstant_6", PROJECT));
        map.put("8", ResManager.loadKDString("第三方直连", "MessageConstant_7", PROJECT));
        return map;
    }

    public static Map<String, String> getMsgTypeMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("verify", ResManager.loadKDString("数据校验", "MessageConstant_8", PROJECT));
        map.put("lsxz", ResManager.loadKDString("历史申报下载", "MessageConstant_9", PROJECT));
        map.put("qcxz", ResManager.loadKDString("期初数据下载", "MessageConstant_10", PROJECT));
        map.put("sbsxxz", ResManager.loadKDString("申报事项下载", "MessageConstant_11", PROJECT));
        map.put("sfzhdxx", ResManager.loadKDString("税费种核定信息下载", "MessageConstant_12", PROJECT));
        map.put("xydjxz", ResManager.loadKDString("信用等级下载", "MessageConstant_13", PROJECT));
        map.put("wspz", ResManager.loadKDString("完税凭证下载", "MessageConstant_14", PROJECT));
        map.put("sbqc", ResManager.loadKDString("申报清册下载", "MessageConstant_15", PROJECT));
        map.put("tbzt", ResManager.loadKDString("同步状态", "MessageConstant_16", PROJECT));
        return map;
    }
}
