// Replacement for the sibling tax application's declaration templates: the template and the
// number of its declaration template type (bdtaxr_templatetype).
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {

    ZZSYBNSR("zzsybnsr"),
    ZZSXGMNSR("zzsxgmnsr"),
    FR0001("FR0001"),
    FR0002("FR0002"),
    FR0003("FR0003"),
    ZDSYBS_YD("zdsybs_yd"),
    ZDSYBS_JD("zdsybs_jd"),
    TOTF_CJRJYBZJ("totf_cjrjybzj");

    private final String declareType;

    TemplateEnum(String declareType) {
        this.declareType = declareType;
    }

    public String getDeclareType() {
        return declareType;
    }
}
