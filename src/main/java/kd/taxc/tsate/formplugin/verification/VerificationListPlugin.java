/*
 * Runs a list page of tax-type verification records. It seeds the filter panel with a default
 * organization the user may access, keeps the chosen info type in the page cache to switch toolbar
 * buttons and hidden columns, and limits list queries to permitted organizations. The comparedata,
 * updatetaxtype and updaterecordinfo operations check the selected rows' compare and update
 * statuses, send the work to remote business services and refresh the list. The page cache key
 * "ishidden" is shared state: filterContainerInit seeds it and filterContainerSearchClick rewrites
 * it, while beforeCreateListColumns and afterBindData read it through getIshidden. Hyperlinks in
 * the detail column open the tax organization info page, and closing the download form refreshes
 * the list.
 */
package kd.taxc.tsate.formplugin.verification;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.OrgUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.enums.VerificationInfoHiddenEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 税种信息落库更新列表
 *
 */
public class VerificationListPlugin extends AbstractListPlugin {

    /**
     * Entity id of the verification records; it is used for loading rows, reading entity metadata
     * to find the org field, and querying permitted organizations.
     */
    public static final String TSATE_TAXTYPE_VERIFY = "tsate_taxtype_verify";

    /**
     * Filter values built once by filterContainerInit, keyed "fastfilter" and "customfilter"; only
     * the "customfilter" list gets entries. A null value means the defaults have not been built
     * yet on this instance.
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * Same list object as filterValues.get("customfilter"), kept after filterContainerInit fills
     * it.
     */
    private List<Map<String, List<Object>>> customfilter = null;
    /**
     * Name of the first entity property that points to bos_org, set by getOrgField; it stays null
     * when the entity has no such property.
     */
    private String orgField = null;

    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar clicks to itemClick, which handles only the tblrefresh key.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // An "ishidden" value of "1" shows "update record info" and hides "update tax type". Any
        // other value, including the default "0", does the reverse, so exactly one of the two
        // buttons is visible.
        String isHidden = getIshidden();
        //根据查询的茶轩保存状态判断更新按钮的显隐
        //更新稅種信息
        this.getView().setVisible(!StringUtils.equals("1", isHidden), new String[]{"updatetaxtype"});
        //更新申报信息
        this.getView().setVisible(StringUtils.equals("1", isHidden), new String[]{"updaterecordinfo"});
    }

    /**
     * Reads the info-type flag from the page cache and returns "0" when it is missing or empty.
     * afterBindData and beforeCreateListColumns both depend on this default.
     */
    private String getIshidden() {
        //根据查询的茶轩保存状态判断更新按钮的显隐 ishidden为1表示隐藏“更新税种信息”按钮
        String ishidden = this.getPageCache().get("ishidden");
        if (StringUtils.isEmpty(ishidden)) {
            ishidden = "0";
        }
        return ishidden;
    }

    /**
     * 设置过滤条件默认值
     *
     * @param args FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // A lookup list returns before anything else, so it gets no default org, no combo items
        // and no cached filters.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        //查找类型显示列表，不处理以下逻辑
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Fills the orgField instance field; getOrgFilterColumn below depends on it being set
        // first.
        getOrgField();
        if (orgField == null) {
            return;
        }
        //查找组织列默认过滤条件
        CommonFilterColumn orgColumn = getOrgFilterColumn(filterColumnList);
        if (orgColumn == null) {
            return;
        }

        //获取有权限的组织
        List<ComboItem> combos = getOrgComboItem();
        //选择默认组织，缓存中有则取缓存的组织，否则取第一个作为默认组织
        String defaultOrg = this.getPageCache().get("CACHE_DEFAULT_ORG");
        // A cached default org from an earlier init wins. Otherwise the first permitted org is
        // used. With no cache and no combo items, defaultOrg stays null and is still set as the
        // column default.
        if (defaultOrg == null && !combos.isEmpty()) {
            defaultOrg = combos.get(0).getValue();
        }
        orgColumn.setDefaultValue(defaultOrg);
        // Turning the org column into an enum with fixed combo items limits the choice to the
        // permitted organizations returned by getOrgComboItem.
        orgColumn.setType("enum");
        orgColumn.setComboItems(combos);

        // The default filter structure is built only while filterValues is null, so later calls on
        // the same instance reuse the first result.
        if (filterValues == null) {
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put("customfilter", new ArrayList<>());

            for (FilterColumn filterColumn : filterColumnList) {
                // Each entry mirrors the platform filter shape: "FieldName" and "Value" both map
                // to lists, for example {"FieldName":["org.id"],"Value":["100"]}.
                Map<String, List<Object>> columnFilter = new HashMap<>();
                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                columnFilter.put("FieldName", fieldName);

                // Any field under the org property takes the chosen default org as its value,
                // whatever default the column itself declares.
                if (filterColumn.getFieldName().startsWith(orgField + ".")) {
                    List<Object> value = new ArrayList<>();
                    value.add(defaultOrg);
                    columnFilter.put("Value", value);
                } else if ("infotype".equals(filterColumn.getFieldName())) {
                    if (!"1".equals(this.getPageCache().get("isInit")) && filterColumn.getDefaultValues() != null
                            && filterColumn.getDefaultValues().size() > 0) {
                        // The isInit flag makes this seeding happen only once per page, from the
                        // infotype column's default. After that, ishidden changes only through
                        // filterContainerSearchClick. Without a default, ishidden stays unset.
                        this.getPageCache().put("ishidden", String.valueOf(filterColumn.getDefaultValues().get(0)));
                        this.getPageCache().put("isInit", "1");
                    }

                    // The info type column's first default value both seeds "ishidden" (once,
                    // above) and becomes its filter value here.
                    if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                        columnFilter.put("Value", filterColumn.getDefaultValues());
                    }
                } else if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                    columnFilter.put("Value", filterColumn.getDefaultValues());
                }

                // Columns that end up with no value are left out of the custom filter list, so
                // only filled-in defaults are cached.
                if (columnFilter.get("Value") != null) {
                    filterValues.get("customfilter").add(columnFilter);
                }
            }

            customfilter = filterValues.get("customfilter");

            // The cached JSON and CACHE_DEFAULT_ORG let later requests on the same page reuse
            // these defaults, including the default-org choice at the top of this method.
            String customfilterSer = SerializationUtils.toJsonString(customfilter);
            this.getPageCache().put("customfilter", customfilterSer);
            this.getPageCache().put("CACHE_DEFAULT_ORG", defaultOrg);

        }
    }

    /**
     * 查询时，删除缓存
     *
     * @param args FilterContainerSearchClickArgs
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Clearing the flag first means a search with no infotype condition makes getIshidden fall
        // back to "0".
        this.getPageCache().remove("ishidden");

        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        List<Map<String, List<Object>>> schemeFilterList = filterMap.get("schemefilter");
        // Custom conditions are added before scheme conditions. If both contain infotype, the
        // scheme value is written last and wins.
        List<Map<String, List<Object>>> filterList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(customList)) {
            filterList.addAll(customList);
        }
        if (CollectionUtils.isNotEmpty(schemeFilterList)) {
            filterList.addAll(schemeFilterList);
        }
        if (CollectionUtils.isNotEmpty(filterList)) {
            for (Map<String, List<Object>> map : filterList) {
                List<Object> fieldNames = map.get("FieldName");
                // Only exact "infotype" entries count; the first element of their Value list
                // becomes the new flag, for example ["1"] gives "1".
                int index = fieldNames.indexOf("infotype");
                if (index != -1) {
                    this.getPageCache().remove("ishidden");
                    List<Object> valueList = map.get("Value");
                    this.getPageCache().put("ishidden", valueList.get(0).toString());
                }
            }
        }
    }

    /**
     * 更新详情
     *
     * @param e PackageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Cells in the taxmaininfo column show the localized "details" text instead of their
        // stored value, so that column serves as a link.
        if ("taxmaininfo".equals(columnDesc.getKey())) {
            e.setFormatValue(ResManager.loadKDString("详情", "VerificationListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        }
    }

    /**
     * 税种信息落库更新 点击详情
     *
     * @param args - HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The clicked row is loaded by its primary key for every hyperlink click, before the field
        // name is checked.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), TSATE_TAXTYPE_VERIFY);

        if ("taxmaininfo".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the platform's default hyperlink action, so only the tax
            // organization page opens.
            args.setCancel(true);
            showTaxOrgInfo(object.getDynamicObject("org").getLong("id"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 根据信息类型隐藏对应的列
        String isHidden = getIshidden();
        // The enum maps the flag to a comma-separated string of list field keys, for example
        // "a,b". Columns whose keys appear in it are removed before the list is built.
        String hiddenColumns = VerificationInfoHiddenEnums.getHiddenColumnsByTaskType(isHidden);

        if (EmptyCheckUtils.isNotEmpty(hiddenColumns)) {
            List<IListColumn> list = args.getListColumns();
            Iterator<IListColumn> columnIterator = list.iterator();
            while (columnIterator.hasNext()) {
                IListColumn iListColumn = columnIterator.next();
                // The match is exact per key after splitting on commas, so a key with surrounding
                // spaces would not match.
                if (Arrays.asList(hiddenColumns.split(",")).contains(iListColumn.getListFieldKey())) {
                    columnIterator.remove();
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("tblrefresh".equals(key)) {
            // Only records with executestatus PROCESSING and task type number SFZHDXX are queried again.
            // Records without a declare channel are skipped. Each remaining record gets its own
            // service call.
            DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record",
                    "id,org,executetype,tasktype,skssqq,skssqz,type, declarechannel",
                    new QFilter[]{new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()).and("tasktype.number", "=", "SFZHDXX")});
            if (executerecords != null) {
                // The same PROCESSING filter is applied to every organization, without the list's
                // org filter or the user's permissions.
                for (DynamicObject executerecord : executerecords) {
                    DynamicObject declareChannel = executerecord.getDynamicObject("declarechannel");
                    if (!EmptyCheckUtils.isEmpty(declareChannel)) {
                        String supplier = declareChannel.getString("number");
                        // The map is passed as the single argument to
                        // MessageSendPlugin.doCustomService. "supplier" comes from the declare
                        // channel's number and isQuery=true marks this call as a status query.
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                        paramMap.put("recordid", executerecord.getLong("id"));
                        paramMap.put("key", "sfzhdxx");
                        paramMap.put("supplier", supplier);
                        paramMap.put("isQuery", Boolean.TRUE);
                        doMsg("taxc", "tsate", "MessageSendPlugin", "doCustomService", paramMap);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Follow-up actions run only after the platform operation itself reports success. A failed
        // or missing result does nothing here.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("zlxz".equals(args.getOperateKey())) {
                // The first value of the list's current "org.id" control filter, if any, is passed
                // to the download form as its "org" parameter.
                List<Object> orgs = this.getControlFilters().getFilter("org.id");
                Map<String, Object> customParams = new HashMap<>();
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgs)) {
                    customParams.put("org", orgs.get(0));
                }
                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId("tsate_verify_download");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                // The action id "sfzhdxxdownload" is what closedCallBack checks to refresh the
                // list once the download form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "sfzhdxxdownload");
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            } else if ("comparedata".equals(args.getOperateKey())) {
                compareData();
            } else if ("updatetaxtype".equals(args.getOperateKey())) {
                overrideData();
            } else if ("updaterecordinfo".equals(args.getOperateKey())) {
                overrideData();
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Other action ids, such as "taxOrgInfo" set by showTaxOrgInfo, pass through without a
        // refresh.
        if ("sfzhdxxdownload".equals(closedCallBackEvent.getActionId())) {
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer to the "overrideData" confirm sends the conversion; the list is
        // refreshed whatever the answer was.
        if (event.getResult() == MessageBoxResult.Yes) {
            String customVaule = event.getCustomVaule();
            if ("overrideData".equals(event.getCallBackId())) {
                JSONObject jsonObject = JSONObject.parseObject(customVaule);
                // The custom value is the JSON made by confirmTips, {"sbbIds":[...]}. fastjson
                // parses it back, and the list is passed on as one argument.
                List<Long> sbbIds = (List<Long>) jsonObject.get("sbbIds");
                doMsg("taxc", "bdtaxr", "TaxBureauDeclareService", "convert", sbbIds);
                this.getView().showSuccessNotification(ResManager.loadKDString("数据覆盖中，请稍后刷新界面查看覆盖结果。", "VerificationListPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            }
        }
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 获取当前有权限的组织
        List<Long> orgIds = getOrgListHasPermission();
        // 获取传入的过滤条件
        List<QFilter> qFilters = e.getQFilters();
        // 过滤条件为空，则添加权限内组织
        if (kd.bos.orm.util.CollectionUtils.isEmpty(qFilters)) {
            // With no incoming filters, results are limited to permitted orgs. A null orgIds,
            // which is what all-org permission gives, adds no limit.
            if (orgIds != null) {
                e.getQFilters().add(new QFilter("org", "in", orgIds));
            }
        } else {
            // 判断是否存在组织过滤，如没有，则添加权限内组织
            boolean isHasOrg = qFilters.stream().filter(o -> o.getProperty().startsWith("org.")).findFirst().isPresent();
            if (!isHasOrg && orgIds != null) {
                e.getQFilters().add(new QFilter("org", "in", orgIds));
            }
        }
    }

    private String getOrgField() {
        // Properties are scanned in metadata order, and the first basedata property whose base
        // entity is bos_org gives orgField. If none matches, orgField keeps its earlier value.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(TSATE_TAXTYPE_VERIFY);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            if (!(property instanceof BasedataProp)) {
                continue;
            }

            BasedataProp decProp = (BasedataProp) property;
            if ("bos_org".equals(decProp.getBaseEntityId())) {
                orgField = decProp.getName();
                break;
            }
        }
        return orgField;
    }

    /**
     * 根据条件查找查找组织过滤字段
     *
     * @param filterColumnList List<FilterColumn>
     * @return CommonFilterColumn
     */
    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            // The trailing dot keeps similar property names apart. If orgField were "org",
            // "org.id" would match but "orgx.id" would not.
            if (filterColumn.getFieldName().startsWith(orgField + ".")
                    && filterColumn instanceof CommonFilterColumn) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }

    /**
     * 获取有权限的组织
     */
    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        // A missing cache entry or a cached empty list "[]" triggers a fresh query, so an empty
        // result is fetched again on every call.
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{TSATE_TAXTYPE_VERIFY}, null, null);

            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            // The cached JSON is read back into the same concrete list class that was created just
            // above.
            orgList = (List) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }

        // The cached or queried org maps are turned into combo items by OrgUtils, and their order
        // decides which org becomes the default in filterContainerInit.
        return OrgUtils.getComboItems(orgList);
    }

    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = null;
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        // All-org permission, or a null result, gives null, which setFilter reads as no
        // restriction.
        if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
            // For restricted users the result is never null. If no permitted organization is
            // found, it is an empty list, and setFilter still adds an "org in" filter with that
            // empty list.
            orgIds = new ArrayList<>();
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(col)) {
                for (DynamicObject obj : col) {
                    orgIds.add(obj.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * 数据比对操作
     */
    private void compareData() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // Without a selection, a tip is shown and no records are loaded.
        if (list == null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "VerificationListPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        List<String> messageList = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load(TSATE_TAXTYPE_VERIFY, MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY),
                new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});

        if (objs != null && objs.length > 0) {
            // Selected rows are grouped by org id, so each org's selection can be checked against
            // all of that org's failed records later.
            Map<Long, List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors.groupingBy(a -> a.getDynamicObject("org").getLong("id")));
            List<Long> orgIds = new ArrayList<>(objMap.size());
            boolean isPass = true;
            Map<Long, List<Long>> orgMap = new HashMap<>(objMap.size());
            List<Long> pkIds = new ArrayList<>(objMap.size());

            for (Map.Entry<Long, List<DynamicObject>> entry : objMap.entrySet()) {
                orgIds.add(entry.getKey());

                List<Long> verifyObjs = new ArrayList<>();
                for (DynamicObject entryObj : entry.getValue()) {
                    // 仅比对状态为比对失败，更新状态为未更新或更新失败的记录才能进行比对
                    if (!"fail".equals(entryObj.getString("comparestatus")) || (!"fail".equals(entryObj.getString("updatestatus")) && !"undo".equals(entryObj.getString("updatestatus")))) {
                        // The break leaves only this org's inner loop; other orgs are still
                        // scanned, but the method returns at the isPass check below.
                        isPass = false;
                        break;
                    }

                    if ("fail".equals(entryObj.getString("comparestatus"))) {
                        verifyObjs.add(entryObj.getLong("id"));
                        pkIds.add(entryObj.getLong("id"));
                    }
                }

                orgMap.put(entry.getKey(), verifyObjs);
            }

            if (!isPass) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅差异比对结果为“比对失败”，更新状态为“未更新”或“更新失败”的记录，才能进行数据差异比对操作。", "VerificationListPlugin_3", "taxc-tsate-formplugin", new Object[0]));
                return;
            }

            // Loads every record with comparestatus "fail" in the selected orgs, whether selected
            // or not, to compare counts per org.
            DynamicObject[] failVerifyObjs = BusinessDataServiceHelper.load(TSATE_TAXTYPE_VERIFY, MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY),
                    new QFilter[]{new QFilter("org", "in", orgIds).and("comparestatus", "=", "fail")});

            if (failVerifyObjs != null && failVerifyObjs.length > 0) {
                Map<Long, List<DynamicObject>> failMap = Arrays.stream(failVerifyObjs).collect(Collectors.groupingBy(a -> a.getDynamicObject("org").getLong("id")));
                for (Map.Entry<Long, List<Long>> orgEntry : orgMap.entrySet()) {
                    String orgName = failMap.get(orgEntry.getKey()).get(0).getDynamicObject("org").getString("name");
                    // If an org has more failed records than the user selected, the org's name is
                    // collected. For example, 2 of 3 failed rows selected gives 2 < 3, so that org
                    // blocks the comparison.
                    if (failMap.containsKey(orgEntry.getKey()) && (orgEntry.getValue().size() < failMap.get(orgEntry.getKey()).size())) {
                        messageList.add(orgName);
                    }
                }
            }


            if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageList)) {
                String title = ResManager.loadKDString("仅差异比对结果为“比对失败”，更新状态为“未更新”或“更新失败”的记录，才能进行数据差异比对操作。", "VerificationListPlugin_4", "taxc-tsate-formplugin", new Object[0]);
                dealMessage(messageList, title);
                return;
            }

            // The selected ids and an empty parameter map are sent as JSON strings to the remote
            // compare service. Results arrive later, which is why the message asks the user to
            // refresh.
            doMsg("taxc", "tctb", "TaxtypeCardService", "compare", SerializationUtils.toJsonString(pkIds), SerializationUtils.toJsonString(new HashMap<>()));
            this.getView().showSuccessNotification(ResManager.loadKDString("数据比对中，请稍后刷新界面查看比对结果。", "VerificationListPlugin_5", "taxc-tsate-formplugin", new Object[0]));
            billlist.refresh();
        }
    }

    /**
     * 数据更新操作
     */
    private void overrideData() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "VerificationListPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        DynamicObject[] objs = BusinessDataServiceHelper.load(TSATE_TAXTYPE_VERIFY, MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY),
                new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
        // Selected rows are grouped by org id here too, but the checks below look at each row on
        // its own.
        Map<Long, List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors.groupingBy(a -> a.getDynamicObject("org").getLong("id")));

        boolean isPass = true;
        List<Long> pkIds = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> entry : objMap.entrySet()) {
            for (DynamicObject obj : entry.getValue()) {
                String compareStatus = obj.getString("comparestatus");
                String updatestatus = obj.getString("updatestatus");
                // 仅比对状态为有差异，更新状态为未更新或更新失败的记录才能执行更新
                boolean enableDiff = "diff".equals(compareStatus) && ("undo".equals(updatestatus) || "fail".equals(updatestatus));
                // Example: comparestatus "diff" with updatestatus "undo" or "fail" passes, while
                // "diff" with any other update status, or any compare status other than "diff",
                // fails the whole batch.
                if (!enableDiff) {
                    isPass = false;
                    break;
                }
                pkIds.add(obj.getLong("id"));
            }
        }

        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅差异比对结果为“有差异”，更新状态为“未更新”或“更新失败”的记录，才能进行更新税种信息操作。", "VerificationListPlugin_6", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        // All passing ids go to the remote convert service as one JSON array. Nothing is sent if
        // any selected row fails the check.
        doMsg("taxc", "tctb", "TaxtypeCardService", "convert", SerializationUtils.toJsonString(pkIds));
        this.getView().showSuccessNotification(ResManager.loadKDString("数据更新中，请稍后刷新界面查看更新状态。", "VerificationListPlugin_11", "taxc-tsate-formplugin", new Object[0]));

        billlist.refresh();
    }


    private void dealMessage(List<String> messages, String title) {
        // A single org name is shown inline as "title:name". Any other count, including an empty
        // list, opens the modal operation result form.
        if (messages.size() == 1) {
            this.getView().showErrorNotification(title + ":" + messages.get(0));

        } else {
            // The shared bos_operationresult form shows the title and lists each org name from
            // errorMsg as a separate error line.
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", messages);
            this.getView().showForm(parameters);
        }
    }

    private void confirmTips(String key, String message, List<Long> sbbIds) {
        // The key becomes the callback id, so confirmCallBack handles this dialog only when the
        // key is "overrideData".
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "VerificationListPlugin_8", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "VerificationListPlugin_9", "taxc-tsate-formplugin", new Object[0]));
        // The OK and Cancel buttons are relabelled through btnNameMaps, and a confirm reports Yes,
        // which is the result confirmCallBack checks.
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        Map<String, Object> customValueMap = new HashMap<>();
        // The ids travel through the dialog as serialized custom value text, because
        // confirmCallBack receives only that string back.
        customValueMap.put("sbbIds", sbbIds);
        this.getView().showConfirm(message, "", options, ConfirmTypes.Save,
                confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
    }


    /**
     * 展示详情信息列表
     *
     * @param id Long
     */
    private void showTaxOrgInfo(Long id) {
        // The tax organization record is looked up by its org field, and only its status is
        // loaded.
        QFilter qFilter = new QFilter("org", "=", id);
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "status", new QFilter[]{qFilter});
        // A missing record or status "0" blocks opening the detail page and shows a hint to enable
        // the tax organization first.
        if (taxOrg == null || "0".equals(taxOrg.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("税务组织编码和税务组织信息未启用，请先启用。", "VerificationListPlugin_10",
                    "taxc-tsate-formplugin", new Object[0]));
            return;
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            // The tax info home page gets the org id as the string custom parameter "listOrgId".
            // Its close callback uses the action id "taxOrgInfo".
            showParameter.setFormId("tctb_tax_info_home");
            //设置页面打开方式为主页新标签页
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowTitle(true);
            showParameter.setCustomParam("listOrgId", id.toString());
            CloseCallBack closeCallBack = new CloseCallBack(this, "taxOrgInfo");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        }
    }

    private void doMsg(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // Each call passes the cloud id, app id, service name and method name through unchanged,
        // and the varargs become the remote method's argument array.
        DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }
}
