/*
 * Links each tax-source type to the form id of its tax-source bill and to the field on that bill
 * that holds the source number; every entry uses "number". The constant names repeat
 * TaxSourceTypeEnum's names, but the lookup goes through the stored type, not the name.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * 税源类型对应的税务云税源单据：单据的表单编码，及其中保存税源编码的字段
 */
public enum TaxsourceMetaMapInfo {

    FCS_CJ(TaxSourceTypeEnum.FCS_CJ, "tctb_taxsource_fcscj", "number"),
    FCS_CZ(TaxSourceTypeEnum.FCS_CZ, "tctb_taxsource_fcscz", "number"),
    CZTDSYS(TaxSourceTypeEnum.CZTDSYS, "tctb_taxsource_cztdsys", "number"),
    YHS(TaxSourceTypeEnum.YHS, "tctb_taxsource_yhs", "number"),
    QS(TaxSourceTypeEnum.QS, "tctb_taxsource_qs", "number"),
    GDZYS(TaxSourceTypeEnum.GDZYS, "tctb_taxsource_gdzys", "number"),
    TDZZS(TaxSourceTypeEnum.TDZZS, "tctb_taxsource_tdzzs", "number");

    private final TaxSourceTypeEnum taxsourceType;

    /**
     * 税源单据的表单编码
     */
    private final String mapMeta;

    /**
     * 税源单据中保存税源编码的字段
     */
    private final String taxsourceNumberKey;

    TaxsourceMetaMapInfo(TaxSourceTypeEnum taxsourceType, String mapMeta, String taxsourceNumberKey) {
        this.taxsourceType = taxsourceType;
        this.mapMeta = mapMeta;
        this.taxsourceNumberKey = taxsourceNumberKey;
    }

    public String getMapMeta() {
        return mapMeta;
    }

    public String getTaxsourceNumberKey() {
        return taxsourceNumberKey;
    }

    /**
     * 税源类型对应的税源单据，找不到返回 null
     */
    public static TaxsourceMetaMapInfo valueOfTaxsourceType(TaxSourceTypeEnum taxsourceType) {
        // Compares enum constants by identity: TDZZS maps to the entry with
        // "tctb_taxsource_tdzzs". Each of the seven types has exactly one entry, and null returns
        // null.
        for (TaxsourceMetaMapInfo info : values()) {
            if (info.taxsourceType == taxsourceType) {
                return info;
            }
        }
        return null;
    }
}
