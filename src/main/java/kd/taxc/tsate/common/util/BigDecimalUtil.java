/*
 * Parses amount text into BigDecimal.
 */
package kd.taxc.tsate.common.util;

import java.math.BigDecimal;

/**
 * 金额工具
 */
public class BigDecimalUtil {

    /**
     * 文本金额转为数值：空值或空白返回 null（保留“未填写”），其余按数值解析，去掉千分位逗号
     */
    public static BigDecimal getBigDecimalValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // For example, " 1,234.50 " gives 1234.50, and any other non-numeric text throws
        // NumberFormatException.
        return new BigDecimal(value.trim().replace(",", ""));
    }
}
