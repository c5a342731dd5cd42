// Stand-in for the host platform's record of a dispatched task: its status, custom data and
// failure reason.
package kd.bos.schedule.api;

/**
 * Task status record: id and job id fixed, end, failure, data and reason settable.
 */
public class TaskInfo {

    private final String id;
    private final String jobId;
    private boolean taskEnd;
    private boolean failure;
    private String data;
    private String failureReason;

    public TaskInfo(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
