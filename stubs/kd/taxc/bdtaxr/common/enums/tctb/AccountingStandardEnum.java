// Replacement for the sibling tax application's accounting standards: ids of the
// bdtaxr_accountingstandards rows the installation ships (numbers YBQY, XQY, QYKJZD).
package kd.taxc.bdtaxr.common.enums.tctb;

public enum AccountingStandardEnum {

    /** 企业会计准则（一般企业） */
    YBQY(3001L),
    /** 小企业会计准则 */
    XQY(3002L),
    /** 企业会计制度 */
    QYKJZD(3003L);

    private final Long id;

    AccountingStandardEnum(Long id) {
        this.id = id;
    }

    /**
     * 按会计准则 id 查找，找不到返回 null
     */
    public static AccountingStandardEnum valueOfId(Long id) {
        for (AccountingStandardEnum item : values()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
