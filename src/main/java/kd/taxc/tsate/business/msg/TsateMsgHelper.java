/*
 * Maps a message type to its sender; only TsateTask is recognised, and each call builds a new
 * sender instance.
 */
package kd.taxc.tsate.business.msg;

import kd.taxc.tsate.business.msg.sender.TsateTaskMsgSender;

/**
 * 消息入口：按消息类型取发送者
 */
public class TsateMsgHelper {

    /**
     * 该类型消息的发送者，未知类型返回 null
     */
    public static IMsgSender getMsgSender(MsgTypeEnum msgType) {
        if (msgType == MsgTypeEnum.TsateTask) {
            return new TsateTaskMsgSender();
        }
        return null;
    }
}
