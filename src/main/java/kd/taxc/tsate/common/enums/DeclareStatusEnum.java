/*
 * Declaration states of a return, each with a lower-case code and a localized label.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 申报表的申报状态
 */
public enum DeclareStatusEnum {

    UNDECLARED("undeclared", new MultiLangEnumBridge("未申报", "DeclareStatusEnum_0", "taxc-tsate-common")),
    SUBMITTED("submitted", new MultiLangEnumBridge("申报中", "DeclareStatusEnum_1", "taxc-tsate-common")),
    DECLARED("declared", new MultiLangEnumBridge("申报成功", "DeclareStatusEnum_2", "taxc-tsate-common")),
    DECLAREFAILED("declarefailed", new MultiLangEnumBridge("申报失败", "DeclareStatusEnum_3", "taxc-tsate-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    DeclareStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Exact, case-sensitive match on the code: "declared" gives DECLARED, while "DECLARED",
     * "Declared" or null gives null.
     */
    public static DeclareStatusEnum valueOfCode(String code) {
        for (DeclareStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
