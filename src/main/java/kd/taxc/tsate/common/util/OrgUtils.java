/*
 * Thin delegates to the shared tax OrgUtils that build organisation filter choices for list pages.
 * One method queries the organisations the user may see, and the other turns them into combo
 * items.
 */
package kd.taxc.tsate.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

/**
 * 组织工具：列表组织过滤的可选组织
 */
public class OrgUtils {

    /**
     * 用户在任一实体上有权限的已启用组织
     *
     * @param view          当前界面，取其应用
     * @param entityNumbers 校验权限的实体
     * @param permItemId    权限项，为空时取“查看”
     * @param orgFilter     附加的组织过滤，可为空
     * @return 每个组织一项：id、name
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] entityNumbers,
            String permItemId, QFilter orgFilter) {
        // All arguments are passed through unchanged; the delegate handles empty permissions and
        // the extra filter.
        return kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils.queryOrgListForInitOrgComboItems(view, entityNumbers, permItemId, orgFilter);
    }

    /**
     * 组织下拉选项：标题为组织名称，值为组织 id
     */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
        return kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils.getComboItems(orgList);
    }
}
