/*
 * Implements send with two paths. Synchronous delivery calls the subclass's consume directly.
 * Asynchronous delivery writes the message to JSON and dispatches a scheduled job, which rebuilds
 * the message and calls consume on a new instance of the same sender class.
 */
package kd.taxc.tsate.business.msg.sender;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.msgtype.AbstractTsateTaskMsg;

/**
 * 业务消息发送者：异步发送时把消息交给平台调度作业处理，同步发送时在当前线程直接处理
 */
public abstract class AbstractBusMsgSender implements IMsgSender {

    /**
     * Parameter keys shared with TsateMsgConsumeTask, which reads the job parameters back under
     * these names.
     */
    static final String PARAM_SENDER = "sender";
    static final String PARAM_MSG_CLASS = "msgclass";
    static final String PARAM_MSG = "msg";

    /**
     * 是否异步发送，默认异步
     */
    private boolean sendAsync = true;

    public void setSendAsync(boolean sendAsync) {
        this.sendAsync = sendAsync;
    }

    @Override
    public void send(AbstractTsateTaskMsg msg) {
        if (!sendAsync) {
            consume(msg);
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        // The runtime class names are stored so the job can recreate the exact sender and message
        // subclasses. Settings made on this instance, such as sendAsync, are not carried over to
        // the job.
        params.put(PARAM_SENDER, getClass().getName());
        params.put(PARAM_MSG_CLASS, msg.getClass().getName());
        params.put(PARAM_MSG, JSON.toJSONString(msg));
        JobInfo job = new JobInfo();
        job.setName("tsate-msg-" + msg.getAction());
        job.setAppId("tsate");
        job.setTaskClassname(TsateMsgConsumeTask.class.getName());
        job.setParams(params);
        JobClient.dispatch(job);
    }

    /**
     * 处理一条消息：交给处理该消息动作的处理者
     */
    protected abstract void consume(AbstractTsateTaskMsg msg);
}
