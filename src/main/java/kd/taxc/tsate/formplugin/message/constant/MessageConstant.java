/*
 * Builds two lookup maps from code to display name: message channels from SupplierEnum, and
 * business keys from ExecuteTypeEnums plus fixed localized entries. Each call builds a new mutable
 * HashMap, so a caller can change its own map without affecting other callers.
 */
package kd.taxc.tsate.formplugin.message.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 发送消息的节点类型（消息发往的通道）与消息类型（业务 key）的名称
 */
public class MessageConstant {

    /**
     * Resource project passed to ResManager.loadKDString for every localized name in this class.
     */
    private static final String PROJECT = "taxc-tsate-formplugin";

    /**
     * 节点类型即消息发往的通道：通道编码 -> 通道名称
     */
    public static Map<String, String> getNodeTypeMap() {
        Map<String, String> map = new HashMap<>(16);
        // If two suppliers share a code, the later constant in declaration order keeps its name.
        for (SupplierEnum supplier : SupplierEnum.values()) {
            map.put(supplier.getCode(), supplier.getName());
        }
        return map;
    }

    /**
     * 消息类型即业务 key：任务类型的 key -> 任务类型名称，以下列出的名称优先
     */
    public static Map<String, String> getMsgTypeMap() {
        Map<String, String> map = new HashMap<>(64);
        for (ExecuteTypeEnums executeType : ExecuteTypeEnums.values()) {
            map.put(executeType.getKey(), executeType.getName());
        }
        // These entries are put after the enum loop so they overwrite an enum entry with the same
        // key. For example, a verify key from ExecuteTypeEnums ends up with this name.
        map.put("verify", ResManager.loadKDString("数据校验", "MessageConstant_8", PROJECT));
        map.put("lsxz", ResManager.loadKDString("历史申报下载", "MessageConstant_9", PROJECT));
        map.put("qcxz", ResManager.loadKDString("期初数据下载", "MessageConstant_10", PROJECT));
        map.put("sbsxxz", ResManager.loadKDString("申报事项下载", "MessageConstant_11", PROJECT));
        map.put("sfzhdxx", ResManager.loadKDString("税费种核定信息下载", "MessageConstant_12", PROJECT));
        map.put("xydjxz", ResManager.loadKDString("信用等级下载", "MessageConstant_13", PROJECT));
        map.put("wspz", ResManager.loadKDString("完税凭证下载", "MessageConstant_14", PROJECT));
        map.put("sbqc", ResManager.loadKDString("申报清册下载", "MessageConstant_15", PROJECT));
        map.put("tbzt", ResManager.loadKDString("同步状态", "MessageConstant_16", PROJECT));
        map.put("ybssfk", ResManager.loadKDString("ybss反馈", "MessageConstant_17", PROJECT));
        return map;
    }
}
