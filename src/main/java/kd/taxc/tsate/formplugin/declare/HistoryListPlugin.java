/*
 * Runs a list view of tax declaration history: it sets up the org filter, rewrites query filters,
 * formats rows and links, and sends toolbar actions to remote business services.
 * filterContainerInit finds the org field from entity metadata and turns the org filter into a
 * dropdown of orgs, using an org list kept in the page cache. It also stores default filter values
 * and the default org in the page cache, and setFilter then limits rows to the orgs the user has
 * permission for. Hyperlink clicks load the clicked row as a bdtaxr_taxbureau_sbb record, then
 * either open a read-only declaration form or explain why compare or convert cannot go on. The
 * compare and override operations check the selected rows first; compare calls
 * TaxBureauDeclareService at once, while override waits for a confirm dialog whose callback
 * carries the ids as JSON.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.factory.NxxDataServiceFactory;
import kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.service.NxxDataService;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.TemplateEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.model.request.DeclareRequestModel;
import kd.taxc.tsate.common.util.TreeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("unchecked")
public class HistoryListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(HistoryListPlugin.class);

    /**
     * Built at most once per plugin instance, in filterContainerInit; while it is null, that
     * method still has the filter defaults to build and cache.
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * Points at the same list as the "customfilter" entry of filterValues, so adding to one also
     * changes the other.
     */
    private List<Map<String, List<Object>>> customfilter = null;
    /**
     * Name of the first basedata property of tsate_declare_history that refers to bos_org. It is
     * set only as a side effect of getOrgField, so getOrgField must run before getOrgFilterColumn
     * or any prefix match on this field.
     */
    private String orgField = null;
    /**
     * Key used to read the org id back out of customParams when building the declare request in
     * openHistorySbb.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar so that itemClick receives the tblrefresh click.
        super.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // lookup就不处理了
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A lookup list keeps the filter exactly as configured: no org dropdown and no cached
        // defaults.
        if (listShowParameter.isLookUp()) {
            return;
        }

        // Called for its effect on orgField; the return value is not used. If the entity has no
        // bos_org basedata property, there is no org column to set up.
        getOrgField();
        if (orgField == null) {
            return;
        }

        // Needs orgField to be set, because the column is matched on the prefix orgField + ".".
        CommonFilterColumn orgColumn = getOrgFilterColumn(filterColumnList);

        if (orgColumn == null) {
            return;
        }

        List<ComboItem> combos = getOrgComboItem();
        // An org already cached for this page wins over the combo list, so a later init keeps the
        // earlier choice. Otherwise the first combo item is used, and with no cache and no combos
        // the default stays null.
        String defaultOrg = getPageCache().get("CACHE_DEFAULT_ORG");

        if (defaultOrg == null) {
            if (!combos.isEmpty()) {
                defaultOrg = combos.get(0).getValue();
            }
        }

        orgColumn.setDefaultValue(defaultOrg);
        // Changing the type to enum, together with the combo items, makes the org column a
        // dropdown limited to the orgs from getOrgComboItem.
        orgColumn.setType("enum");
        orgColumn.setComboItems(combos);

        // 设置默认值
        if (filterValues == null) {
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put("customfilter", new ArrayList<>());

            // Each column becomes a map of the form {FieldName:[name], Value:[...]}. For example,
            // with orgField "org", the column "org.id" gets Value [defaultOrg]. A column with no
            // default values gets no Value and is left out.
            for (FilterColumn filterColumn : filterColumnList) {
                Map<String, List<Object>> customFiter = new HashMap<>();

                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName", fieldName);

                // The "." in the prefix keeps a field such as "organization.x" from matching
                // orgField "org".
                if (filterColumn.getFieldName().startsWith(orgField + ".")) {
                    List<Object> value = new ArrayList<>();
                    value.add(defaultOrg);
                    customFiter.put("Value", value);
                } else if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                    customFiter.put("Value", filterColumn.getDefaultValues());
                }
                if (customFiter.get("Value") != null) {
                    filterValues.get("customfilter").add(customFiter);
                }
            }
            // Only the customfilter list is cached; the fastfilter list always stays empty here.
            this.customfilter = filterValues.get("customfilter");
            String customfilterSer = SerializationUtils.toJsonString(this.customfilter);
            getPageCache().put("customfilter", customfilterSer);
            // Caching the default org lets the next filterContainerInit on this page reuse it
            // instead of falling back to the first combo item.
            getPageCache().put("CACHE_DEFAULT_ORG", defaultOrg);
            getPageCache().put("verifyOrg", defaultOrg);
        }
    }

    /**
     * 列表数据打包事件
     * 将某些超链接呈现为空；税款所属期显示为起止日期
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = (DynamicObject) e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();

        // A status column keeps its link only when its value is "fail". Compare and convert both
        // not failed: both links removed. Only convert failed: the compare link is removed. Only
        // compare failed: the convert link is removed. Both failed: setNoLinkKey is not called, so
        // both links stay.
        if (!"fail".equals(data.getString("comparestatus"))) {
            if (!"fail".equals(data.getString("convertstatus"))) {
                e.setNoLinkKey(Arrays.asList("convertstatus", "comparestatus"));
            } else {
                e.setNoLinkKey(Collections.singletonList("comparestatus"));
            }
        } else {
            if (!"fail".equals(data.getString("convertstatus"))) {
                e.setNoLinkKey(Collections.singletonList("convertstatus"));
            }
        }

        // The skssqq column shows the whole period. Both dates use yyyy-MM-dd and are joined by
        // one more hyphen, so the shown text holds five hyphens.
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), "yyyy-MM-dd");
            String skssqz = DateUtils.format(data.getDate("skssqz"), "yyyy-MM-dd");
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The list row's primary key is loaded as a bdtaxr_taxbureau_sbb record, so the list ids
        // must be ids of that entity.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "bdtaxr_taxbureau_sbb");
        if ("skssqq".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // 超链接点击申报期弹出历史申报数据界面
            args.setCancel(true);
            // Only the id is passed on; openHistorySbb loads the record again from it.
            openHistorySbb(object.getString("id"));
        } else if ("comparestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            // Records of type yhs are always refused, before their tag is read.
            if ("yhs".equals(object.getString("type"))) {
                // 引入税系统-印花税点击差异比对提示
                getView().showConfirm(ResManager.loadKDString("暂不支持\"财产行为税_印花税\"进行数据比对。", "HistoryListPlugin_16", "taxc-tsate", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
            } else if ("ccxws".equals(object.getString("type"))) {
                // For ccxws, the tax type name inside the declaredata_tag JSON picks which refusal
                // text is shown.
                String tag = object.getString("declaredata_tag");
                JSONObject declareTag = JSONObject.parseObject(tag);
                String taxtypeName = declareTag.getString("tcret_ccxws_zb_hb#1#taxtype");
                if ("城镇土地使用税".equals(taxtypeName)) {
                    // 引入税系统-财产行为税-城镇土地使用税点击差异比对提示
                    getView().showConfirm(ResManager.loadKDString("暂不支持\"财产行为税_城镇土地使用税\"进行数据比对。", "HistoryListPlugin_16", "taxc-tsate", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
                } else if ("房产税".equals(taxtypeName)) {
                    // 引入税系统-财产行为税-房产税点击差异比对提示
                    getView().showConfirm(ResManager.loadKDString("暂不支持\"财产行为税_房产税\"进行数据比对。", "HistoryListPlugin_16", "taxc-tsate", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
                } else {
                    // 引入税系统-财产行为税-其他税种点击差异比对提示
                    getView().showConfirm(ResManager.loadKDString("暂不支持\"财产行为税\"进行数据比对。", "HistoryListPlugin_16", "taxc-tsate", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
                }
            } else {
                // 引入税系统-其他类型点击差异比对提示
                getView().showConfirm(ResManager.loadKDString("请联系管理员。", "HistoryListPlugin_17", "taxc-tsate", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
            }
        } else if ("convertstatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            // The handler is chosen by the record's type string.
            NxxDataService nxxDataService = NxxDataServiceFactory.createHandler(object.getString("type"));
            //数据转换，是否满足条件
            String needConvertMsg = nxxDataService.needConvert(object);
            if (StringUtils.isNotEmpty(needConvertMsg)) {
                getView().showConfirm(needConvertMsg, MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
            } else {
                //数据转换，查询本地报表并校验是否允许转换
                DynamicObject nxx = nxxDataService.queryNxxData(object);
                // When no local report is found, the click ends with no message.
                if (nxx == null) {
                    return;
                }
                String canNotConvertMsg = nxxDataService.canNotConvert(nxx);
                // The handler's check on the local report can still block the conversion; its
                // message is shown in an OK box.
                if (StringUtils.isNotEmpty(canNotConvertMsg)) {
                    getView().showConfirm(canNotConvertMsg, MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tblrefresh".equals(evt.getItemKey())) {
            // The refresh button resends queries instead of reloading rows. It picks records with
            // executestatus PROCESSING, channel number 1, 8 or 5, and task type LSXZ or QCXZ. The list
            // control itself is not refreshed here.
            DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record", "id,org,executetype,tasktype,taxtype,skssqq,skssqz,type,declarechannel",
                    new QFilter[]{new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                            .and("declarechannel.number", "in", Arrays.asList("1", "8", "5"))
                            .and("tasktype.number", "in", Arrays.asList("LSXZ", "QCXZ"))});
            // Each record needs its org, task type and channel, because they are read below
            // without null checks.
            if (executerecords != null) {
                for (DynamicObject executerecord : executerecords) {
                    Map<String, Object> paramMap = new HashMap<>();
                    // The tax org for the record's org supplies the unified social credit code,
                    // which is sent as nsrsbh.
                    TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org.id"));
                    DynamicObject taxorg = taxResult.getData();
                    paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                    paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
                    paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                    paramMap.put("recordid", executerecord.getLong("id"));
                    // The query allows only QCXZ and LSXZ task types, so one of these two branches
                    // always sets the lowercase key.
                    String key = executerecord.getDynamicObject("tasktype").getString("number");
                    if ("QCXZ".equals(key)) {
                        paramMap.put("key", "qcxz");
                    } else if ("LSXZ".equals(key)) {
                        paramMap.put("key", "lsxz");
                    }
                    String channelNumber = executerecord.getDynamicObject("declarechannel").getString("number");
                    DynamicObject taxtypeObj = executerecord.getDynamicObject("taxtype");
                    // A record without a tax type is sent with no taxtype entry.
                    if (Optional.ofNullable(taxtypeObj).isPresent()) {
                        paramMap.put("taxtype", taxtypeObj.getString("id"));
                    }
                    // The supplier is the declare channel number, which the query limits to 1, 8
                    // or 5.
                    paramMap.put("supplier", channelNumber);
                    paramMap.put("type", executerecord.getString("type"));
                    paramMap.put("isQuery", Boolean.TRUE);
                    // Each record is sent inside its own try, and exceptions are logged, not
                    // rethrown. A failing record does not stop the ones after it.
                    try {
                        invokeBizService("tsate", "MessageSendPlugin", "doCustomService", paramMap);
                    } catch (Exception e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
        }
    }

    /**
     * 页面动作的后置事件：
     * 1.打开下载历史页面
     * 2.数据比对
     * 3.数据覆盖
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful operation leads to the follow-up actions; a failed one does nothing
        // here.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("downloadhistory".equals(args.getOperateKey())) {
                // Only the first org value from the list filter is passed on. With no org filter,
                // the download form opens without an org parameter.
                List<Object> orgs = getControlFilters().getFilter("org.id");
                Map<String, Object> customParams = new HashMap<>();
                if (!CollectionUtils.isEmpty(orgs)) {
                    customParams.put("org", orgs.get(0));
                }
                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId("tsate_download_history");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                // The action id "historydownload" is what closedCallBack matches to refresh the
                // list.
                CloseCallBack closeCallBack = new CloseCallBack(this, "historydownload");
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            } else if ("comparedata".equals(args.getOperateKey())) {
                compareData();
            } else if ("overridedata".equals(args.getOperateKey())) {
                overrideData();
            }
        }
    }

    /**
     * 弹出表单的后置事件
     * 下载历史页面关闭后刷新列表
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("historydownload".equals(closedCallBackEvent.getActionId())) {
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }


    /**
     * 执行confirm后置事件
     * 对申报表数据覆盖确认框点击确认后回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes result runs the override; any other result skips to the refresh below.
        if (event.getResult() == MessageBoxResult.Yes) {
            String customValue = event.getCustomVaule();
            if ("overrideData".equals(event.getCallBackId())) {
                // 数据覆盖
                JSONObject jsonObject = JSONObject.parseObject(customValue);
                List<Long> sbbIds = (List<Long>)jsonObject.get("sbbIds");
                // The conversion is only dispatched here; the success text tells the user to
                // refresh later for the result.
                invokeBizService("bdtaxr", "TaxBureauDeclareService", "convert", sbbIds);
                getView().showSuccessNotification(ResManager.loadKDString("数据覆盖中，请稍后刷新界面查看覆盖结果。", "HistoryListPlugin_9", "taxc-tsate-formplugin", new Object[0]));
            }
        }
        // The refresh runs after every message box closed through this plugin, including OK-only
        // notices and cancelled confirms.
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> resultFilter = new ArrayList<>();
        List<Long> orgIds = getOrgListHasPermission();
        boolean isHasOrg = false;
        // Each incoming filter is recombined, and its parts are checked one at a time, so compound
        // conditions are judged condition by condition.
        for (QFilter eQFilter : e.getQFilters()) {
            for (QFilter filter : eQFilter.recombine()) {
                if ("skssqq".equals(filter.getProperty())) {
                    // A "<" bound on skssqq is moved onto skssqz, so the upper bound applies to
                    // the end of the period. For example, "skssqq < X" becomes "skssqz < X". Other
                    // skssqq comparisons are kept unchanged.
                    if ("<".equals(filter.getCP())) {
                        resultFilter.add(new QFilter("skssqz", "<", filter.getValue()));
                    } else {
                        resultFilter.add(filter);
                    }
                } else {
                    // Any property starting with "org." counts as an org the user chose, and that
                    // suppresses the permission-based org restriction below.
                    if (filter.getProperty().startsWith("org.")) {
                        isHasOrg = true;
                    }
                    resultFilter.add(filter);
                }
            }
        }
        // Both branches add "org in orgIds" only when no org condition was found. An empty
        // resultFilter can never have an org condition, so the two branches act the same. A null
        // orgIds, meaning all-org permission or no result, adds no restriction.
        if (!CollectionUtils.isEmpty(resultFilter)) {
            if (!isHasOrg && orgIds != null) {
                resultFilter.add(new QFilter("org", "in", orgIds));
            }
        } else {
            if (orgIds != null) {
                resultFilter.add(new QFilter("org", "in", orgIds));
            }
        }
        // The event's own list is cleared and refilled, so the rewritten filters replace the
        // originals in place.
        e.getQFilters().clear();
        e.getQFilters().addAll(resultFilter);
    }

    /**
     * Scans the entity's properties in order and stops at the first basedata property whose base
     * entity is bos_org. With no such property, orgField keeps its earlier value, which starts as
     * null.
     */
    private String getOrgField() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_history");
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
     * 获取组织过滤列
     *
     * @param filterColumnList
     * @return
     */
    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
        // Returns the first column under orgField that is a CommonFilterColumn; a matching column
        // of any other type is skipped. Returns null when none match.
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().startsWith(orgField + ".")) {
                if (filterColumn instanceof CommonFilterColumn) {
                    return (CommonFilterColumn) filterColumn;
                }
            }
        }
        return null;
    }

    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        String orgListCacheString = getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        // A missing cache or a cached "[]" both lead to a new query, so an empty org list is
        // fetched again on every call, not reused.
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(getView(), new String[]{"tsate_declare_history"}, null, null);
            getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            // The cached JSON is read back as a list of maps, matching what OrgUtils returned
            // before caching.
            orgList = (List<Map<String, String>>) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    /**
     * 获取当前用户下他自身有功能权限，又有数据权限的组织
     */
    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = null;
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());// 获取所有含数据权限的组织
        // A user with all-org permission, or a null permission result, gets null. setFilter reads
        // null as "do not restrict by org".
        if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
            orgIds = new ArrayList<>();
            // A user without all-org permission always gets a non-null list, even when it is
            // empty. setFilter then still adds an org condition, but with no ids.
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
            if (!CollectionUtils.isEmpty(col)) {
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
        // With nothing selected, the user gets a tip and no records are loaded.
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "HistoryListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        } else {
            // 正在比对中的数据
            List<String> messageList = new ArrayList<>();
            // 无需比对的数据
            List<String> noneedList = new ArrayList<>();
            // 申报表信息id
            List<Long> sbbIds = new ArrayList<>();
            // All fields of the selected history records are loaded in one query by their ids.
            DynamicObject[] historyObj = BusinessDataServiceHelper.load("tsate_declare_history", MetadataUtil.getAllFieldString("tsate_declare_history"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
            for (DynamicObject history : historyObj) {
                DynamicObject org = history.getDynamicObject("org");
                String type = history.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(history.getDate("skssqq"), new DateUtils().yyyymmddChinese());
                String skssqz = DateUtils.format(history.getDate("skssqz"), new DateUtils().yyyymmddChinese());

                // The first ccxws record of either blocked tax type ends the whole operation, so
                // nothing is sent for any selected row.
                if ("ccxws".equals(type)) {
                    Pair<Boolean, String> result = checkFcsCztdsys(history);
                    if (result.getLeft()) {
                        // 财产行为税_城镇土地使用税或财产行为税_房产税不进行数据比对
                        getView().showConfirm(String.format(ResManager.loadKDString("暂不支持\"财产行为税_%s\"进行数据比对。", "HistoryListPlugin_16", "taxc-tsate", new Object[0]), result.getRight()), MessageBoxOptions.OK, new ConfirmCallBackListener("", this));
                        return;
                    }
                }

                // Rows already being compared are listed in messages and are not sent.
                if ("comparing".equals(history.getString("comparestatus"))) {
                    messageList.add(String.format(ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s不满足条件。", "HistoryListPlugin_12", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName));
                } else {
                    // Rows marked noneed are added both to noneedList and to sbbIds, but any
                    // noneed row stops the call below.
                    if ("noneed".equals(history.getString("comparestatus"))) {
                        String msg = "%s %s %S~%s";
                        noneedList.add(String.format(msg, history.getString("org.name"), typeName, skssqq, skssqz));
                    }
                    sbbIds.add(history.getLong("id"));
                }
            }
            // The noneed error takes priority over the comparing error. For example, if one row is
            // noneed and two are comparing, only the noneed message is shown.
            if (noneedList.size() > 0) {
                String title = ResManager.loadKDString("操作失败，无需比对的数据无法操作数据差异比对。", "HistoryListPlugin_15", "taxc-tsate-formplugin", new Object[0]);
                dealMessage(noneedList, title);
                return;
            }
            // The compare call is made only when no selected row is already comparing; then every
            // collected id is sent in one call.
            if (CollectionUtils.isEmpty(messageList)) {
                invokeBizService("bdtaxr", "TaxBureauDeclareService", "compare", sbbIds);
                getView().showSuccessNotification(ResManager.loadKDString("数据比对中，请稍后刷新界面查看比对结果。", "HistoryListPlugin_13", "taxc-tsate-formplugin", new Object[0]));
                billlist.refresh();
            } else {
                String title = ResManager.loadKDString("存在比对中的数据，请勿重复操作。", "HistoryListPlugin_14", "taxc-tsate-formplugin", new Object[0]);
                dealMessage(messageList, title);
            }
        }
    }

    /**
     * 数据覆盖操作
     */
    private void overrideData() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "HistoryListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        } else {
            List<String> messageList = new ArrayList<>();
            // 申报表信息id
            List<Long> sbbIds = new ArrayList<>();
            DynamicObject[] historyObj = BusinessDataServiceHelper.load("tsate_declare_history", MetadataUtil.getAllFieldString("tsate_declare_history"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
            for (DynamicObject history : historyObj) {
                // 判断是否已存在对应的填报报表
                Pair<Boolean, String> existCcxwsData = checkExistCcxwsData(history);
                if (existCcxwsData.getLeft()) {
                    // The tax type name fills both placeholders of the message.
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s暂不支持对已在 “财产和行为税” 应用中生成%s报表的场景进行覆盖。", "HistoryListPlugin_0", "taxc-tsate-formplugin", new Object[0]), existCcxwsData.getRight(), existCcxwsData.getRight()));
                    return;
                }
                DynamicObject org = history.getDynamicObject("org");
                String type = history.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(history.getDate("skssqq"), new DateUtils().yyyymmddChinese());
                String skssqz = DateUtils.format(history.getDate("skssqz"), new DateUtils().yyyymmddChinese());
                // A row can be overridden when its convertstatus is undo, fail or empty and its
                // comparestatus is not comparing. For example, convert "undo" with compare
                // "comparing" gives a message, not an id.
                if (("undo".equals(history.getString("convertstatus")) || "fail".equals(history.getString("convertstatus")) || EmptyCheckUtils.isEmpty(history.getString("convertstatus")))
                        && !"comparing".equals(history.getString("comparestatus"))) {
                    sbbIds.add(history.getLong("id"));
                } else {
                    messageList.add(String.format(ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s不满足条件。", "HistoryListPlugin_12", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName));
                }
            }
            // A single ineligible row blocks all of them; otherwise the user must confirm, and the
            // conversion itself runs in confirmCallBack.
            if (CollectionUtils.isEmpty(messageList)) {
                String msg = ResManager.loadKDString("请确认是否要覆盖申报数据。", "HistoryListPlugin_6", "taxc-tsate-formplugin", new Object[0]);
                confirmTips("overrideData", msg, sbbIds);
            } else {
                String title = ResManager.loadKDString("“差异比对结果”≠“比对中”且“数据覆盖状态”=“未覆盖”或者“覆盖失败”的申报表才进行数据覆盖操作，请重新选择需要覆盖的数据。", "HistoryListPlugin_11", "taxc-tsate-formplugin", new Object[0]);
                dealMessage(messageList, title);
            }
        }
    }

    /**
     * Returns true together with the tax type name for the two tax types that cannot be compared,
     * and false with an empty name for any other.
     */
    private Pair<Boolean, String> checkFcsCztdsys(DynamicObject history) {
        String tag = history.getString("declaredata_tag");
        JSONObject declareTag = JSONObject.parseObject(tag);
        String taxtypeName = declareTag.getString("tcret_ccxws_zb_hb#1#taxtype");
        if ("城镇土地使用税".equals(taxtypeName)) {
            // 判断是否为财产行为税-城镇土地使用税
            return Pair.of(true, "城镇土地使用税");
        } else if ("房产税".equals(taxtypeName)) {
            // 判断是否为财产行为税-房产税
            return Pair.of(true, "房产税");
        }
        return Pair.of(false, "");
    }

    private Pair<Boolean, String> checkExistCcxwsData(DynamicObject history) {
        String tag = history.getString("declaredata_tag");
        JSONObject declareTag = JSONObject.parseObject(tag);
        // A declaration without a tag has no tax type name.
        String taxtypeName = declareTag == null ? null : declareTag.getString("tcret_ccxws_zb_hb#1#taxtype");
        String taxtype;
        if ("城镇土地使用税".equals(taxtypeName)) {
            // 判断是否为财产行为税-城镇土地使用税
            taxtype = "cztdsys";
        } else if ("房产税".equals(taxtypeName)) {
            // 判断是否为财产行为税-房产税
            taxtype = "fcs";
        } else {
            // 其他税种无需校验
            return Pair.of(false, "");
        }
        String type = history.getString("type");
        Long orgId = history.getLong("org.id");
        Date skssqq = history.getDate("skssqq");
        Date skssqz = history.getDate("skssqz");
        Long taxauthorityId = history.getLong("taxauthority.id");
        // Finds reports of the same type, org, exact period start and end, tax authority, and an
        // entry whose taxtype code matches.
        QFilter q = new QFilter("type", "=", type)
                .and(new QFilter("org", "=", orgId))
                .and(new QFilter("skssqq", "=", skssqq))
                .and(new QFilter("skssqz", "=", skssqz))
                .and(new QFilter("entryentity.taxtype", "=", taxtype))
                .and(new QFilter("taxauthority", "=", taxauthorityId));
        DynamicObjectCollection tctbDeclareMainList = QueryServiceHelper.query("tcret_query_report", "id,type,nsrsbh,skssqq,skssqz,taxauthority,org", new QFilter[]{q});
        // True when at least one such report exists; the name is returned for use in the message.
        return Pair.of(!CollectionUtils.isEmpty(tctbDeclareMainList), taxtypeName);
    }

    private void dealMessage(List<String> messages, String title){
        // 单条消息直接提示，多条弹出操作结果界面
        if (messages.size() == 1) {
            getView().showErrorNotification(removeTrailingPeriod(title) + "：" + messages.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", messages);
            getView().showForm(parameters);
        }
    }

    /**
     * Removes at most one trailing full-width full stop, and returns null or empty input
     * unchanged. For example, "abc。" gives "abc", while "abc。。" gives "abc。".
     */
    public String removeTrailingPeriod (String str){
        if (str == null || str.isEmpty()) {
            return str;
        }
        if (str.charAt(str.length() - 1) == '。') {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

    private void confirmTips(String key, String message, List<Long> sbbIds){
        // The key becomes the callback id, which confirmCallBack matches to decide what to run.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // The button labels are keyed by MessageBoxResult values, so the Yes button is the one
        // confirmCallBack acts on.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "HistoryListPlugin_7", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryListPlugin_8", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        Map<String, Object> customValueMap = new HashMap<>();
        customValueMap.put("sbbIds", sbbIds);
        // The ids travel as serialized JSON in the custom value, because only that string reaches
        // confirmCallBack.
        getView().showConfirm(message, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
    }

    //以只读方式打开税局历史申报表
    private void openHistorySbb(String sbbid){
        // The record is loaded again by id, and its org is read below without a null check.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid), "bdtaxr_taxbureau_sbb");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("sbbid", object.getString("id"));
        customParams.put("orgid", object.getDynamicObject("org").getString("id"));
        customParams.put("orgname", object.getDynamicObject("org").getString("name"));

        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");

        String type = object.getString("type");
        // A yhs record opens with the ccxws type, template and payer type.
        if ("yhs".equals(type)) {
            type = "ccxws";
        }
        customParams.put("type", type);
        customParams.put("templatetype", type);
        customParams.put("taxPayerType", type);

        // A taxlimit of "month" maps to "aysb"; any other value, including null, maps to "ajsb".
        customParams.put("deadLine", "month".equals(object.getString("taxlimit")) ? "aysb" : "ajsb");
        customParams.put("tcrettype", object.getString("tcrettype"));
        customParams.put("apanage", object.getString("apanage"));
        customParams.put("declaredate", object.getString("declaredate"));
        customParams.put("sbrq", object.getString("sbrq"));
        customParams.put("taxauthority", object.getString("taxauthority.id"));
        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
        // The first seven characters of the yyyy-MM-dd start date give the year and month.
        customParams.put("taxperiod", startDate.substring(0, 7));
        customParams.put("readonly", Boolean.TRUE);

        customParams.put("datasource", "taxBureau");
        customParams.put("modifytime", object.getDate("modifytime"));
        String dataType = object.getString("datatype");
        customParams.put("datatype", dataType);
        customParams.put("entityid", "bdtaxr_taxbureau_sbb");

        FormShowParameter param = new FormShowParameter();
        // The template, and so the form id, comes from the trimmed type after the yhs mapping.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(kd.bos.dataentity.utils.StringUtils.trimToEmpty(type));
        param.setFormId(templateEnum.getDeclareShowPage());
        param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        if (object != null) {
            DeclareRequestModel requestModel = new DeclareRequestModel();
            // The org id is read back from customParams as a string and parsed to a long.
            requestModel.setOrgId(Long.parseLong(customParams.get(ORGID_KEY).toString()));
            requestModel.setTemplateType(type);
            requestModel.setId(object.getLong("id"));
            requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
            requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
            requestModel.setOperation("read");
            requestModel.setRefresh(Boolean.FALSE);
            requestModel.setDataSource("taxBureau");
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        }

        param.setCustomParams(customParams);
        // The read-only form opens in a new main tab, not as a dialog.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Every call goes to the "taxc" cloud, and its arguments are passed through as varargs.
     */
    private void invokeBizService(String appId, String serviceName, String methodName, Object... paras) {
        DispatchServiceHelper.invokeBizService("taxc", appId, serviceName, methodName, paras);
    }

}
