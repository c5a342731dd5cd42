// Replacement for the sibling tax application's base of the declaration list plug-ins of the tax
// bureau channels: it keeps the filter panel's custom filter in the page cache ("customfilter"),
// tells the orgs in the filter, and keeps the declare channel of a single filtered org in the page
// cache ("current_channel").
package kd.taxc.bdtaxr.formplugin.declare.tsate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class TsateBaseDeclarePlugin extends AbstractListPlugin {

    protected static final String CUSTOM_FILTER = "customfilter";

    protected static final String CURRENT_CHANNEL = "current_channel";

    private static final String ORG_FIELD_PREFIX = "org.";

    private static final String VIEW_PERMISSION = "47150e89000000ac";

    private static final long MAINLAND = 1L;

    @Override
    public void afterBindData(EventObject e) {
        cacheCurrentChannel();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get(CUSTOM_FILTER);
        getPageCache().put(CUSTOM_FILTER, SerializationUtils.toJsonString(customFilter == null ? new ArrayList<>() : customFilter));
        cacheCurrentChannel();
    }

    /**
     * The orgs the list is filtered on: those of the last search, else those of the filter panel,
     * else every org the user may see the list for.
     */
    protected List<Long> getOrgFromFilter() {
        List<Long> orgIds = new ArrayList<>();
        String customFilter = getPageCache().get(CUSTOM_FILTER);
        if (customFilter != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, List<Object>>> filters = SerializationUtils.fromJsonString(customFilter, List.class);
            for (Map<String, List<Object>> filter : filters) {
                List<Object> fieldNames = filter.get("FieldName");
                if (fieldNames != null && !fieldNames.isEmpty() && String.valueOf(fieldNames.get(0)).startsWith(ORG_FIELD_PREFIX)) {
                    addIds(orgIds, filter.get("Value"));
                    break;
                }
            }
        }
        if (orgIds.isEmpty()) {
            ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
            addIds(orgIds, controlFilters == null ? null : controlFilters.getFilter(ORG_FIELD_PREFIX + "id"));
        }
        if (orgIds.isEmpty()) {
            HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "tsate",
                    getView().getFormShowParameter().getFormId(), VIEW_PERMISSION);
            if (perm.hasAllOrgPerm()) {
                for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
                    orgIds.add(org.getLong("id"));
                }
            } else {
                orgIds.addAll(perm.getHasPermOrgs());
            }
        }
        return orgIds;
    }

    private static void addIds(List<Long> orgIds, List<Object> values) {
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                orgIds.add(Long.valueOf(String.valueOf(value).trim()));
            }
        }
    }

    /**
     * With one org in the filter, its declare channel number (the enabled channel configuration
     * that serves the org's top tax office); otherwise none.
     */
    private void cacheCurrentChannel() {
        List<Long> orgIds = getOrgFromFilter();
        String channel = orgIds.size() == 1 ? channelOf(orgIds.get(0)) : null;
        if (channel == null) {
            getPageCache().remove(CURRENT_CHANNEL);
        } else {
            getPageCache().put(CURRENT_CHANNEL, channel);
        }
    }

    private static String channelOf(Long orgId) {
        Long taxOrganId = taxOrganOf(orgId);
        if (taxOrganId == null) {
            return null;
        }
        Long topId = taxOrganId;
        for (int depth = 0; depth < 32; depth++) {
            DynamicObject organ = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent", new QFilter[]{new QFilter("id", "=", topId)});
            long parent = organ == null ? 0L : organ.getLong("parent");
            if (parent == 0L) {
                break;
            }
            topId = parent;
        }
        DynamicObject config = QueryServiceHelper.queryOne("tsate_declare_channel", "id,declarechannel.number",
                new QFilter[]{new QFilter("enable", "=", "1").and("taxorgancopy.fbasedataid", "=", topId)});
        return config == null ? null : config.getString("declarechannel.number");
    }

    private static Long taxOrganOf(Long orgId) {
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(orgId, "bastax_taxorg");
        if (taxOrg == null) {
            return null;
        }
        DynamicObjectCollection entries = taxOrg.getDynamicObjectCollection("taxorgentry");
        for (DynamicObject entry : entries) {
            if (entry.getLong("taxationsys") == MAINLAND || entries.size() == 1) {
                Object organ = entry.get("entry_taxorgan");
                long id = organ instanceof DynamicObject ? ((DynamicObject) organ).getLong("id") : entry.getLong("entry_taxorgan");
                return id == 0L ? null : id;
            }
        }
        return null;
    }
}
