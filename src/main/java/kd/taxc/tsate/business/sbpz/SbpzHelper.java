/*
 * Translates a download task type into two values: the certificate name sent to the channel, and
 * the file type code stored on the downloaded certificate. Both lookups cover the same four types,
 * KKJT, SBJT, SBBFILE and WSPZ, and return null for every other type.
 */
package kd.taxc.tsate.business.sbpz;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.PzFileTypeEnum;

/**
 * 申报凭证：下载任务类型对应的凭证名称与凭证文件类型
 */
public class SbpzHelper {

    /**
     * 下载任务类型对应的凭证名称（发给通道，并作为下载所得凭证的名称）；不是凭证下载任务时返回 null
     *
     * @param executeType 任务类型编号，如 WSPZ
     */
    public static String getPznameByExecuteType(String executeType) {
        // The code is first resolved to an enum and then handled by the overload below, so both
        // entry points give the same answer.
        return getPznameByExecuteType(ExecuteTypeEnums.valueOfExecuteType(executeType));
    }

    /**
     * 下载任务类型对应的凭证名称；不是凭证下载任务时返回 null
     */
    public static String getPznameByExecuteType(ExecuteTypeEnums executeType) {
        if (executeType == null) {
            return null;
        }
        // Names are loaded through ResManager on every call, so they follow the current language.
        switch (executeType) {
            case KKJT:
                return ResManager.loadKDString("扣款记录", "SbpzHelper_0", "taxc-tsate-business");
            case SBJT:
                return ResManager.loadKDString("申报记录", "SbpzHelper_1", "taxc-tsate-business");
            case SBBFILE:
                return ResManager.loadKDString("申报表文件", "SbpzHelper_2", "taxc-tsate-business");
            case WSPZ:
                return ResManager.loadKDString("申报凭证", "SbpzHelper_3", "taxc-tsate-business");
            default:
                return null;
        }
    }

    /**
     * 下载任务类型所得凭证的文件类型编码（tsate_sbpz_admin 的 pztype）；不是凭证下载任务时返回 null
     *
     * @param taskNumber 任务类型编号，如 WSPZ
     */
    public static String getPztypeByTaskType(String taskNumber) {
        // Resolves the code the same way as getPznameByExecuteType. For example, WSPZ yields the
        // WSZM file type code and SBBFILE yields the SBB code.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valueOfExecuteType(taskNumber);
        if (executeType == null) {
            return null;
        }
        switch (executeType) {
            case SBBFILE:
                return PzFileTypeEnum.SBB.getCode();
            case WSPZ:
                return PzFileTypeEnum.WSZM.getCode();
            case SBJT:
                return PzFileTypeEnum.SBJL.getCode();
            case KKJT:
                return PzFileTypeEnum.KKJL.getCode();
            default:
                return null;
        }
    }
}
