/*
 * Decides whether the declaration-date field is shown when vouchers are downloaded directly. Each
 * constant is a rule naming a channel plus optional limits on task type and declaration type.
 * meetRules returns true as soon as one rule matches all three.
 */
package kd.taxc.tsate.common.enums.sbpzgl;

import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 直连下载申报凭证时显示“申报日期”的条件：通道，及（可选）限定的任务类型与申报表类型
 */
public enum DeclareDateDisplayConditionsEnum {

    /**
     * 中微云按申报日期查询凭证，所有任务类型与申报表类型都显示申报日期
     */
    ZWY(SupplierEnum.ZWY, new String[0], new String[0]);

    private final SupplierEnum supplier;

    /**
     * 限定的任务类型编号，空表示不限
     */
    private final String[] taskTypes;

    /**
     * 限定的申报表类型编码，空表示不限
     */
    private final String[] declareTypes;

    DeclareDateDisplayConditionsEnum(SupplierEnum supplier, String[] taskTypes, String[] declareTypes) {
        this.supplier = supplier;
        this.taskTypes = taskTypes;
        this.declareTypes = declareTypes;
    }

    /**
     * 是否满足显示申报日期的条件：有一条规则的通道相同，且任务类型、申报表类型在其限定之内
     * （规则不限定或传入 null 时不比较该项）
     *
     * @param supplier    通道
     * @param taskType    任务类型编号，可为 null
     * @param declareType 申报表类型编码，可为 null
     */
    public static boolean meetRules(SupplierEnum supplier, String taskType, String declareType) {
        if (supplier == null) {
            return false;
        }
        for (DeclareDateDisplayConditionsEnum rule : values()) {
            // The channel is compared by identity, which is exact for enum constants. Both limit
            // checks must pass for the same rule.
            if (rule.supplier == supplier && within(rule.taskTypes, taskType) && within(rule.declareTypes, declareType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(String[] limits, String value) {
        // An empty limit array or a null value counts as a match. With the ZWY rule's empty
        // arrays, meetRules(ZWY, "SBBFILE", null) is true, and any other supplier gives false.
        if (limits.length == 0 || value == null) {
            return true;
        }
        List<String> list = Arrays.asList(limits);
        // Limit entries are compared ignoring case.
        return list.stream().anyMatch(limit -> limit.equalsIgnoreCase(value));
    }
}
