// Replacement for the sibling tax application's string helpers.
package kd.taxc.bdtaxr.common.util.string;

import kd.bos.util.ExceptionUtils;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getStackTraceMessage(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
