// Replacement for the sibling tax application's operation-result builder: a failed result that
// carries the given message, the rows done and one error per message.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {

    /**
     * 有错误的操作结果
     *
     * @param operateName  操作名称（此处的操作结果不记录名称）
     * @param errorMsgs    各条错误信息
     * @param message      结果提示
     * @param total        处理的总条数（此处的操作结果不记录总数）
     * @param successPkIds 成功的数据主键
     */
    public static OperationResult getFatalErrorOperateResult(String operateName, List<String> errorMsgs, String message, int total,
            List<Object> successPkIds) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(message);
        if (successPkIds != null) {
            result.getSuccessPkIds().addAll(successPkIds);
        }
        if (errorMsgs != null) {
            for (String errorMsg : errorMsgs) {
                result.getAllErrorInfo().add(new OperateErrorInfo(errorMsg, null));
            }
        }
        return result;
    }
}
