/*
 * Task execution states with the codes "0" to "3" in declaration order (INIT, PROCESSING, SUCCESS,
 * FAIL), each with a localized label.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 任务执行状态
 */
public enum ExecuteStatusEnum {

    INIT("0", new MultiLangEnumBridge("待执行", "ExecuteStatusEnum_0", "taxc-tsate-common")),
    PROCESSING("1", new MultiLangEnumBridge("执行中", "ExecuteStatusEnum_1", "taxc-tsate-common")),
    SUCCESS("2", new MultiLangEnumBridge("执行成功", "ExecuteStatusEnum_2", "taxc-tsate-common")),
    FAIL("3", new MultiLangEnumBridge("执行失败", "ExecuteStatusEnum_3", "taxc-tsate-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ExecuteStatusEnum(String code, MultiLangEnumBridge name) {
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
     * Codes are text, so an int status must be turned into a String first: valueOfCode("2") gives
     * SUCCESS, while " 2", "02" or null gives null.
     */
    public static ExecuteStatusEnum valueOfCode(String code) {
        for (ExecuteStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
