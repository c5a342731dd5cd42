/*
 * Periodically refreshes the status of QXY-supplier execution records of type SJYZ that are still
 * running. doQxyTaskSync calls doVerifyTaskSync, which queries those records through
 * SyncTaskStatusBaseHelper. The records are then turned into request maps by
 * SyncTaskBuildParamHelper and dispatched by SyncTaskStatusBaseHelper.doTaskSend. The number of
 * requests sent is logged.
 */
package kd.taxc.tsate.formplugin.task.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * qxy 运行中的执行记录定时同步状态
 */
public class QxySyncTaskStatusHelper {

    private static Log LOGGER = LogFactory.getLog(QxySyncTaskStatusHelper.class);

    private static final SupplierEnum QXY = SupplierEnum.QXY;

    public static void doQxyTaskSync() {
        // Stays 0 when the sync throws, so the summary log still runs and reports zero instead of
        // the failure aborting the task.
        int verifyCount = 0;

        try {
            // Any exception from querying, building or sending is caught here; doTaskSend already
            // isolates failures of single requests.
            verifyCount = doVerifyTaskSync();
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("同步税务信息状态异常。", "QxySyncTaskStatusHelper_0", "taxc-tsate-formplugin",
                    new Object[0]) + ExceptionUtil.toString(e));
        }


        StringBuilder sb = new StringBuilder(ResManager.loadKDString("qxy税企直连定时同步状态任务数量 - ", "QxySyncTaskStatusHelper_1", "taxc-tsate-formplugin",
                new Object[0]));
        sb.append(ResManager.loadKDString("税务信息状态： ", "QxySyncTaskStatusHelper_2", "taxc-tsate-formplugin",
                new Object[0])).append(verifyCount).append(",");

        LOGGER.info(sb.toString());
    }

    public static int doVerifyTaskSync() {
        //取运行中的 SJYZ 类型记录
        DynamicObjectCollection verifyRecords = queryVerifyRecord();
        //构建参数列表
        List<Map<String, Object>> listParams = SyncTaskBuildParamHelper.getVerifyParams(verifyRecords);
        //任务数据发送
        return SyncTaskStatusBaseHelper.doTaskSend(listParams);
    }

    private static DynamicObjectCollection queryVerifyRecord() {
        // The running-record query also applies the timeout settings of SyncDeclareStatusTask; see
        // SyncTaskStatusBaseHelper.queryRunningRecord.
        return queryRunningRecord(ExecuteTypeEnums.SJYZ);
    }

    private static DynamicObjectCollection queryRunningRecord(ExecuteTypeEnums executeType) {
        return SyncTaskStatusBaseHelper.queryRunningRecord(QXY, executeType);
    }
}
