// Stand-in for the host platform's licence service. There is no licence server here: every
// check is refused.
package kd.bos.license.api;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "no licence for " + group);
    }
}
