/*
 * Catalogue of return types, each with an id and a code that are the same string, plus a localized
 * name. The order of the constants is the order in which TemplateTypeConstant.getNsrtypemap lists
 * them. Both lookups scan values() and return null when nothing matches.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 申报表类型：id 为申报表类型资料 bdtaxr_templatetype 的主键，与 code（其编号）相同
 */
public enum DeclareTypeEnum {

    /**
     * Most codes are lower case, but the financial-statement entries FR0001 to FR0004 are upper
     * case; since matching is exact, "fr0001" finds nothing.
     */
    ZZSYBNSR("zzsybnsr", "zzsybnsr", new MultiLangEnumBridge("增值税及附加税费申报（一般纳税人适用）", "DeclareTypeEnum_0", "taxc-tsate-common")),
    ZZSXGMNSR("zzsxgmnsr", "zzsxgmnsr", new MultiLangEnumBridge("增值税及附加税费申报（小规模纳税人适用）", "DeclareTypeEnum_1", "taxc-tsate-common")),
    ZZSYJSKB("zzsyjskb", "zzsyjskb", new MultiLangEnumBridge("增值税预缴税款表", "DeclareTypeEnum_2", "taxc-tsate-common")),
    QYSDSJB("qysdsjb", "qysdsjb", new MultiLangEnumBridge("企业所得税月（季）度预缴申报", "DeclareTypeEnum_3", "taxc-tsate-common")),
    QYSDSNB("qysdsnb", "qysdsnb", new MultiLangEnumBridge("企业所得税年度申报", "DeclareTypeEnum_4", "taxc-tsate-common")),
    FR0001("FR0001", "FR0001", new MultiLangEnumBridge("财务报表（企业会计准则一般企业）", "DeclareTypeEnum_5", "taxc-tsate-common")),
    FR0002("FR0002", "FR0002", new MultiLangEnumBridge("财务报表（小企业会计准则）", "DeclareTypeEnum_6", "taxc-tsate-common")),
    FR0003("FR0003", "FR0003", new MultiLangEnumBridge("财务报表（企业会计制度）", "DeclareTypeEnum_7", "taxc-tsate-common")),
    FR0004("FR0004", "FR0004", new MultiLangEnumBridge("财务报表（事业单位会计准则）", "DeclareTypeEnum_8", "taxc-tsate-common")),
    YHS("yhs", "yhs", new MultiLangEnumBridge("印花税申报", "DeclareTypeEnum_9", "taxc-tsate-common")),
    FCSCZTDSYS("fcscztdsys", "fcscztdsys", new MultiLangEnumBridge("房产税城镇土地使用税申报", "DeclareTypeEnum_10", "taxc-tsate-common")),
    CCXWS("ccxws", "ccxws", new MultiLangEnumBridge("财产和行为税合并申报", "DeclareTypeEnum_11", "taxc-tsate-common")),
    QTSF_TYSBB("qtsf_tysbb", "qtsf_tysbb", new MultiLangEnumBridge("通用申报表（税及附征税费）", "DeclareTypeEnum_12", "taxc-tsate-common")),
    QTSF_FSSTYSBB("qtsf_fsstysbb", "qtsf_fsstysbb", new MultiLangEnumBridge("通用申报表（非税收入）", "DeclareTypeEnum_13", "taxc-tsate-common")),
    TOTF_CJRJYBZJ("totf_cjrjybzj", "totf_cjrjybzj", new MultiLangEnumBridge("残疾人就业保障金申报", "DeclareTypeEnum_14", "taxc-tsate-common")),
    XFSJFJ("xfsjfj", "xfsjfj", new MultiLangEnumBridge("消费税及附加税费申报", "DeclareTypeEnum_15", "taxc-tsate-common")),
    WHSYJSF("whsyjsf", "whsyjsf", new MultiLangEnumBridge("文化事业建设费申报", "DeclareTypeEnum_16", "taxc-tsate-common")),
    ZDSYBS_YD("zdsybs_yd", "zdsybs_yd", new MultiLangEnumBridge("重点税源报送（月度）", "DeclareTypeEnum_17", "taxc-tsate-common")),
    ZDSYBS_JD("zdsybs_jd", "zdsybs_jd", new MultiLangEnumBridge("重点税源报送（季度）", "DeclareTypeEnum_18", "taxc-tsate-common")),
    TCVVT("tcvvt", "tcvvt", new MultiLangEnumBridge("车船税申报", "DeclareTypeEnum_19", "taxc-tsate-common")),
    TCEPT("tcept", "tcept", new MultiLangEnumBridge("环境保护税申报", "DeclareTypeEnum_20", "taxc-tsate-common")),
    SZYS_A("szys_a", "szys_a", new MultiLangEnumBridge("水资源税申报（A类）", "DeclareTypeEnum_21", "taxc-tsate-common")),
    IIT_ZHSD_SBB("iit_zhsd_sbb", "iit_zhsd_sbb", new MultiLangEnumBridge("个人所得税综合所得申报", "DeclareTypeEnum_22", "taxc-tsate-common")),
    KJQYSDS("kjqysds", "kjqysds", new MultiLangEnumBridge("扣缴企业所得税申报", "DeclareTypeEnum_23", "taxc-tsate-common")),
    DKDJ("dkdj", "dkdj", new MultiLangEnumBridge("代扣代缴申报", "DeclareTypeEnum_24", "taxc-tsate-common"));

    /**
     * Held as a String, unlike the Long ids in TaxCategoryEnum and ExecuteTypeEnums.
     */
    private final String id;
    private final String code;
    private final MultiLangEnumBridge name;

    DeclareTypeEnum(String id, String code, MultiLangEnumBridge name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Case-sensitive equals on the code: valueOfCode("qysdsnb") gives QYSDSNB; null or an unknown
     * code returns null.
     */
    public static DeclareTypeEnum valueOfCode(String code) {
        for (DeclareTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Because id equals code in every constant, valueOfId and valueOfCode return the same constant
     * for the same string; for example, "yhs" gives YHS from both.
     */
    public static DeclareTypeEnum valueOfId(String id) {
        for (DeclareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
