/*
 * Answers which organisations the current user, or a given user, may act on, and whether a
 * permission holds. The organisation lookups delegate to the shared tax PermissionUtils. The
 * view-based and app-based overloads fill in the app from the view and the user from the request
 * context, then call getAllPermOrgsByUserId.
 */
package kd.taxc.tsate.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具：当前用户有权限的组织、功能权限校验
 */
public class PermissionUtils {

    /**
     * 当前用户在界面对应实体上有“查看”权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils.getAllPermOrgs(view);
    }

    /**
     * 当前用户在指定实体、权限项上有权限的组织，应用取当前界面的应用
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityNum, String permItemId) {
        // The app id is taken from how the view was shown, not from the entity number.
        return getAllPermOrgsByUserId(view.getFormShowParameter().getServiceAppId(), entityNum, permItemId,
                RequestContext.get().getCurrUserId());
    }

    /**
     * 当前用户在指定应用、实体、权限项上有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNum, String permItemId) {
        return getAllPermOrgsByUserId(appId, entityNum, permItemId, RequestContext.get().getCurrUserId());
    }

    /**
     * 指定用户在指定应用、实体、权限项上有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNum, String permItemId, long userId) {
        return kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils.getAllPermOrgsByUserId(appId, entityNum, permItemId, userId);
    }

    /**
     * 当前用户是否在某个组织上有该权限
     */
    public static boolean checkPermission(long orgId, String appId, String entityNum, String permItemId) {
        // This org-level check returns an int, and only 1 counts as permitted; any other value is
        // treated as denied.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entityNum, permItemId) == 1;
    }

    /**
     * 当前用户是否在任一组织上有该权限
     */
    public static boolean checkPermission(String appId, String entityNum, String permItemId) {
        // This overload already returns a boolean and does not consider any particular
        // organisation.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId);
    }
}
