/*
 * SingporeDeclareProcess uses sbbid to find the latest direct-declare record when the message
 * carries no record id.
 */
package kd.taxc.tsate.business.msg.msgtype;

/**
 * 申报类任务消息：针对一张申报表（sbbid）及其执行记录
 */
public class TsateDelcareTaskMsg extends AbstractTsateTaskMsg {

    /**
     * 申报表主键
     */
    private Long sbbid;

    public Long getSbbid() {
        return sbbid;
    }

    public void setSbbid(Long sbbid) {
        this.sbbid = sbbid;
    }
}
