/*
 * Lists which tax period types apply when fetching historical data for each declaration type code.
 * valueOfCode finds the entry for a code. getTaxPeriodTypeCodesByTaxCode then turns that entry's
 * period types into their string codes, keeping the order of the constructor array.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * @ClassName: HistoryDownloadPeriodType
 * @Description: 历史数据获取申报类型与期间类型对应
 **/
public enum HistoryDownloadPeriodType {

    /**
     * Codes are matched case-sensitively, so lower-case codes such as zzsybnsr and upper-case ones
     * such as FR0002 must be passed exactly as written. The last three entries take their code
     * from DeclareTypeEnum.
     */
    ZZSYBNSR("zzsybnsr", new TaxPeriodType[]{TaxPeriodType.MONTH,TaxPeriodType.SEASON}),
    ZDSYBS_YD("zdsybs_yd",new TaxPeriodType[]{TaxPeriodType.MONTH}),
    ZDSYBS_JD("zdsybs_jd",new TaxPeriodType[]{TaxPeriodType.MONTH}),
    /**
     * Array order carries into the result list, so QYSDSJB lists SEASON before MONTH, unlike
     * ZZSYBNSR.
     */
    QYSDSJB("qysdsjb",new TaxPeriodType[]{TaxPeriodType.SEASON, TaxPeriodType.MONTH}),
    FR0002("FR0002", new TaxPeriodType[]{TaxPeriodType.MONTH,TaxPeriodType.SEASON}),
    FR0003("FR0003", new TaxPeriodType[]{TaxPeriodType.MONTH,TaxPeriodType.SEASON}),
    ZZSXGMNSR("zzsxgmnsr", new TaxPeriodType[]{TaxPeriodType.MONTH,TaxPeriodType.SEASON}),
    YHS(DeclareTypeEnum.YHS.getCode(),new TaxPeriodType[]{TaxPeriodType.YEAR,TaxPeriodType.SEASON,TaxPeriodType.SINGLE}),
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ.getCode(), new TaxPeriodType[]{TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR}),
    FCSCZTDSYS(DeclareTypeEnum.FCSCZTDSYS.getCode(), new TaxPeriodType[]{TaxPeriodType.MONTH, TaxPeriodType.SEASON, TaxPeriodType.HALFYEAR, TaxPeriodType.YEAR});

    private final String code;
    private final TaxPeriodType[] taxPeriodTypes;


    HistoryDownloadPeriodType(String code, TaxPeriodType[] taxPeriodTypes) {
        this.code = code;
        this.taxPeriodTypes = taxPeriodTypes;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the constant's own array, not a copy, so changing its elements changes this entry
     * for every later caller.
     */
    public TaxPeriodType[] getTaxPeriodTypes() {
        return taxPeriodTypes;
    }


    /**
     * Returns the first entry whose code equals the argument, or null when none does, including
     * for a null argument.
     */
    public static HistoryDownloadPeriodType valueOfCode(String code) {
        Optional<HistoryDownloadPeriodType> op = Arrays.stream(HistoryDownloadPeriodType.values()).filter(item -> item.getCode().equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }

    public static List<String> getTaxPeriodTypeCodesByTaxCode(String code){
        HistoryDownloadPeriodType type = valueOfCode(code);
        if(type==null){
            // An unknown code gives an empty list rather than null.
            return new ArrayList<>(0);
        }
        // Maps each period type to its getCode() value. For example, YHS gives the codes of YEAR,
        // SEASON and SINGLE, in that order.
        return Arrays.stream(type.getTaxPeriodTypes()).map(item->item.getCode()).collect(Collectors.toList());
    }
}
