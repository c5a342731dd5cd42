// Stand-in for the host platform's permission service: the current user holds every org unless a
// run or test narrows them to a list.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static List<Long> narrowed;

    /** Narrows the user's permission to these orgs; null gives back all orgs. */
    public static void narrow(List<Long> orgIds) {
        narrowed = orgIds == null ? null : new ArrayList<>(orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return narrowed == null ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, new ArrayList<>(narrowed));
    }

    /** Whether the user holds the permission on the entity in some org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return narrowed == null || !narrowed.isEmpty();
    }

    /** 1 when the user holds the permission on the org, 0 otherwise. */
    public static int checkPermission(long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return narrowed == null || narrowed.contains(orgId) ? 1 : 0;
    }
}
