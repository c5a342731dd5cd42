// Stand-in for the host platform's scheduler queries.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return JobClient.queryTask(taskId);
    }
}
