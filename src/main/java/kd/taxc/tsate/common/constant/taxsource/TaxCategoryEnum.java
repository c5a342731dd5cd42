/*
 * Tax categories, each with a Long id and a String number that carry the same digits (for example
 * 10110L and "10110" for FCS), plus a localized name. getByNumber is the lookup that
 * SupplierTaxsourceEnum uses to turn its stored numbers into constants.
 */
package kd.taxc.tsate.common.constant.taxsource;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 税种（税费种）：id 为税种资料 bd_taxcategory 的主键，number 为其编号
 */
public enum TaxCategoryEnum {

    /**
     * Ids for the taxes run from 10101 to 10121 with gaps, and the fees use 30203, 30216 and
     * 30217; in every constant the number is the id written as text.
     */
    ZZS(10101L, "10101", new MultiLangEnumBridge("增值税", "TaxCategoryEnum_0", "taxc-tsate-common")),
    XFS(10102L, "10102", new MultiLangEnumBridge("消费税", "TaxCategoryEnum_1", "taxc-tsate-common")),
    QYSDS(10104L, "10104", new MultiLangEnumBridge("企业所得税", "TaxCategoryEnum_2", "taxc-tsate-common")),
    GRSDS(10106L, "10106", new MultiLangEnumBridge("个人所得税", "TaxCategoryEnum_3", "taxc-tsate-common")),
    ZYS(10107L, "10107", new MultiLangEnumBridge("资源税", "TaxCategoryEnum_4", "taxc-tsate-common")),
    CSWHJSS(10109L, "10109", new MultiLangEnumBridge("城市维护建设税", "TaxCategoryEnum_5", "taxc-tsate-common")),
    FCS(10110L, "10110", new MultiLangEnumBridge("房产税", "TaxCategoryEnum_6", "taxc-tsate-common")),
    YHS(10111L, "10111", new MultiLangEnumBridge("印花税", "TaxCategoryEnum_7", "taxc-tsate-common")),
    CZTDSYS(10112L, "10112", new MultiLangEnumBridge("城镇土地使用税", "TaxCategoryEnum_8", "taxc-tsate-common")),
    TDZZS(10113L, "10113", new MultiLangEnumBridge("土地增值税", "TaxCategoryEnum_9", "taxc-tsate-common")),
    CCS(10114L, "10114", new MultiLangEnumBridge("车船税", "TaxCategoryEnum_10", "taxc-tsate-common")),
    GDZYS(10118L, "10118", new MultiLangEnumBridge("耕地占用税", "TaxCategoryEnum_11", "taxc-tsate-common")),
    QS(10119L, "10119", new MultiLangEnumBridge("契税", "TaxCategoryEnum_12", "taxc-tsate-common")),
    YYS(10120L, "10120", new MultiLangEnumBridge("烟叶税", "TaxCategoryEnum_13", "taxc-tsate-common")),
    HJBHS(10121L, "10121", new MultiLangEnumBridge("环境保护税", "TaxCategoryEnum_14", "taxc-tsate-common")),
    JYFFJ(30203L, "30203", new MultiLangEnumBridge("教育费附加", "TaxCategoryEnum_15", "taxc-tsate-common")),
    DFJYFJ(30216L, "30216", new MultiLangEnumBridge("地方教育附加", "TaxCategoryEnum_16", "taxc-tsate-common")),
    WHSYJSF(30217L, "30217", new MultiLangEnumBridge("文化事业建设费", "TaxCategoryEnum_17", "taxc-tsate-common"));

    private final Long id;
    private final String number;
    private final MultiLangEnumBridge name;

    TaxCategoryEnum(Long id, String number, MultiLangEnumBridge name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * loadKDString runs on each call; the text is not held in the constant.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * 按税种编号查找，找不到（含 null）返回 null
     */
    public static TaxCategoryEnum getByNumber(String number) {
        // Exact string match on number: getByNumber("10111") gives YHS, while "010111", text with
        // spaces or null gives null. Calling equals on the constant's own number means a null
        // argument cannot throw.
        for (TaxCategoryEnum category : values()) {
            if (category.number.equals(number)) {
                return category;
            }
        }
        return null;
    }
}
