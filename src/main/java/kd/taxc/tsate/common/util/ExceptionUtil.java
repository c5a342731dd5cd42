/*
 * Renders a throwable's stack trace, including its causes, into a string for logging; null gives
 * an empty string.
 */
package kd.taxc.tsate.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /**
     * 异常的完整堆栈文本（含各层原因），用于写日志
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
