// Replacement for the sibling tax application's tax org data service: reads the tax orgs
// (bastax_taxorg, whose id equals the org id) from the store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String FIELDS = "id,org,taxpayer,unifiedsocialcode,istaxpayer,status,taxorgentry";

    /**
     * 全部已启用税务组织的 id
     */
    public static TaxResult<List<Long>> queryAllTaxcOrgId() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject taxOrg : QueryServiceHelper.query(BASTAX_TAXORG, "id", new QFilter[]{new QFilter("status", "=", "1")})) {
            ids.add(taxOrg.getLong("id"));
        }
        return TaxResult.success(ids);
    }

    /**
     * 按组织编码查询税务组织
     */
    public static TaxResult<DynamicObject[]> queryTaxcOrgByNumber(List<String> orgNumbers) {
        return TaxResult.success(BusinessDataServiceHelper.load(BASTAX_TAXORG, FIELDS,
                new QFilter[]{new QFilter("org.number", "in", orgNumbers)}));
    }

    /**
     * 组织的税务组织，没有时失败
     */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(long orgId) {
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(orgId, BASTAX_TAXORG);
        if (taxOrg == null) {
            return TaxResult.fail(String.format(ResManager.loadKDString("组织%s没有税务组织信息。", "TaxcOrgDataServiceHelper_0",
                    "taxc-bdtaxr-common"), orgId));
        }
        return TaxResult.success(taxOrg);
    }

    /**
     * 组织中是纳税人的那些的税务组织
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, FIELDS,
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("istaxpayer", "=", Boolean.TRUE)});
        return TaxResult.success(new ArrayList<>(Arrays.asList(taxOrgs)));
    }

    /**
     * 组织是纳税人时的税务组织，不是纳税人或没有税务组织时数据为 null
     */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgIdIsTaxpayer(Long orgId) {
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(BASTAX_TAXORG, FIELDS,
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("istaxpayer", "=", Boolean.TRUE)});
        return TaxResult.success(taxOrg);
    }
}
