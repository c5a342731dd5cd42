package kd.taxc.tsate.business.process;

import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;

/**
 * 在本应用内处理的通道流程（不经消息发送服务）
 */
public interface IProcess {

    /**
     * 按消息的动作处理一张申报表的任务
     */
    void action(TsateDelcareTaskMsg msg);
}
