/*
 * Three dialog-data states, each with an upper-case code equal to its constant name and a
 * localized label read through loadKDString.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo.qxy;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 申报弹框数据的状态：通道返回弹框时为待选择，用户提交选择后为已选择，通道按选择申报后为已使用
 */
public enum PoppupStatusEnum {

    INIT("INIT", new MultiLangEnumBridge("待选择", "PoppupStatusEnum_0", "taxc-tsate-common")),
    SELECTED("SELECTED", new MultiLangEnumBridge("已选择", "PoppupStatusEnum_1", "taxc-tsate-common")),
    USED("USED", new MultiLangEnumBridge("已使用", "PoppupStatusEnum_2", "taxc-tsate-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    PoppupStatusEnum(String code, MultiLangEnumBridge name) {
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
     * 按状态编码查找（不区分大小写），找不到返回 null
     */
    public static PoppupStatusEnum valueOfCode(String code) {
        // Unlike the other lookups in this module, matching ignores case, so "selected" and
        // "Selected" both give SELECTED; a null or unknown code returns null.
        for (PoppupStatusEnum status : values()) {
            if (status.code.equalsIgnoreCase(code)) {
                return status;
            }
        }
        return null;
    }
}
