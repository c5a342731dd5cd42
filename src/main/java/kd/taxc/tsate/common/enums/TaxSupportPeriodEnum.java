/*
 * Records, for each declaration type, which tax period lengths a directly downloaded voucher may
 * cover, so a caller can check a request's period before asking a channel. Each constant pairs a
 * DeclareTypeEnum with a varargs array of TaxPeriodType. getSupportPeriodByTaxType scans the
 * constants in declaration order and returns the first match as a list. Types absent from this
 * table, such as CCXWS, which TemplateEnum does include, yield null rather than an empty list.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 各申报表类型支持的纳税期限（直连下载申报凭证时校验所属税期）
 */
public enum TaxSupportPeriodEnum {

    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR, TaxPeriodType.MONTH, TaxPeriodType.SEASON),
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR, TaxPeriodType.MONTH, TaxPeriodType.SEASON),
    ZZSYJSKB(DeclareTypeEnum.ZZSYJSKB, TaxPeriodType.MONTH, TaxPeriodType.SINGLE),
    QYSDSJB(DeclareTypeEnum.QYSDSJB, TaxPeriodType.MONTH, TaxPeriodType.SEASON),
    QYSDSNB(DeclareTypeEnum.QYSDSNB, TaxPeriodType.YEAR),
    FR0001(DeclareTypeEnum.FR0001, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR),
    FR0002(DeclareTypeEnum.FR0002, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR),
    FR0003(DeclareTypeEnum.FR0003, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR),
    FR0004(DeclareTypeEnum.FR0004, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR),
    YHS(DeclareTypeEnum.YHS, TaxPeriodType.SEASON, TaxPeriodType.YEAR, TaxPeriodType.SINGLE),
    FCSCZTDSYS(DeclareTypeEnum.FCSCZTDSYS, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR),
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR, TaxPeriodType.SINGLE),
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR, TaxPeriodType.SINGLE),
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ, TaxPeriodType.YEAR, TaxPeriodType.SINGLE),
    XFSJFJ(DeclareTypeEnum.XFSJFJ, TaxPeriodType.MONTH, TaxPeriodType.SEASON),
    WHSYJSF(DeclareTypeEnum.WHSYJSF, TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.SINGLE),
    ZDSYBS_YD(DeclareTypeEnum.ZDSYBS_YD, TaxPeriodType.MONTH),
    ZDSYBS_JD(DeclareTypeEnum.ZDSYBS_JD, TaxPeriodType.SEASON),
    TCVVT(DeclareTypeEnum.TCVVT, TaxPeriodType.YEAR),
    TCEPT(DeclareTypeEnum.TCEPT, TaxPeriodType.SEASON, TaxPeriodType.SINGLE),
    SZYS_A(DeclareTypeEnum.SZYS_A, TaxPeriodType.MONTH, TaxPeriodType.SEASON),
    IIT_ZHSD_SBB(DeclareTypeEnum.IIT_ZHSD_SBB, TaxPeriodType.MONTH),
    KJQYSDS(DeclareTypeEnum.KJQYSDS, TaxPeriodType.SINGLE),
    DKDJ(DeclareTypeEnum.DKDJ, TaxPeriodType.MONTH, TaxPeriodType.SINGLE);

    private final DeclareTypeEnum declareType;
    /**
     * One array is built per constant and shared by every caller of the lookup, because the lookup
     * wraps it instead of copying it.
     */
    private final TaxPeriodType[] periods;

    TaxSupportPeriodEnum(DeclareTypeEnum declareType, TaxPeriodType... periods) {
        this.declareType = declareType;
        this.periods = periods;
    }

    /**
     * 申报表类型编码支持的纳税期限，按月、季、半年、年、次的顺序；未配置的申报表类型返回 null
     *
     * @param declareType 申报表类型编码，如 zzsybnsr
     */
    public static List<TaxPeriodType> getSupportPeriodByTaxType(String declareType) {
        for (TaxSupportPeriodEnum support : values()) {
            // The argument is compared with equals against the DeclareTypeEnum code, so the match
            // is case-sensitive and the first constant with that code wins.
            if (support.declareType.getCode().equals(declareType)) {
                // Arrays.asList wraps the constant's own array without copying. The returned list
                // is therefore fixed-size: add or remove throws UnsupportedOperationException, and
                // the order is the order given in the constant.
                return Arrays.asList(support.periods);
            }
        }
        // Null, not an empty list, signals a declaration type that has no entry here.
        return null;
    }
}
