/*
 * Plain bean for one row of the export-business statement. Every amount is kept as the channel's
 * text, and nothing is parsed, validated or defaulted, so each field stays null until its setter
 * runs. TaxDialogPopupVo and PopupFromDataVo each hold a list of these rows.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

/**
 * 出口业务情况说明（弹框的一行）：二维表行序号、所属期起止与各项进项税额，金额按通道给出的文本保存
 */
public class CkywqksmVo {

    /**
     * 二维表行序号
     */
    private String ewbhxh;

    /**
     * 所属期起
     */
    private String ssqq;

    /**
     * 所属期止
     */
    private String ssqz;

    /**
     * 进项税额
     */
    private String jxse;

    /**
     * 出口业务对应的进项税额
     */
    private String ckywdyjxse;

    /**
     * 一般项目进项税额
     */
    private String ybxmjxse;

    /**
     * 一般项目出口业务对应的进项税额
     */
    private String ybxmckywdyjxse;

    /**
     * 即征即退项目进项税额
     */
    private String jzjtxmjxse;

    /**
     * 即征即退项目出口业务对应的进项税额
     */
    private String jzjtxmckywdyjxse;

    public String getEwbhxh() {
        return ewbhxh;
    }

    /**
     * The row number is held as text, so any numeric ordering of rows needs a parse first;
     * compared as strings, "10" sorts before "2".
     */
    public void setEwbhxh(String ewbhxh) {
        this.ewbhxh = ewbhxh;
    }

    public String getSsqq() {
        return ssqq;
    }

    public void setSsqq(String ssqq) {
        this.ssqq = ssqq;
    }

    public String getSsqz() {
        return ssqz;
    }

    public void setSsqz(String ssqz) {
        this.ssqz = ssqz;
    }

    /**
     * Returns exactly what was set, including blank or non-numeric text; turning it into an amount
     * is left to the caller.
     */
    public String getJxse() {
        return jxse;
    }

    public void setJxse(String jxse) {
        this.jxse = jxse;
    }

    public String getCkywdyjxse() {
        return ckywdyjxse;
    }

    public void setCkywdyjxse(String ckywdyjxse) {
        this.ckywdyjxse = ckywdyjxse;
    }

    public String getYbxmjxse() {
        return ybxmjxse;
    }

    public void setYbxmjxse(String ybxmjxse) {
        this.ybxmjxse = ybxmjxse;
    }

    public String getYbxmckywdyjxse() {
        return ybxmckywdyjxse;
    }

    public void setYbxmckywdyjxse(String ybxmckywdyjxse) {
        this.ybxmckywdyjxse = ybxmckywdyjxse;
    }

    public String getJzjtxmjxse() {
        return jzjtxmjxse;
    }

    public void setJzjtxmjxse(String jzjtxmjxse) {
        this.jzjtxmjxse = jzjtxmjxse;
    }

    public String getJzjtxmckywdyjxse() {
        return jzjtxmckywdyjxse;
    }

    public void setJzjtxmckywdyjxse(String jzjtxmckywdyjxse) {
        this.jzjtxmckywdyjxse = jzjtxmckywdyjxse;
    }
}
