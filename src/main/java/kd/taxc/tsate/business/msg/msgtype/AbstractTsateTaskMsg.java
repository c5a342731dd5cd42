/*
 * Holds the fields every task message shares. The action, together with the concrete message
 * class, selects a handler; the others are the initiator, the channel, the task type and the
 * execution record id. Subclasses add the target of the task. For asynchronous delivery, instances
 * are written to JSON and rebuilt through these getters and setters.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 税企直连任务消息：要做的动作、发起方、通道、任务类型及关联的执行记录
 */
public abstract class AbstractTsateTaskMsg {

    /**
     * 动作，如 download（发起下载）、refresh（刷新状态）
     */
    private String action;

    /**
     * 发起方标识
     */
    private String actionSourceId;

    /**
     * Channel the task is sent to; handlers put its code into the channel request.
     */
    private SupplierEnum supplierEnum;

    /**
     * May be null; the tax-source download handler then uses its own default type.
     */
    private ExecuteTypeEnums executeTypeEnum;

    /**
     * 执行记录 tsate_declare_record 的主键
     */
    private Long recordId;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionSourceId() {
        return actionSourceId;
    }

    public void setActionSourceId(String actionSourceId) {
        this.actionSourceId = actionSourceId;
    }

    public SupplierEnum getSupplierEnum() {
        return supplierEnum;
    }

    public void setSupplierEnum(SupplierEnum supplierEnum) {
        this.supplierEnum = supplierEnum;
    }

    public ExecuteTypeEnums getExecuteTypeEnum() {
        return executeTypeEnum;
    }

    public void setExecuteTypeEnum(ExecuteTypeEnums executeTypeEnum) {
        this.executeTypeEnum = executeTypeEnum;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }
}
