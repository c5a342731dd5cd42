package kd.taxc.tsate.common.task;

/**
 * 任务常量
 */
public class TaskConstant {

    /**
     * 刷新任务状态时只看这段时间内创建的任务（30 天，毫秒）
     */
    public static final Long TASK_REFRESH_TIMEOUT = 30 * 24 * 60 * 60 * 1000L;

    /**
     * 刚创建的任务在这段时间内不刷新（1 分钟，毫秒）
     */
    public static final Long TASK_REFRESH_BEFORTIMEOUT = 60 * 1000L;
}
