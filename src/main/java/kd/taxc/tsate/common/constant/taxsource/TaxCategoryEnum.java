package kd.taxc.tsate.common.constant.taxsource;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 税种（税费种）：id 为税种资料 bd_taxcategory 的主键，number 为其编号
 */
public enum TaxCategoryEnum {

    ZZS(3001L, "zzs", new MultiLangEnumBridge("增值税", "TaxCategoryEnum_0", "taxc-tsate-common")),
    XFS(3002L, "xfs", new MultiLangEnumBridge("消费税", "TaxCategoryEnum_1", "taxc-tsate-common")),
    QYSDS(3003L, "qysds", new MultiLangEnumBridge("企业所得税", "TaxCategoryEnum_2", "taxc-tsate-common")),
    GRSDS(3004L, "grsds", new MultiLangEnumBridge("个人所得税", "TaxCategoryEnum_3", "taxc-tsate-common")),
    ZYS(3005L, "zys", new MultiLangEnumBridge("资源税", "TaxCategoryEnum_4", "taxc-tsate-common")),
    CSWHJSS(3006L, "cswhjss", new MultiLangEnumBridge("城市维护建设税", "TaxCategoryEnum_5", "taxc-tsate-common")),
    FCS(3007L, "fcs", new MultiLangEnumBridge("房产税", "TaxCategoryEnum_6", "taxc-tsate-common")),
    YHS(3008L, "yhs", new MultiLangEnumBridge("印花税", "TaxCategoryEnum_7", "taxc-tsate-common")),
    CZTDSYS(3009L, "cztdsys", new MultiLangEnumBridge("城镇土地使用税", "TaxCategoryEnum_8", "taxc-tsate-common")),
    TDZZS(3010L, "tdzzs", new MultiLangEnumBridge("土地增值税", "TaxCategoryEnum_9", "taxc-tsate-common")),
    CCS(3011L, "ccs", new MultiLangEnumBridge("车船税", "TaxCategoryEnum_10", "taxc-tsate-common")),
    CLGZS(3012L, "clgzs", new MultiLangEnumBridge("车辆购置税", "TaxCategoryEnum_11", "taxc-tsate-common")),
    YYS(3013L, "yys", new MultiLangEnumBridge("烟叶税", "TaxCategoryEnum_12", "taxc-tsate-common")),
    GDZYS(3014L, "gdzys", new MultiLangEnumBridge("耕地占用税", "TaxCategoryEnum_13", "taxc-tsate-common")),
    QS(3015L, "qs", new MultiLangEnumBridge("契税", "TaxCategoryEnum_14", "taxc-tsate-common")),
    HJBHS(3016L, "hjbhs", new MultiLangEnumBridge("环境保护税", "TaxCategoryEnum_15", "taxc-tsate-common"));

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

    public String getName() {
        return name.loadKDString();
    }

    /**
     * 按税种编号查找，找不到（含 null）返回 null
     */
    public static TaxCategoryEnum getByNumber(String number) {
        for (TaxCategoryEnum category : values()) {
            if (category.number.equals(number)) {
                return category;
            }
        }
        return null;
    }
}
