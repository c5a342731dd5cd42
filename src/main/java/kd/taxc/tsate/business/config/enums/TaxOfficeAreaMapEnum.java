/*
 * Fixed table that pairs a top tax authority's bastax_taxorgan key with an area code of
 * tsate_areainfo_setting, plus a localized display name. TsateCommonConfig.getXzqfWithTopTaxOffice
 * turns it into an area-code map, and valueOfTaxofficeId looks up the other direction.
 */
package kd.taxc.tsate.business.config.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 省级（最上级）税务机关与数据区域配置 tsate_areainfo_setting 的地区编码（行政区划代码）的对应关系
 */
public enum TaxOfficeAreaMapEnum {

    /**
     * Arguments come in the order taxofficeId, areaCode, name, matching the constructor.
     */
    BEIJING("11000000000", "110000", new MultiLangEnumBridge("北京市", "TaxOfficeAreaMapEnum_0", "taxc-tsate-business")),
    SHANGHAI("31000000000", "310000", new MultiLangEnumBridge("上海市", "TaxOfficeAreaMapEnum_1", "taxc-tsate-business")),
    JIANGSU("32000000000", "320000", new MultiLangEnumBridge("江苏省", "TaxOfficeAreaMapEnum_2", "taxc-tsate-business")),
    ZHEJIANG("1010868748401298555", "330000", new MultiLangEnumBridge("浙江省", "TaxOfficeAreaMapEnum_3", "taxc-tsate-business")),
    GUANGDONG("44000000000", "440000", new MultiLangEnumBridge("广东省", "TaxOfficeAreaMapEnum_4", "taxc-tsate-business"));

    /**
     * 最上级税务机关 bastax_taxorgan 的主键
     */
    private final String taxofficeId;
    /**
     * 地区编码，即 tsate_areainfo_setting 的编号
     */
    private final String areaCode;
    /**
     * Resolved on each call through loadKDString, so getName follows the current language.
     */
    private final MultiLangEnumBridge name;

    TaxOfficeAreaMapEnum(String taxofficeId, String areaCode, MultiLangEnumBridge name) {
        this.taxofficeId = taxofficeId;
        this.areaCode = areaCode;
        this.name = name;
    }

    public String getTaxofficeId() {
        return taxofficeId;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * 按最上级税务机关主键查找，找不到返回 null
     */
    public static TaxOfficeAreaMapEnum valueOfTaxofficeId(String taxofficeId) {
        for (TaxOfficeAreaMapEnum item : values()) {
            // Exact string match: a null argument finds nothing and returns null, and so does a
            // key with extra spaces or a different number format.
            if (item.taxofficeId.equals(taxofficeId)) {
                return item;
            }
        }
        return null;
    }
}
