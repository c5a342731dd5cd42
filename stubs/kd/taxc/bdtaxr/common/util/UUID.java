// Replacement for the sibling tax application's id helper.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    /** A random id of 32 hex characters. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
