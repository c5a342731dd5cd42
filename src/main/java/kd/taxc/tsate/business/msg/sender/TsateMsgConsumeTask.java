/*
 * Runs as the scheduled job dispatched by AbstractBusMsgSender. It reads the message class, the
 * JSON body and the sender class from the parameters, rebuilds both objects, and hands the message
 * to that sender's consume.
 */
package kd.taxc.tsate.business.msg.sender;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tsate.business.msg.msgtype.AbstractTsateTaskMsg;

/**
 * 异步消息的调度作业：还原作业参数中的消息，交给发送它的发送者处理
 */
public class TsateMsgConsumeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            Class<? extends AbstractTsateTaskMsg> msgClass = Class.forName((String) params.get(AbstractBusMsgSender.PARAM_MSG_CLASS))
                    .asSubclass(AbstractTsateTaskMsg.class);
            AbstractTsateTaskMsg msg = JSON.parseObject((String) params.get(AbstractBusMsgSender.PARAM_MSG), msgClass);
            // The sender is built through its no-argument constructor, so every sender subclass
            // used asynchronously needs one.
            AbstractBusMsgSender sender = Class.forName((String) params.get(AbstractBusMsgSender.PARAM_SENDER))
                    .asSubclass(AbstractBusMsgSender.class).getDeclaredConstructor().newInstance();
            sender.consume(msg);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as an unknown class name, surface here as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
