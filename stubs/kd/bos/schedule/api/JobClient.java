// Stand-in for the host platform's job dispatcher: runs the job's task at once, in the calling
// thread, and records its status under a new task id; the jobs dispatched are kept in order.
package kd.bos.schedule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.schedule.executor.AbstractTask;

public class JobClient {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final java.util.List<JobInfo> JOBS = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static String dispatch(JobInfo job) {
        String taskId = String.valueOf(Store.newId());
        TaskInfo info = new TaskInfo(taskId, job.getId());
        TASKS.put(taskId, info);
        JOBS.add(job);
        System.out.println("[scheduler] runs " + job.getTaskClassname() + " " + job.getParams());
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskInfo(info);
            task.execute(RequestContext.get(), job.getParams());
        } catch (Exception e) {
            info.setFailure(true);
            info.setFailureReason(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        info.setTaskEnd(true);
        return taskId;
    }

    /** The jobs dispatched so far, in order. */
    public static java.util.List<JobInfo> dispatched() {
        return JOBS;
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
