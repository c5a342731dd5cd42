/*
 * Enumerates the tax period lengths, each with a lowercase code and a localized label. valueCode
 * turns a stored code back into a constant, and DateUtils maps every value except SINGLE to a
 * month count.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 纳税期限（缴纳期限）
 */
public enum TaxPeriodType {

    MONTH("month", new MultiLangEnumBridge("按月", "TaxPeriodType_0", "taxc-tsate-common")),
    SEASON("season", new MultiLangEnumBridge("按季", "TaxPeriodType_1", "taxc-tsate-common")),
    HALFYEAR("halfyear", new MultiLangEnumBridge("按半年", "TaxPeriodType_2", "taxc-tsate-common")),
    YEAR("year", new MultiLangEnumBridge("按年", "TaxPeriodType_3", "taxc-tsate-common")),
    SINGLE("single", new MultiLangEnumBridge("按次", "TaxPeriodType_4", "taxc-tsate-common"));

    private final String code;
    private final MultiLangEnumBridge tip;

    TaxPeriodType(String code, MultiLangEnumBridge tip) {
        this.code = code;
        this.tip = tip;
    }

    public String getCode() {
        return code;
    }

    public String getTip() {
        // The label text is produced by the bridge on each call rather than being stored in the
        // enum.
        return tip.loadKDString();
    }

    public static TaxPeriodType valueCode(String code) {
        for (TaxPeriodType type : values()) {
            // The match is exact and case-sensitive, so "Month" or null gives null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
