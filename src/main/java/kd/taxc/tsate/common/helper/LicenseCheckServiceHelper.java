/*
 * Forwards a license group check to the platform license service and returns its result unchanged,
 * with no caching or interpretation here.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseServiceHelper;

/**
 * 许可校验
 */
public class LicenseCheckServiceHelper {

    /**
     * 校验许可分组，由平台许可服务判断
     *
     * @param group 许可分组，如 tsdcs
     */
    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return LicenseServiceHelper.checkPerformGroup(group);
    }
}
