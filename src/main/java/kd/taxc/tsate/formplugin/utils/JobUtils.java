/*
 * Offers two ways to send a task. sendMessage calls the sync helper at once in the current thread.
 * submitJob and submitCheckAccountJob instead give the map to the scheduler, which later runs
 * MessageSendTask or AccountTask under the tsate app. Both job paths go through dispatch, and they
 * differ only in job name and task class.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.taxc.tsate.formplugin.task.helper.SyncTaskStatusBaseHelper;

/**
 * 税企直连任务的发送与作业提交
 */
public class JobUtils {

    private static final Log LOGGER = LogFactory.getLog(JobUtils.class);

    private static final String APP_ID = "tsate";

    /**
     * 发送任务参数的作业
     */
    private static final String SEND_TASK = "kd.taxc.tsate.formplugin.task.MessageSendTask";

    /**
     * 账密检查作业
     */
    private static final String CHECK_ACCOUNT_TASK = "kd.taxc.tsate.formplugin.task.AccountTask";

    /**
     * 立即发送任务参数，路由与定时同步任务相同（SyncTaskStatusBaseHelper.send），返回是否已发出
     */
    public static boolean sendMessage(Map<String, Object> map) {
        return SyncTaskStatusBaseHelper.send(map);
    }

    /**
     * 提交作业，由作业发送任务参数（路由同 sendMessage），返回调度任务号
     */
    public static String submitJob(Map<String, Object> map) {
        return dispatch("tsate-send-message", SEND_TASK, map);
    }

    /**
     * 提交账密检查作业，参数为 税局登录配置主键（文本） -> 纳税人识别号，返回调度任务号
     */
    public static String submitCheckAccountJob(Map<String, Object> map) {
        return dispatch("tsate-check-account", CHECK_ACCOUNT_TASK, map);
    }

    /**
     * The params map becomes the job's parameters. The scheduler's task id is logged and returned
     * as is; nothing here waits for the job or checks its result.
     */
    private static String dispatch(String name, String taskClassName, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setName(name);
        job.setAppId(APP_ID);
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        String taskId = JobClient.dispatch(job);
        LOGGER.info("tsate job {} dispatched as {}", name, taskId);
        return taskId;
    }
}
