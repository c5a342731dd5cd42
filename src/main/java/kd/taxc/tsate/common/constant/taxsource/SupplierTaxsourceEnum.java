/*
 * Lists, per channel and tax category, the tax-source types that channel can download; only QXY
 * entries are defined. The category is stored as a number and resolved through TaxCategoryEnum
 * when it is asked for. The reverse lookup walks every entry's source array.
 */
package kd.taxc.tsate.common.constant.taxsource;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 各通道可下载的税源：通道、税种（税种资料 bd_taxcategory 的编号）及该税种下的税源类型
 */
public enum SupplierTaxsourceEnum {

    /**
     * 房产税
     */
    QXY_FCS(SupplierEnum.QXY, "10110", TaxSourceTypeEnum.FCS_CJ, TaxSourceTypeEnum.FCS_CZ),
    /**
     * 城镇土地使用税
     */
    QXY_CZTDSYS(SupplierEnum.QXY, "10112", TaxSourceTypeEnum.CZTDSYS),
    /**
     * 印花税
     */
    QXY_YHS(SupplierEnum.QXY, "10111", TaxSourceTypeEnum.YHS),
    /**
     * 契税
     */
    QXY_QS(SupplierEnum.QXY, "10119", TaxSourceTypeEnum.QS),
    /**
     * 耕地占用税
     */
    QXY_GDZYS(SupplierEnum.QXY, "10118", TaxSourceTypeEnum.GDZYS),
    /**
     * 土地增值税
     */
    QXY_TDZZS(SupplierEnum.QXY, "10113", TaxSourceTypeEnum.TDZZS);

    private final SupplierEnum supplier;

    /**
     * 税种编号
     */
    private final String taxcategoryNumber;

    private final TaxSourceTypeEnum[] taxsources;

    SupplierTaxsourceEnum(SupplierEnum supplier, String taxcategoryNumber, TaxSourceTypeEnum... taxsources) {
        this.supplier = supplier;
        this.taxcategoryNumber = taxcategoryNumber;
        this.taxsources = taxsources;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    /**
     * Resolved by number on each call, so "10110" gives TaxCategoryEnum.FCS; a number absent from
     * TaxCategoryEnum would yield null.
     */
    public TaxCategoryEnum getTaxcategory() {
        return TaxCategoryEnum.getByNumber(taxcategoryNumber);
    }

    /**
     * Returns the array held by the constant itself, so callers must treat it as read-only.
     */
    public TaxSourceTypeEnum[] getTaxsources() {
        return taxsources;
    }

    /**
     * 通道下包含该税源类型的配置，找不到返回 null
     */
    public static SupplierTaxsourceEnum valueSupplierAndTaxSource(SupplierEnum supplier, TaxSourceTypeEnum taxsource) {
        // Returns the first entry, in declaration order, that has the same channel and whose array
        // holds the type: (QXY, FCS_CZ) gives QXY_FCS. Any other channel, or a null argument,
        // returns null.
        for (SupplierTaxsourceEnum item : values()) {
            if (item.supplier == supplier) {
                for (TaxSourceTypeEnum type : item.taxsources) {
                    if (type == taxsource) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
}
