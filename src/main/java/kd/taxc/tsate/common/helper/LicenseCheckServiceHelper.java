package kd.taxc.tsate.common.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseServiceHelper;

/**
 * 许可校验
 */
public class LicenseCheckServiceHelper {

    /**
     * 校验当前租户是否拥有该许可分组（如税企直连 tsdcs）
     */
    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return LicenseServiceHelper.checkPerformGroup(group);
    }
}
