// Replacement for the sibling tax application's permission utilities: the orgs a user holds a
// permission on (from the host's permission service) and the permission of downloaded temp files.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {

    /**
     * 临时文件地址 -> 下载它所需的权限（应用/实体/权限项）
     */
    private static final Map<String, String> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    /**
     * 当前用户在界面对应实体上有“查看”权限的组织；列表界面取其单据实体
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String entityNum = parameter.getFormId();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            entityNum = ((ListShowParameter) parameter).getBillFormId();
        }
        return getAllPermOrgsByUserId(parameter.getServiceAppId(), entityNum, PermItemEnum.VIEW.getId(),
                RequestContext.get().getCurrUserId());
    }

    /**
     * 用户在实体的权限项上有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNum, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /**
     * 登记临时文件下载所需的权限，下载时据此校验
     */
    public static void putTempFilePermissionCache(String url, String appId, String entityNum, String permItemId) {
        if (url == null) {
            return;
        }
        TEMP_FILE_PERMISSIONS.put(url, appId + "/" + entityNum + "/" + permItemId);
    }
}
