// Replacement for the sibling tax application's permission data service: the ids of the orgs a
// user holds a permission on, every enabled org when the host grants all orgs.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    /**
     * 用户在实体权限项上有权限的组织 id；有全部组织权限时为全部已启用组织
     */
    public static TaxResult<List<Long>> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        if (!result.hasAllOrgPerm()) {
            return TaxResult.success(new ArrayList<>(result.getHasPermOrgs()));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")}, "number")) {
            orgIds.add(org.getLong("id"));
        }
        return TaxResult.success(orgIds);
    }
}
