// Replacement for the sibling tax application's app-parameter reader: a plain in-memory table of
// parameters per app, key and org that a run or test sets; an unset parameter is absent (null).
package kd.taxc.bdtaxr.common.util.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamUtil {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    private static String key(String appNumber, String paramKey, long orgId) {
        return appNumber + "/" + paramKey + "/" + orgId;
    }

    /**
     * 应用在组织上的参数值，未设置时为 null
     */
    public static Object getAppParameter(String appNumber, String paramKey, long orgId) {
        return PARAMETERS.get(key(appNumber, paramKey, orgId));
    }

    /**
     * 设置应用在组织上的参数值，值为 null 时清除
     */
    public static void setAppParameter(String appNumber, String paramKey, long orgId, Object value) {
        if (value == null) {
            PARAMETERS.remove(key(appNumber, paramKey, orgId));
        } else {
            PARAMETERS.put(key(appNumber, paramKey, orgId), value);
        }
    }
}
