/*
 * Backs the declaration checklist list page: it sets the filter defaults, limits the organisation
 * and task-type pickers, decides which columns and buttons show, and adds taxpayer and
 * tax-authority values to each loaded page of rows. The page cache is the shared state.
 * filterContainerInit fills it with the permitted taxpayer organisations that have a supported
 * channel, the organisation ids per channel mapping, task-type number-to-id entries, the allowed
 * task-type ids and the selected task id. filterContainerSearchClick later overwrites the selected
 * task id and its number. beforeCreateListColumns, declareCheckShow, the refresh operation and the
 * F7 pickers read these entries, so they depend on filterContainerInit having run first.
 */
package kd.taxc.tsate.formplugin.checklist;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tsate.business.CheckListCompareBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.business.checklist.CheckListDownloadedDataBusiness;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.CheckListHiddenEnums;
import kd.taxc.tsate.formplugin.enums.CheckListMappingEnums;
import kd.taxc.tsate.formplugin.enums.MethodSupportChannelEnums;

/**
 * 申报清册-列表插件
 *
 */
public class TsateDeclareChecklistPlugin extends AbstractListPlugin {
    /**
     * Form id used both to locate attachment files for a row and as the form in the permission
     * lookups.
     */
    private static final String FORM_ID = "tsate_checklist_group";
    private static final String BTN_DECLARECHECK = "declarecheck";
    /**
     * Page-cache key holding the number of the currently selected task type; it decides which
     * columns are removed and whether the declare-check button is visible.
     */
    private static final String HIDDEN_FLAG = "hidden";
    /**
     * Page-cache key holding a JSON array of organisation ids that have at least one supported
     * channel; filterContainerInit treats a non-empty value as proof that the channel caches were
     * already built.
     */
    private static final String ORG_CHANNEL_CACHE = "orgcCacheFlag";
    /**
     * Page-cache key holding a JSON array of task-type ids allowed in the task-type F7 picker.
     */
    private static final String TASK_TYPE_IDS = "typeIds";
    private static final String TASK_ID = "tasktype.id";
    /**
     * Separator used both inside cached "channel-orgId" strings and inside the support-type lists
     * of the mapping enum.
     */
    private static final String SPLIT_STRING = "-";
    /**
     * Task-type numbers queried in one call to fill the number-to-id page-cache entries.
     */
    private static final String TASK_TYPES = "SBSXXZ,YQXX,SBJGXX,JKJGXX,WDTX,WDDB,DJKXX";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("btn_resource", "btn_imort", "btn_export", BTN_DECLARECHECK);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("xqzs".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            List<Object> pkIds = new ArrayList<>();
            pkIds.add(primaryKeyValue);
            List<String> urls = FileUploadUtils.getFilePaths(FORM_ID, pkIds, "attachmentpanelap", false);
            if (CollectionUtils.isEmpty(urls)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("图片内容为空。", "TsateDeclareChecklistPlugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            this.getView().showPictureView(urls.toArray(new String[0]), 0);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 控制申报查验按钮显示隐藏
        this.declareCheckShow();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String sourceKey = (String) args.getVarMap().getOrDefault("source.operateKey", "none");
        if ("comparestatus".equals(sourceKey)) {
            // 比对
            Object[] entryPkValues = this.getSelectedRows().getEntryPrimaryKeyValues();
            // Entry primary keys are cast directly, so they must already be Long values.
            List<Long> entryIds = Arrays.stream(entryPkValues).map(v -> (Long) v).collect(Collectors.toList());
            if (entryIds.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要执行的数据。", "TsateDeclareChecklistPlugin_2",
                        "taxc-tsate-formplugin"));
                args.setCancel(true);
            }
            DynamicObjectCollection dyns = CheckListCompareBusiness.checkBeforCompare(entryIds);
            // Collecting into a set counts each organisation once, even when it has several
            // selected entries.
            Set<String> orgNames = dyns.stream().map(item -> item.getString("org.name")).collect(Collectors.toSet());
            if (orgNames.size() > 0) {
                args.setCancel(true);
                String title = ResManager.loadKDString("%d个税务组织的申报清册数据正在比对中，请勿重复操作。", "TsateDeclareChecklistPlugin_3",
                        "taxc-tsate-formplugin", new Object[0]);
                // The count fills the %d placeholder; with three distinct organisation names the
                // title reads "3个税务组织…".
                title = String.format(title, orgNames.size());
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(Boolean.TRUE);
                parameters.setCustomParam("operateName", "");
                parameters.setCustomParam("title", title);
                parameters.setCustomParam("errorMsg", orgNames);
                this.getView().showForm(parameters);
            }
        } else if ("refresh".equals(sourceKey)) {
            // 刷新时
            String selectTaskId = this.getPageCache().get("selectTaskId");
            // selectTaskId was written by filterContainerInit or filterContainerSearchClick; only
            // the SBQC and JKJGXX task types trigger a message, and any other type refreshes with
            // no message.
            ExecuteTypeEnums type = ExecuteTypeEnums.valuesOfId(Long.valueOf(selectTaskId));
            if (ExecuteTypeEnums.SBQC == type) {
                CheckListDownloadedDataBusiness.sendDownloadQxySbqcMsg();
            } else if (ExecuteTypeEnums.JKJGXX == type) {
                CheckListDownloadedDataBusiness.sendDownloadYzfMsg(this.getPageCache().get("selectTaskId"));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        String defaultName = ResManager.loadKDString("申报清册", "TsateDeclareChecklistPlugin_4", "taxc-tsate-formplugin");
        CommonFilterColumn taskTypeColumn = args.getFilterColumn("tasktype.name");
        List<Long> selectedOrgIds = new ArrayList<>();
        List<ComboItem> comboItems = taskTypeColumn.getComboItems();
        // The default task type is the combo item whose trimmed localized caption equals the
        // localized "申报清册" text.
        ComboItem defaultComboItem =
            comboItems.stream().filter(combo -> defaultName.equals(combo.getCaption().getLocaleValue().trim()))
                .findFirst().get();
        taskTypeColumn.setDefaultValues(new Object[] {defaultComboItem.getValue()});
        // On the first initialisation the org-channel cache is empty and the else branch builds
        // it. On later calls the selected organisations come from the current "org.id" filter
        // values (blank ones dropped), and the organisation-number default is cleared.
        if (controlFilters != null && !EmptyCheckUtils.isEmpty(this.getPageCache().get(ORG_CHANNEL_CACHE))) {
            List<Object> orgIds = controlFilters.getFilter("org.id");
            selectedOrgIds = orgIds.stream().filter(o -> StringUtils.isNotEmpty(o.toString())).map(o -> Long.valueOf(o.toString()))
                    .collect(Collectors.toList());
            args.getFilterColumn("org.number").setDefaultValue(null);
        } else {
            long orgId = RequestContext.get().getOrgId();
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate",
                    FORM_ID, "47150e89000000ac", RequestContext.get().getCurrUserId());
            List<Long> orgList = new ArrayList<>();
            // A user limited to some organisations gets only those. A user with access to every
            // organisation, or with no permission result, gets the full list from the organisation
            // service.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
            } else {
                // 查询组织列表
                DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
                if (!CollectionUtils.isEmpty(objs)) {
                    orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                }
            }
            if (!CollectionUtils.isEmpty(orgList)) {
                orgList = excludeByTaxPayer(orgList, true);
            }
            if (!CollectionUtils.isEmpty(orgList)) {
                Long defaultOrgId = null;
                // The default organisation is the current request organisation when it is in the
                // list, otherwise the first one. For example, with orgList [100, 200] and current
                // organisation 300, the default is 100.
                if (orgList.contains(orgId)) {
                    defaultOrgId = orgId;
                } else {
                    defaultOrgId = orgList.get(0);
                }
                selectedOrgIds.add(defaultOrgId);
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(defaultOrgId));
            }
            // The initial task number is seeded only when none is cached, so a number chosen by an
            // earlier search survives re-initialisation.
            if (EmptyCheckUtils.isEmpty(this.getPageCache().get(HIDDEN_FLAG))) {
                this.getPageCache().put(HIDDEN_FLAG, "SBSXXZ");
            }
            Map<Long, Map<String, Object>> orgInfos =
                TsateChannelBusiness.getDeclareConfigByOrgId(orgList, true, true, true);
            this.buildOrgAndChannelCache(orgInfos, this.getPageCache());
        }
        // With no selected organisation, getSupportTaskId falls back to every cached organisation.
        List<String> taskIds = this.getSupportTaskId(selectedOrgIds);
        // 业务类型加载
        taskTypeColumn.setComboItems(this.buildSupportComboItem(taskIds, comboItems, defaultComboItem));
        // The default id is added only after the combo items are built. The F7 id list therefore
        // always contains the default type, while the combo shows it only if it is among the
        // supported ids or no id is supported.
        taskIds.add(defaultComboItem.getValue());
        this.getPageCache().put(TASK_TYPE_IDS, JSON.toJSONString(taskIds));
        this.getPageCache().put("selectTaskId", defaultComboItem.getValue());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the standard provider so that each page fetched by start and limit is
        // post-processed before display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dyObjCollection = super.getData(start, limit);
                // 处理纳税人识别号、纳税人名称
                dealNsrxx(dyObjCollection);
                String taxOrgProName = "checklist.taxorg";
                String skssswjgmcProName = "checklist.skssswjgmc";
                for (DynamicObject dyObjDb : dyObjCollection) {
                    String swjgmcVal = dyObjDb.getString("swjgmc");
                    // When a row carries a tax-authority name, the taxorg reference is replaced by
                    // a new object of the same type whose only set value is that name. The
                    // displayed taxorg then shows swjgmc, and the original referenced object is
                    // not modified.
                    if (StringUtils.isNotEmpty(swjgmcVal) && dyObjDb.containsProperty(taxOrgProName)) {
                        // 以税务机关名称替换显示的税务机关
                        DynamicObject taxOrg = dyObjDb.getDynamicObject(taxOrgProName);
                        if (null != taxOrg) {
                            DynamicObject dynamicObject = new DynamicObject(taxOrg.getDynamicObjectType());
                            dynamicObject.set("name", swjgmcVal);
                            dyObjDb.set(taxOrgProName, dynamicObject);
                        }
                    }
                    // skssswjgmc is filled from swjgmc only when it is empty, so an existing value
                    // is kept.
                    if (StringUtils.isNotEmpty(swjgmcVal) && dyObjDb.containsProperty(skssswjgmcProName)
                        && StringUtils.isEmpty(dyObjDb.getString(skssswjgmcProName))) {
                        dyObjDb.set(skssswjgmcProName, swjgmcVal);
                    }
                }
                return dyObjCollection;
            }
        });
    }

    private List<ComboItem> buildSupportComboItem(List<String> taskIds, List<ComboItem> comboItems,
        ComboItem defaultComboItem) {
        // When no type is supported, the combo offers only the default item. Otherwise items keep
        // their original combo order, filtered by membership in taskIds.
        if (CollectionUtils.isEmpty(taskIds)) {
            return Collections.singletonList(defaultComboItem);
        }
        return comboItems.stream().filter(item -> taskIds.contains(item.getValue())).collect(Collectors.toList());
    }

    /**
     * 根据组织id获取支持的任务类型id
     */
    private List<String> getSupportTaskId(List<Long> orgList) {
        // Reads the cached ids written by buildOrgAndChannelCache; an empty caller list is
        // replaced by this full list.
        List<Long> allOrgIds = JSON.parseArray(this.getPageCache().get(ORG_CHANNEL_CACHE), Long.class);
        if (CollectionUtils.isEmpty(orgList)) {
            orgList = allOrgIds;
        }
        Set<String> types = new HashSet<>(8);
        for (CheckListMappingEnums mappingEnum : CheckListMappingEnums.values()) {
            // Each mapping's organisation list is parsed fresh from the cache, so
            // judgeIntersection's in-place retainAll never changes the cached value.
            List<Long> orgs = JSON.parseArray(this.getPageCache().get(mappingEnum.getCacheKey()), Long.class);
            // 判断交集
            if (!CollectionUtils.isEmpty(orgs) && judgeIntersection(orgs, orgList)) {
                // A mapping's support types are separated by "-"; for example, "SBSXXZ-YQXX"
                // contributes both numbers, and the set removes repeats across mappings.
                String[] supportTypes = mappingEnum.getSupportTypes().split(SPLIT_STRING);
                Collections.addAll(types, supportTypes);
            }
        }
        return buildDefaultTaskValues(types);
    }

    /**
     * 从缓存获取业务类型id，缓存缺失时先加载
     */
    private List<String> buildDefaultTaskValues(Set<String> types) {
        // Converts task-type numbers into ids through the page cache. A cache miss for any number
        // reloads every number in TASK_TYPES before the lookup is repeated.
        List<String> taskTypeIds = new ArrayList<>(8);
        for (String type : types) {
            if (this.getPageCache().get(type) == null) {
                this.buildTypeIdCache();
            }
            taskTypeIds.add(this.getPageCache().get(type));
        }
        return taskTypeIds;
    }

    private void buildTypeIdCache() {
        DynamicObjectCollection objects = TsateTaskTypeBusiness.getByTakeNumber(TASK_TYPES, ",");
        for (DynamicObject task : objects) {
            // Ids are stored as strings under the task-type number itself as the cache key.
            this.getPageCache().put(task.getString("number"), task.getString("id"));
        }
    }

    private boolean judgeIntersection(List<Long> list1, List<Long> list2) {
        boolean flag = false;
        // retainAll shrinks list1 to the common ids in place, so callers must pass a list they can
        // afford to lose.
        list1.retainAll(list2);
        if (list1.size() > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 加载缓存
     */
    private void buildOrgAndChannelCache(Map<Long, Map<String, Object>> orgInfos, IPageCache pageCache) {
        // Collects each organisation that has at least one channel from the SBJC support list,
        // once per organisation, plus one "channelNumber-orgId" string per supported channel. For
        // example, channel 100001 on organisation 100 gives "100001-100".
        List<Long> ids = new ArrayList<>();
        // 支持的渠道-组织信息
        /*
         * {00001-组织id,00002-组织id} {100001-100 , 100002-100}
         */
        Set<String> supplierAndOrgInfos = new HashSet<>(64);
        for (Map.Entry<Long, Map<String, Object>> entry : orgInfos.entrySet()) {
            Long orgid = entry.getKey();
            Map<String, Object> org = entry.getValue();
            if (EmptyCheckUtils.isEmpty(orgid) || CollectionUtils.isEmpty(org)) {
                continue;
            }
            // computeIfAbsent stores an empty list under "channelinfos" in the passed map when the
            // key is missing; such organisations are then skipped.
            List<Map<String, Object>> channelConfigs =
                (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", (key) -> new ArrayList<>(2));
            if (CollectionUtils.isEmpty(channelConfigs)) {
                continue;
            }
            // 支持的渠道
            StringBuilder supplierAndOrgInfo = new StringBuilder();
            for (Map<String, Object> channel : channelConfigs) {
                String channelNumber = (String) channel.get("channelnumber");
                if (!MethodSupportChannelEnums.SBJC.getSupportChannels().contains(channelNumber)) {
                    continue;
                }
                if (!ids.contains(orgid)) {
                    ids.add(orgid);
                }
                // {00001-组织id,00002-组织id} {100001-100 , 100002-100}
                supplierAndOrgInfos.add(supplierAndOrgInfo.append(channelNumber).append(SPLIT_STRING).append(orgid)
                    .toString());
                // The builder is cleared after each append so the next channel string does not
                // carry the previous text.
                supplierAndOrgInfo.delete(0, supplierAndOrgInfo.length());
            }
        }
        // The organisation list is written as JSON even when empty, which marks the caches as
        // built for later filterContainerInit calls.
        pageCache.put(ORG_CHANNEL_CACHE, JSON.toJSONString(ids));
        setOrgCache(supplierAndOrgInfos, pageCache);
    }

    /**
     * 按渠道映射缓存支持的组织id
     */
    private void setOrgCache(Set<String> supplierAndOrgInfos, IPageCache pageCache) {
        // Every mapping starts with an empty list, so each mapping's cache key is written, as "[]"
        // when no organisation matches, and getSupportTaskId never finds a key missing.
        Map<CheckListMappingEnums, List<Long>> orgCacheMap = new HashMap<>(8);
        for (CheckListMappingEnums mapping : CheckListMappingEnums.values()) {
            orgCacheMap.put(mapping, new ArrayList<>());
        }
        for (Map.Entry<CheckListMappingEnums, List<Long>> entry : orgCacheMap.entrySet()) {
            CheckListMappingEnums mappingEnum = entry.getKey();
            List<Long> orgIds = entry.getValue();
            for (String orgInfo : supplierAndOrgInfos) {
                // Index 0 is the channel code and index 1 the organisation id; for example,
                // "100001-100" adds 100 to every mapping whose supplier code is "100001".
                String[] supplierOrgInfo = orgInfo.split(SPLIT_STRING);
                Long orgId = Long.valueOf(supplierOrgInfo[1]);
                String supplierCode = supplierOrgInfo[0];
                if (mappingEnum.getSupplier().getCode().equals(supplierCode)) {
                    orgIds.add(orgId);
                }
            }
            pageCache.put(mappingEnum.getCacheKey(), JSON.toJSONString(orgIds));
        }
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // With no task type chosen, the cached number is removed. Otherwise the chosen type's
        // number and id are cached for column hiding, button visibility and refresh.
        Long value = (Long) args.getFilterValue(TASK_ID);
        if (EmptyCheckUtils.isEmpty(value)) {
            this.getPageCache().remove(HIDDEN_FLAG);
            return;
        }
        DynamicObject task = TsateTaskTypeBusiness.getByTaskId(value);
        String number = task.getString("number");
        this.getPageCache().put(HIDDEN_FLAG, number);
        this.getPageCache().put("selectTaskId", String.valueOf(value));
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Removes every list column whose field key appears in the comma-separated hidden list for
        // the cached task number; an empty list leaves all columns.
        String taskNumber = this.getPageCache().get(HIDDEN_FLAG);
        String hiddenColumns = CheckListHiddenEnums.getHiddenColumnsByTaskType(taskNumber);
        if (StringUtils.isEmpty(hiddenColumns)) {
            return;
        }
        List<IListColumn> list = args.getListColumns();
        // Columns are removed through the iterator so that the list can change safely while it is
        // being traversed.
        Iterator<IListColumn> columnIterator = list.iterator();
        String[] split = hiddenColumns.split(",");
        while (columnIterator.hasNext()) {
            IListColumn iListColumn = columnIterator.next();
            if (Arrays.asList(split).contains(iListColumn.getListFieldKey())) {
                columnIterator.remove();
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        QFilter qFilter = null;
        String fieldName = args.getFieldName();
        // Organisation pickers are limited to taxpayer organisations. For a restricted user this
        // is the intersection with the permitted organisations; otherwise it is every taxpayer
        // organisation, disabled ones included.
        if ("org.id".equalsIgnoreCase(fieldName) || "org.number".equalsIgnoreCase(fieldName)) {
            // 组织字段
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate",
                FORM_ID, "47150e89000000ac", RequestContext.get().getCurrUserId());
            List<Long> orgList = null;
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
                if (!CollectionUtils.isEmpty(orgList)) {
                    orgList = excludeByTaxPayer(orgList, true);
                }
                qFilter = new QFilter("id", "in", orgList);
            } else {
                // 获取所有纳税人组织
                List<Long> ids = filterByIsTaxpayer(true);
                qFilter = new QFilter("id", "in", ids);
            }
        } else if ("tasktype.id".equalsIgnoreCase(fieldName)) {
            // 业务类型id
            String taskIdCache = this.getPageCache().get(TASK_TYPE_IDS);
            List<Long> taskIds = new ArrayList<>();
            if (EmptyCheckUtils.isNotEmpty(taskIdCache)) {
                taskIds = JSON.parseArray(taskIdCache, Long.class);
            }
            qFilter = new QFilter("id", "in", taskIds);
        }
        if (qFilter != null) {
            args.getQfilters().add(qFilter);
        }

    }

    /**
     * Removes, from the passed list itself, every id that is not a taxpayer organisation, and
     * returns that same list.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList, boolean includeDisabled) {
        List<Long> orgIds = filterByIsTaxpayer(includeDisabled);
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    private static List<Long> filterByIsTaxpayer(boolean includeDisabled) {
        QFilter qFilter = new QFilter("istaxpayer", "=", true);
        // Only when includeDisabled is false does the query add status "1"; every call in this
        // class passes true.
        if (!includeDisabled) {
            qFilter.and(new QFilter("status", "=", "1"));
        }
        DynamicObjectCollection taxOrgs =
            QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[] {qFilter});
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>()
            : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    private void dealNsrxx(DynamicObjectCollection dyObjCollection) {
        // The two properties are added to the row type so that set("nsrsbh") and set("nsrmc")
        // succeed on rows loaded without them.
        DynamicSimpleProperty nsrsbhProperty = new DynamicSimpleProperty();
        nsrsbhProperty.setName("nsrsbh");
        DynamicSimpleProperty nsrmcProperty = new DynamicSimpleProperty();
        nsrmcProperty.setName("nsrmc");
        dyObjCollection.getDynamicObjectType().addProperty(nsrsbhProperty);
        dyObjCollection.getDynamicObjectType().addProperty(nsrmcProperty);
        // Rows are grouped by organisation id so that taxpayer data is fetched in one service call
        // and copied onto every row of that organisation. Rows without an organisation are
        // skipped, and their two values stay unset.
        Map<Long, List<DynamicObject>> dyObjMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : dyObjCollection) {
            if (EmptyCheckUtils.isEmpty(dynamicObject.getDynamicObject("org"))) {
                continue;
            }
            long key = dynamicObject.getDynamicObject("org").getLong("id");
            List<DynamicObject> orgRows = dyObjMap.getOrDefault(key, new ArrayList<>());
            orgRows.add(dynamicObject);
            dyObjMap.put(key, orgRows);
        }
        TaxResult<List<DynamicObject>> listTaxResult =
            TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdAndIsTaxpayer(new ArrayList<>(dyObjMap.keySet()));
        List<DynamicObject> dyObjBySevLst = listTaxResult.getData();
        for (DynamicObject dyObjBySev : dyObjBySevLst) {
            List<DynamicObject> dyObjList = dyObjMap.get(dyObjBySev.getDynamicObject("org").getLong("id"));
            for (DynamicObject dynamicObject : dyObjList) {
                // The unified social credit code becomes the taxpayer number, and the taxpayer
                // field becomes the displayed taxpayer name.
                dynamicObject.set("nsrsbh", dyObjBySev.getString("unifiedsocialcode"));
                dynamicObject.set("nsrmc", dyObjBySev.getString("taxpayer"));
            }
        }
    }

    private void declareCheckShow() {
        // The declare-check button shows only while the cached task number equals the SBSXXZ task
        // type of the hidden-column enum.
        String taskNumber = this.getPageCache().get(HIDDEN_FLAG);
        this.getView().setVisible(CheckListHiddenEnums.SBSXXZ.getTaskType().equals(taskNumber), BTN_DECLARECHECK);
    }
}
