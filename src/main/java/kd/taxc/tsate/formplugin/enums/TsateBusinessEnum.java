/*
 * Names the two tax business kinds, personal and corporate, each with a code and a localized name.
 * TaxBureauTypeEnum uses them to decide which login methods apply.
 */
package kd.taxc.tsate.formplugin.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 国地税业务
 *
 */
public enum TsateBusinessEnum {

    /**
     * 个人税
     */
    PERSONAL_TAX("01", new MultiLangEnumBridge("个人税", "TsateBusinessEnum_0", "taxc-tsate-formplugin")),
    /**
     * 企业税
     */
    CORPORATE_TAX("02", new MultiLangEnumBridge("企业税", "TsateBusinessEnum_1", "taxc-tsate-formplugin")),
    ;

    private String code;
    private MultiLangEnumBridge name;

    TsateBusinessEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
