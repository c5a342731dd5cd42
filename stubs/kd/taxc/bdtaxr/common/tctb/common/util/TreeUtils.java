// Replacement for the sibling tax application's org tree utilities: the enabled orgs a permission
// result covers, read from the store.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    /**
     * 权限范围内的已启用组织（id、number、name）
     *
     * @param hasPermOrgs  有权限的组织，全部组织权限时不按组织过滤
     * @param onlyTaxpayer 是否只取已启用的纳税人组织
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgs, boolean onlyTaxpayer) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", hasPermOrgs.getHasPermOrgs()));
        }
        if (onlyTaxpayer) {
            DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "id",
                    new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE), new QFilter("status", "=", "1")});
            List<Long> taxOrgIds = new ArrayList<>(taxOrgs.size());
            for (DynamicObject taxOrg : taxOrgs) {
                taxOrgIds.add(taxOrg.getLong("id"));
            }
            filters.add(new QFilter("id", "in", taxOrgIds));
        }
        return QueryServiceHelper.query("bos_org", "id,number,name", filters.toArray(new QFilter[0]), "number");
    }
}
