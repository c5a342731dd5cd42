// Replacement for the sibling tax application's object checks.
package kd.taxc.bdtaxr.common.utils;

import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class ObjectUtils {

    public static boolean isEmpty(Object obj) {
        return EmptyCheckUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
