/*
 * Maps each voucher file kind to the code stored in pztype; VoucherTypeEnum hands these codes back
 * when asking a channel for a download.
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报凭证文件类型（申报凭证 tsate_sbpz_admin 的 pztype）
 */
public enum PzFileTypeEnum {

    /**
     * 申报表
     */
    SBB("1"),
    /**
     * 完税证明
     */
    WSZM("2"),
    /**
     * 申报记录
     */
    SBJL("3"),
    /**
     * 扣款记录
     */
    KKJL("4");

    private final String code;

    PzFileTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
