// Replacement for the sibling tax application's tax main data service: reads the tax main cards
// (tctb_tax_main) of taxpayer orgs from the store. A row's taxorg is the org's tax org, whose id
// equals the org id.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String FIELDS = "id,number,orgid,orgid as taxorg.id,taxoffice,istaxpayer,status";

    /**
     * 组织中是纳税人的税务主体
     *
     * @return 每个税务主体一行：id、number、orgid、taxorg.id、taxoffice、istaxpayer、status
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds) {
        return query(new QFilter[]{new QFilter("orgid", "in", orgIds), new QFilter("istaxpayer", "=", Boolean.TRUE)});
    }

    /**
     * 组织中在该税制下是纳税人的税务主体
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationSys) {
        return query(new QFilter[]{new QFilter("orgid", "in", orgIds), new QFilter("istaxpayer", "=", Boolean.TRUE),
                new QFilter("taxorgentry.taxationsys", "=", taxationSys)});
    }

    /**
     * 全部是纳税人的税务主体的组织 id
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayer() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject taxMain : QueryServiceHelper.query(TCTB_TAX_MAIN, "id,orgid",
                new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE)})) {
            orgIds.add(taxMain.getLong("orgid"));
        }
        return TaxResult.success(orgIds);
    }

    private static TaxResult<List<DynamicObject>> query(QFilter[] filters) {
        return TaxResult.success(new ArrayList<>(QueryServiceHelper.query(TCTB_TAX_MAIN, FIELDS, filters)));
    }
}
