/*
 * Adds only the organisation id; the refresh handler registered for this class reads just the
 * inherited record id.
 */
package kd.taxc.tsate.business.msg.msgtype;

/**
 * 人员信息采集报送任务消息
 */
public class TsatePersonalGatherTaskMsg extends AbstractTsateTaskMsg {

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
