/*
 * Delegates the permitted-organization query to the bdtaxr TreeUtils method of the same name and
 * signature. It passes both arguments through unchanged and adds no filtering of its own.
 */
package kd.taxc.tsate.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 组织树工具
 */
public class TreeUtils {

    /**
     * 权限范围内的已启用组织（id、number、name）
     *
     * @param hasPermOrgs  有权限的组织，全部组织权限时不按组织过滤
     * @param onlyTaxpayer 是否只取已启用的纳税人组织
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgs, boolean onlyTaxpayer) {
        return kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.queryOrgListHasPermission(hasPermOrgs, onlyTaxpayer);
    }
}
