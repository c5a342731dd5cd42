/*
 * Maps each declaration type code to the page used to view that declaration, deriving the page id
 * from the code. The lookup by code is a linear scan that returns the first match or null.
 */
package kd.taxc.tsate.common.enums;

import java.util.Locale;

/**
 * 申报表模板：申报表类型编码与查看该类申报表的界面
 */
public enum TemplateEnum {

    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR),
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR),
    ZZSYJSKB(DeclareTypeEnum.ZZSYJSKB),
    QYSDSJB(DeclareTypeEnum.QYSDSJB),
    QYSDSNB(DeclareTypeEnum.QYSDSNB),
    FR0001(DeclareTypeEnum.FR0001),
    FR0002(DeclareTypeEnum.FR0002),
    FR0003(DeclareTypeEnum.FR0003),
    FR0004(DeclareTypeEnum.FR0004),
    YHS(DeclareTypeEnum.YHS),
    FCSCZTDSYS(DeclareTypeEnum.FCSCZTDSYS),
    CCXWS(DeclareTypeEnum.CCXWS),
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB),
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB),
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ),
    XFSJFJ(DeclareTypeEnum.XFSJFJ),
    WHSYJSF(DeclareTypeEnum.WHSYJSF),
    ZDSYBS_YD(DeclareTypeEnum.ZDSYBS_YD),
    ZDSYBS_JD(DeclareTypeEnum.ZDSYBS_JD),
    TCVVT(DeclareTypeEnum.TCVVT),
    TCEPT(DeclareTypeEnum.TCEPT),
    SZYS_A(DeclareTypeEnum.SZYS_A),
    IIT_ZHSD_SBB(DeclareTypeEnum.IIT_ZHSD_SBB),
    KJQYSDS(DeclareTypeEnum.KJQYSDS),
    DKDJ(DeclareTypeEnum.DKDJ);

    private final String declareType;
    private final String declareShowPage;

    TemplateEnum(DeclareTypeEnum type) {
        // Stores the code string rather than the DeclareTypeEnum, so lookups compare plain
        // strings. Locale.ROOT on the next line keeps the lowercasing independent of the server
        // locale; for example, a code ZZSYBNSR would give tpo_sbb_zzsybnsr.
        this.declareType = type.getCode();
        // 每类申报表有自己的查看界面，界面标识为 tpo_sbb_ 加小写的申报表类型编码
        this.declareShowPage = "tpo_sbb_" + type.getCode().toLowerCase(Locale.ROOT);
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }

    /**
     * 按申报表类型编码查找，找不到返回 null
     */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum template : values()) {
            // The match is exact and case-sensitive on the stored code, so callers must pass the
            // code as DeclareTypeEnum holds it, not the lowercased page suffix.
            if (template.declareType.equals(declareType)) {
                return template;
            }
        }
        return null;
    }
}
