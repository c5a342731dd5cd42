/*
 * Lists the message types; each carries a multi-language display name, and getName loads it
 * through the bridge on every call.
 */
package kd.taxc.tsate.business.msg;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 消息类型
 */
public enum MsgTypeEnum {

    TsateTask(new MultiLangEnumBridge("税企直连任务消息", "MsgTypeEnum_0", "taxc-tsate-business"));

    private final MultiLangEnumBridge name;

    MsgTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
