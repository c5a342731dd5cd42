// Replacement for the sibling tax application's tax main card constants: the card fields a query
// of tctb_tax_main selects.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {

    /**
     * 税务主体卡片的字段，含税种分录与其他税费分录
     */
    public static final String TAXC_MAIN_CARD_FILED_QTSF = "id,number,orgid,taxoffice,istaxpayer,status,accountingstandards,newrule,"
            + "categoryentryentity,qtsfentity";
}
