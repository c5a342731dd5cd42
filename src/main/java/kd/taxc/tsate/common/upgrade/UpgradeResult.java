/*
 * Carries the message of an upgrade run, as returned by ITsateUpgradService.getResult. msg stays
 * null when the no-argument constructor is used.
 */
package kd.taxc.tsate.common.upgrade;

/**
 * 升级结果
 */
public class UpgradeResult {

    private String msg;

    public UpgradeResult() {
    }

    public UpgradeResult(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
