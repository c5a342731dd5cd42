/*
 * Turns a tax period's start and end dates into a TaxPeriodType by passing the
 * DateUtils.getTaxLimit result to TaxPeriodType.valueCode; no other logic is added here.
 */
package kd.taxc.tsate.common.util;

import java.util.Date;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 税务工具
 */
public class TaxUtil {

    /**
     * 所属税期的纳税期限：起止为同一天是按次，否则按跨越的月数，1 个月按月、3 个月按季、6 个月按半年、
     * 12 个月按年，其余按次；起止有一个为空时返回 null
     *
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     */
    public static TaxPeriodType getTaxPeriodType(Date skssqq, Date skssqz) {
        return TaxPeriodType.valueCode(DateUtils.getTaxLimit(skssqq, skssqz));
    }
}
