// Stand-in for the host platform's operation service: save and delete as plain store writes, with
// their OperationResult.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            // Keys other than delete become plain saves and every row succeeds; the platform runs
            // the named operation with its checks.
            if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, row.getPkValue());
            } else {
                Store.save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            if ("delete".equals(operationKey) && Store.delete(entityNumber, pk)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }
}
