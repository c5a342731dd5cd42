/*
 * A scheduled job body that sends its job parameters unchanged through JobUtils.sendMessage. It
 * only logs the key and whether the send succeeded, so a false result does not fail the job.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.formplugin.utils.JobUtils;

/**
 * 发送任务参数的作业：把作业参数作为一条任务发送（路由见 JobUtils.sendMessage）
 */
public class MessageSendTask extends AbstractTsateTask {

    private static final Log LOGGER = LogFactory.getLog(MessageSendTask.class);

    @Override
    void doExecute(RequestContext requestContext, Map<String, Object> map) {
        boolean sent = JobUtils.sendMessage(map);
        LOGGER.info("tsate MessageSendTask key={} sent={}", map.get("key"), sent);
    }
}
