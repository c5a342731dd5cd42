package kd.taxc.tsate.business.msg;

import kd.taxc.tsate.business.msg.msgtype.AbstractTsateTaskMsg;

/**
 * 消息发送者
 */
public interface IMsgSender {

    /**
     * 发送消息，由处理该消息动作的处理者接收
     */
    void send(AbstractTsateTaskMsg msg);
}
