/*
 * Holds the dialog a channel returns: its code, the project name used as the title, a memo and the
 * CkywqksmVo rows, all stored as given with no checks. The user's answer is carried separately in
 * PopupFromDataVo.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * 通道返回的申报弹框（弹框数据中的 taxDialogDto）：弹框编码、项目名称、备注与出口业务情况说明
 */
public class TaxDialogPopupVo {

    /**
     * 弹框编码
     */
    private String dialogCode;

    /**
     * 项目名称，作为弹框标题
     */
    private String projectName;

    /**
     * 备注
     */
    private String memo;

    /**
     * 出口业务情况说明
     */
    private List<CkywqksmVo> ckywqksm;

    public String getDialogCode() {
        return dialogCode;
    }

    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Returns the very list passed to the setter, or null if none was set.
     */
    public List<CkywqksmVo> getCkywqksm() {
        return ckywqksm;
    }

    public void setCkywqksm(List<CkywqksmVo> ckywqksm) {
        this.ckywqksm = ckywqksm;
    }
}
