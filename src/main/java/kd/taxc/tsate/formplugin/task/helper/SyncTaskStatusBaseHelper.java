/*
 * Holds shared logic for the scheduled status-sync tasks. It loads running execution records for a
 * supplier and execute type, using the timeout constants of SyncDeclareStatusTask. doTaskSend
 * pushes each prepared request through send, which picks a target by supplier, then by "flag",
 * then by "key". Singapore-supplier requests go straight to a declare process in this JVM; all
 * others are dispatched to a tsate business-service plugin.
 */
package kd.taxc.tsate.formplugin.task.helper;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.ProcessEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.formplugin.task.SyncDeclareStatusTask;

/**
 * 定时同步任务状态 通用工具类
 *
 */
public class SyncTaskStatusBaseHelper {


    private static Log LOGGER = LogFactory.getLog(SyncTaskStatusBaseHelper.class);

    public static DynamicObjectCollection queryRunningRecord(SupplierEnum supplier, ExecuteTypeEnums executeType) {
        return TsateDeclareRecordBusiness.queryRunningRecord(SyncDeclareStatusTask.SBPZ_TIMEOUT, SyncDeclareStatusTask.SBPZ_BEFORTIMEOUT, supplier, executeType);
    }

    public static int doTaskSend(List<Map<String, Object>> listParams) {
        int count = 0;
        // Each request has its own try/catch, so a failing request is logged with its parameters
        // and the loop continues with the rest.
        for (Map<String, Object> params : listParams) {
            try {

                // Only requests for which send returns true are counted, so Singapore refreshes
                // and unmatched flags do not add to the total.
                if (send(params)) {
                    count++;
                }

            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("tsate 定时同步任务出错，任务参数：", "SyncTaskStatusBaseHelper_0", "taxc-tsate-formplugin", new Object[0]) + JSON.toJSONString(params));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    public static boolean send(Map<String, Object> map) {
        LOGGER.info("sync task info-{}", JSON.toJSONString(map));
        String supplierCode = (String) map.get("supplier");
        boolean sent = false;
        // The supplier check comes before every other rule, so a Singapore map goes to the declare
        // process even when it has a flag or key. In that case sent stays false.
        if (SupplierEnum.SINGPORE.codeEqual(supplierCode)) {
            sendToDeclareProcess(map);
        } else if (map != null && map.containsKey("flag")) {
            // A flag that starts with neither "syn_user" nor "syn_sh" matches no branch, so
            // nothing is dispatched and false is returned.
            if (map.get("flag").toString().startsWith("syn_user")) {
                //同步用户信息
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
                sent = true;
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
                sent = true;
            }
        } else if (map != null && ("directdeclare".equals(String.valueOf(map.get("key")))
                || "fastpay".equals(String.valueOf(map.get("key")))
                || "yyjk".equals(String.valueOf(map.get("key")))
                || "undo".equals(String.valueOf(map.get("key")))
                 || "qzsb".equals(String.valueOf(map.get("key")))
        )) {
            //直连类业务交由 DirectDeclarePlugin 处理
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
            sent = true;
        } else {
            // Any other key, including the execute-type keys set by SyncTaskBuildParamHelper,
            // falls through to MessageSendPlugin.
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
            sent = true;
        }
        return sent;
    }

    private static void sendToDeclareProcess(Map<String, Object> params) {
        TsateDelcareTaskMsg msg = new TsateDelcareTaskMsg();
        msg.setAction("refresh");
        Object sbbid = params.get("businessId");
        // businessId may arrive as a String, as SyncTaskBuildParamHelper sends it, or as a Long.
        // Any other type leaves sbbid unset. A non-numeric string makes parseLong throw, which
        // doTaskSend then catches and logs.
        if (sbbid instanceof String) {
            msg.setSbbid(Long.parseLong((String) sbbid));
        } else if (sbbid instanceof Long) {
            msg.setSbbid((Long) sbbid);
        }
        SupplierEnum supplier = SupplierEnum.valueOfCode((String) params.get("supplier"));
        msg.setSupplierEnum(supplier);
        msg.setRecordId((Long) params.get("recordid"));
        // The execute type is always ZLSB here, whatever type the record had, and it is used to
        // choose the process.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.ZLSB;
        msg.setExecuteTypeEnum(executeType);

        ProcessEnum processEnum = ProcessEnum.valueOfSupplier(supplier, executeType);
        // If no process exists for this supplier and type, the refresh is only logged and skipped.
        if (processEnum == null) {
            LOGGER.info("processEnum not find,supplier-{},executeType-{}", supplier, executeType);
            return;
        }
        IProcess process = processEnum.getProcess();
        process.action(msg);
    }

}
