// Stand-in for the host platform's scheduled task: the scheduler calls execute with the job's
// parameters; the task may hand back custom data for its TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskId() {
        return taskInfo == null ? null : taskInfo.getId();
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    protected void feedbackCustomdata(Map<String, Object> data) {
        if (taskInfo != null) {
            taskInfo.setData(JSON.toJSONString(data));
        }
    }
}
