// Replacement for the sibling tax application's default-org check: keeps the wanted org when the
// user may use it, otherwise falls back to the first permitted org.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class OrgCheckUtil {

    /**
     * 界面的默认组织
     *
     * @param view      当前界面
     * @param orgId     希望使用的组织
     * @param permOrgs  用户有权限的组织（id）
     * @return orgId 在有权限的组织中时返回它，否则返回第一个有权限的组织，没有有权限的组织时返回 null
     */
    public static Long setDefaultOrg(IFormView view, long orgId, DynamicObjectCollection permOrgs) {
        if (permOrgs == null || permOrgs.isEmpty()) {
            return null;
        }
        for (DynamicObject org : permOrgs) {
            if (org.getLong("id") == orgId) {
                return orgId;
            }
        }
        return permOrgs.get(0).getLong("id");
    }
}
