/*
 * Carries one login configuration id; the sync handler wraps it in a single-element list before
 * syncing.
 */
package kd.taxc.tsate.business.msg.msgtype;

/**
 * 账号类任务消息：针对一条税局登录配置（tsate_declare_config），如把登录信息同步到通道
 */
public class TsateAccountTaskMsg extends AbstractTsateTaskMsg {

    private Long tsateDeclareConfigId;

    public Long getTsateDeclareConfigId() {
        return tsateDeclareConfigId;
    }

    public void setTsateDeclareConfigId(Long tsateDeclareConfigId) {
        this.tsateDeclareConfigId = tsateDeclareConfigId;
    }
}
