// Replacement for the sibling tax application's row helpers.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /** The text of a row's value, or "" for a missing row or value. */
    public static String getStringValue(DynamicObject row, String key) {
        if (row == null) {
            return "";
        }
        String value = row.getString(key);
        return value == null ? "" : value;
    }
}
