// Replacement for the sibling tax application's declared tax types: the base tax (a
// bd_taxcategory row, by id and number) each stands for.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {

    /** 城镇土地使用税 */
    CZTDSYS(10112L, "10112"),
    /** 房产税 */
    FCS(10110L, "10110");

    private final Long baseTaxId;
    private final String baseTaxCode;

    DeclareTaxType(Long baseTaxId, String baseTaxCode) {
        this.baseTaxId = baseTaxId;
        this.baseTaxCode = baseTaxCode;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getBaseTaxCode() {
        return baseTaxCode;
    }
}
