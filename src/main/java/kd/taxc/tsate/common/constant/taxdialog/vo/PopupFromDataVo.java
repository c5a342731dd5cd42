/*
 * Carries what the user submits from a declaration dialog: the remark, the dialog's project name
 * and code, the chosen options as SelectOptionVo entries, and the CkywqksmVo rows. It is a plain
 * holder with no checks. Lists are kept by reference, so later changes to a list passed to a
 * setter show through the getter.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * 用户在申报弹框中提交的数据：备注、弹框项目名称与编码、各选择项以及出口业务情况说明
 */
public class PopupFromDataVo {

    /**
     * 备注
     */
    private String momo;

    /**
     * 弹框的项目名称
     */
    private String projectName;

    /**
     * 弹框编码
     */
    private String number;

    /**
     * 选择项
     */
    private List<SelectOptionVo> selectOptions;

    /**
     * 出口业务情况说明
     */
    private List<CkywqksmVo> ckywqksm;

    /**
     * The remark field is named momo here but memo in TaxDialogPopupVo, so copying between the two
     * needs an explicit mapping.
     */
    public String getMomo() {
        return momo;
    }

    public void setMomo(String momo) {
        this.momo = momo;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<SelectOptionVo> getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(List<SelectOptionVo> selectOptions) {
        this.selectOptions = selectOptions;
    }

    public List<CkywqksmVo> getCkywqksm() {
        return ckywqksm;
    }

    public void setCkywqksm(List<CkywqksmVo> ckywqksm) {
        this.ckywqksm = ckywqksm;
    }
}
