/*
 * Pairs a channel and a task type with the process that handles them. The process instances are
 * created once, along with the enum constants, and are shared by all callers.
 */
package kd.taxc.tsate.business.process;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 通道与任务类型对应的流程
 */
public enum ProcessEnum {

    SINGPORE_ZLSB(SupplierEnum.SINGPORE, ExecuteTypeEnums.ZLSB, new SingporeDeclareProcess());

    private final SupplierEnum supplier;
    private final ExecuteTypeEnums executeType;
    private final IProcess process;

    ProcessEnum(SupplierEnum supplier, ExecuteTypeEnums executeType, IProcess process) {
        this.supplier = supplier;
        this.executeType = executeType;
        this.process = process;
    }

    public IProcess getProcess() {
        return process;
    }

    /**
     * 该通道、该任务类型的流程，没有时返回 null
     */
    public static ProcessEnum valueOfSupplier(SupplierEnum supplier, ExecuteTypeEnums executeType) {
        // Scans the constants in order and compares by identity, since both keys are enums. A null
        // supplier or type matches no constant.
        for (ProcessEnum item : values()) {
            if (item.supplier == supplier && item.executeType == executeType) {
                return item;
            }
        }
        return null;
    }
}
