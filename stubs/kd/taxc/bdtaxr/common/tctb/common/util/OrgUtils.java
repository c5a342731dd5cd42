// Replacement for the sibling tax application's org utilities: the org options of a list's org
// filter and the taxpayer filter of an org F7, read from the store and the host's permissions.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    private static final String ORG_ID = "id";
    private static final String ORG_NAME = "name";

    /**
     * 列表组织过滤的可选组织：用户在任一实体上有权限的已启用组织，按编码排序
     *
     * @param view          当前界面，取其应用
     * @param entityNumbers 校验权限的实体
     * @param permItemId    权限项，为空时取“查看”
     * @param orgFilter     附加的组织过滤，可为空
     * @return 每个组织一项：id、name
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] entityNumbers,
            String permItemId, QFilter orgFilter) {
        String permItem = permItemId == null ? PermItemEnum.VIEW.getId() : permItemId;
        String appId = view == null ? null : view.getFormShowParameter().getServiceAppId();
        boolean allOrgs = false;
        Set<Long> permOrgIds = new LinkedHashSet<>(16);
        for (String entityNumber : entityNumbers) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgsByUserId(appId, entityNumber, permItem,
                    RequestContext.get().getCurrUserId());
            if (result.hasAllOrgPerm()) {
                allOrgs = true;
                break;
            }
            permOrgIds.addAll(result.getHasPermOrgs());
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        if (!allOrgs) {
            filters.add(new QFilter("id", "in", permOrgIds));
        }
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name", filters.toArray(new QFilter[0]), "number");
        List<Map<String, String>> orgList = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            Map<String, String> item = new HashMap<>(2);
            item.put(ORG_ID, org.getString("id"));
            item.put(ORG_NAME, org.getString("name"));
            orgList.add(item);
        }
        return orgList;
    }

    /**
     * 组织下拉选项：标题为组织名称，值为组织 id
     */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
        List<ComboItem> comboItems = new ArrayList<>(orgList == null ? 0 : orgList.size());
        if (orgList == null) {
            return comboItems;
        }
        for (Map<String, String> org : orgList) {
            comboItems.add(new ComboItem(new LocaleString(org.get(ORG_NAME)), org.get(ORG_ID)));
        }
        return comboItems;
    }

    /**
     * 组织 F7 只列出已启用、已审核的纳税人组织
     */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "id",
                new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE), new QFilter("status", "=", "1")});
        List<Long> taxOrgIds = new ArrayList<>(taxOrgs.size());
        for (DynamicObject taxOrg : taxOrgs) {
            taxOrgIds.add(taxOrg.getLong("id"));
        }
        args.getCustomQFilters().add(new QFilter("id", "in", taxOrgIds).and(new QFilter("enable", "=", "1")));
    }
}
