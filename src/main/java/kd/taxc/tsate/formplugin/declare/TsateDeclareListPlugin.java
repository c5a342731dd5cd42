/*
 * Backs the declaration list page. It narrows the list query by organization, tax period,
 * declaration type and bill status, and fills the type filter's combo items from the channels
 * configured for the visible organizations. Before each page of rows is packaged,
 * beforePackageData queries popup, sign-info and execution-record data once for the whole page and
 * writes the matching declaration ids into page-cache strings shaped like "|id|id|"; packageData
 * then tests each row against those strings, so it depends on that pre-pass for the same page.
 * Toolbar, operation and hyperlink events open related forms (flowchart, config, message, popup
 * and notice views) or send status-refresh messages through JobUtils for running execution
 * records. afterBindData shows or hides five toolbar buttons according to the channels and top tax
 * office of the filtered organizations.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.formplugin.declare.tsate.TsateBaseDeclarePlugin;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateSignInfoBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.SyncCancelStatusServiceImpl;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogPopupVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.task.TaskConstant;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.PageShowCommon;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

/**
 * 申报列表
 *
 */
public class TsateDeclareListPlugin extends TsateBaseDeclarePlugin implements BeforeFilterF7SelectListener {
    private static Log LOGGER = LogFactory.getLog(TsateDeclareListPlugin.class);
    // 查看流程图
    private static final String VIEWFLOWCHART = "viewflowchart";
    /**
     * Filter column whose combo items filterContainerInit replaces with the declaration types
     * allowed for the current organizations.
     */
    private static final String TEMPLATE_TYPE_NAME = "templatetype.name";

    /**
     * Operation key that beforeDoOperation intercepts to push status-refresh messages before the
     * list reloads.
     */
    private static final String REFRESH = "refresh";

    /**
     * Operation key that afterDoOperation answers by opening the notice message of the focused
     * row.
     */
    private static final String NOTICEFLAG = "notice";
    /**
     * Base field name for organization filtering; initFilterOrg only accepts custom-filter entries
     * whose first field name starts with this value plus ".", and builds its own "in" filter on
     * this field.
     */
    private String orgField = "org";
    private static final String FILTER_ORG_KEY = "org.id";

    /**
     * Both this key and BTN_CANCELYYJK are shown only when some filtered organization sits under
     * TAXOFFICE_ID_ZHEJIANG and has the ZWY channel.
     */
    private static final String BTN_YYJK = "btn_yyjk";

    private static final String BTN_CANCELYYJK = "btn_cancelyyjk";

    /**
     * Shown only when some filtered organization has a YZF or GXSJ channel.
     */
    private static final String BTN_UNDO = "btn_undo";
    /**
     * 更新申报状态
     */
    private static final String BTN_REFRESH_ZWY = "btn_refreshstatus";

    /**
     * Shown only when some filtered organization has a SZYH or CLOUDCC channel.
     */
    private static final String BTN_SZYH = "btn_szyhplatform";
    /**
     * 浙江税务局
     */
    private static final Long TAXOFFICE_ID_ZHEJIANG = 1010868748401298555L;

    /**
     * 弹框关闭回调
     */
    private static final String CLOSECALLBACK_DIALOG = "closeCallback_dialog";

    /**
     * 弹框状态
     */
    private static final String POPPUP_STATUS = "pupupstatus";

    /**
     * Property that initFilterLat tests with "not in" against the four template numbers below.
     */
    private static final String TEMPLATE_TYPE_NUMBER = "templatetype.number";

    private static final String LATQS = "latqs";

    private static final String LATWP = "latwp";

    private static final String LATYJ = "latyj";

    private static final String LATZRJF = "latzrjf";


    /**
     * Runs after the list is bound, so the organizations from the inherited getOrgFromFilter
     * reflect the filter currently applied; btnSetting then sets toolbar button visibility from
     * them.
     */
    @Override
    public void afterBindData(EventObject e) {
        //按过滤的组织配置设置按钮可见性
        super.afterBindData(e);
        List<Long> orgIds = getOrgFromFilter();
        btnSetting(orgIds);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers item-click handling for the toolbarap toolbar and for sjfk so that itemClick
        // receives their clicks.
        addItemClickListeners("toolbarap", "sjfk");

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        initFilterOrg(e);
        initFilterSkssq(e);
        initFilterType(e);
        initFilterLat(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Works on all selected rows; when none are selected, refreshStatus gets an empty id list
        // and relies on the time-window part of its record query.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (REFRESH.equals(operateKey)) {
            refreshStatus(list);
        }

    }

    /**
     * 排除 latqs、latwp、latyj、latzrjf 类型的申报
     *
     * @param e
     */
    private void initFilterLat(SetFilterEvent e) {
        e.getQFilters().add(new QFilter(TEMPLATE_TYPE_NUMBER, "not in", Arrays.asList(LATQS, LATWP, LATYJ, LATZRJF)));

    }


    /**
     * Flattens each filter with recombine() so conditions nested inside and/or combinations are
     * found as well, and keeps those whose property equals key exactly; returns an empty list when
     * nothing matches.
     */
    private List<QFilter> existFilter(List<QFilter> filters, String key) {
        List<QFilter> list = new ArrayList<>();
        for (QFilter eQFilter : filters) {
            for (QFilter filter : eQFilter.recombine()) {
                if (filter.getProperty().equals(key)) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    /**
     * Adds a type restriction only when the user picked no template type: the list is then limited
     * to every type id in the base channel configuration. A type the user chose is kept and the
     * first match is returned; setFilter does not use the return value.
     */
    private QFilter initFilterType(SetFilterEvent e) {
        List<QFilter> eventFilters = e.getQFilters();
        List<QFilter> filters = existFilter(eventFilters, "templatetype.id");
        QFilter typeFilter;
        if (CollectionUtils.isEmpty(filters)) {
            typeFilter = new QFilter("templatetype.id", "in", getTemplateTypeList());
            e.getQFilters().add(typeFilter);

        } else {
            typeFilter = filters.get(0);
        }
        return typeFilter;
    }


    /**
     * 所属期起的 < 条件替换为所属期止的 < 条件
     *
     * @param e
     */
    private List<QFilter> initFilterSkssq(SetFilterEvent e) {
        // Filters with any comparison other than "<" are kept and returned unchanged. For example
        // "skssqq >= A" plus "skssqq < B" becomes "skssqq >= A" plus "skssqz < B", so a
        // declaration counts when its period ends before B.
        List<QFilter> finalFilters = new ArrayList<>();
        List<QFilter> filters = existFilter(e.getQFilters(), "skssqq");
        for (QFilter filter : filters) {
            if ("<".equals(filter.getCP())) {
                e.getQFilters().remove(filter);
                QFilter skssqzFilter = new QFilter("skssqz", filter.getCP(), filter.getValue());
                e.getQFilters().add(skssqzFilter);
                finalFilters.add(skssqzFilter);
            } else {
                finalFilters.add(filter);
            }

        }

        return finalFilters;
    }

    /**
     * 取组织过滤条件: 过滤面板已有组织过滤则直接返回, 否则按自定义过滤或有权限的组织构造
     *
     * @param e
     */
    private QFilter initFilterOrg(SetFilterEvent e) {
        // An organization filter already chosen in the filter panel wins, and no further
        // organization filter is added.
        List<QFilter> filters = existFilter(e.getQFilters(), "org.id");
        if (filters.size() != 0) {
            return filters.get(0);
        } else {
            // The page cache entry "customfilter" holds a JSON list of maps whose "FieldName" and
            // "Value" entries are lists; only the first entry on an organization field is used.
            String customfilterSer = getPageCache().get("customfilter");
            QFilter orgFilter = null;
            if (customfilterSer != null) {
                List<Map<String, List<Object>>> customfilter = SerializationUtils.fromJsonString(customfilterSer, List.class);
                for (Map<String, List<Object>> customFiter : customfilter) {
                    List<Object> fieldNames = customFiter.get("FieldName");
                    // Entries on other fields are skipped; the loop stops at the first
                    // organization entry whether or not it yields ids.
                    if (CollectionUtils.isEmpty(fieldNames) || !fieldNames.get(0).toString().startsWith(orgField + ".")) {
                        continue;
                    }
                    List<Object> orgIds = customFiter.get("Value");
                    // An organization entry with no values stops the search and leaves orgFilter
                    // null, so the permission fallback below applies.
                    if (CollectionUtils.isEmpty(orgIds)) {
                        break;
                    }
                    // Blank values are dropped and the rest are parsed as Long; a non-numeric
                    // value would raise NumberFormatException out of setFilter.
                    List<Long> orgs = orgIds.stream().filter(o -> StringUtils.isNotBlank(o)).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(orgs)) {
                        orgFilter = (new QFilter(orgField, "in", orgs));
                    }
                    break;

                }
            }

            // Without an explicit organization choice the list is limited by the user's
            // organization permissions.
            if (orgFilter == null) {
                //添加组织过滤,
                //如果所有组织权限,则跳过
                //否则取当前权限的组织的权限
                if (ifHasAllPermission()) {
                    // Full organization permission adds no organization filter at all, so every
                    // organization's declarations stay visible.
                    return null;
                } else {
                    // When the permission lookup gives no organizations this becomes an "in" over
                    // an empty list.
                    List<Long> orgIds = getOrgListHasPermission();
                    orgFilter = new QFilter(FILTER_ORG_KEY, "in", orgIds);
                }
            }
            e.getQFilters().add(orgFilter);
            return orgFilter;
        }
    }


    /**
     * 只显示当前有渠道配置的组织的税种
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Fills the type filter's combo items with only the declaration types that have a channel
        // configured for the relevant organizations.
        CommonFilterColumn typeColumn = args.getFilterColumn(TEMPLATE_TYPE_NAME);
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<Long> orgIdList = new ArrayList<>();
        if (controlFilters == null) {
            // With no control filters on the view, the organization of the current request is
            // used.
            orgIdList.add(RequestContext.get().getOrgId());
        } else {
            //ControlFilters可以取到的过滤，则组织的过滤已经设置了
            List<Object> orgIds = controlFilters.getFilter(FILTER_ORG_KEY);
            // A first value of "" means no organization was picked, which leads to the
            // permission-based branch.
            if (!CollectionUtils.isEmpty(orgIds) && !orgIds.get(0).equals("")) {
                for (Object o : orgIds) {
                    orgIdList.add(Long.parseLong(o.toString()));
                }
            } else {
                //如果所有组织权限,则显示所有税种,否则取当前权限的组织的税种
                if (ifHasAllPermission()) {
                    // Full organization permission offers every type from the base configuration
                    // and skips the channel lookup.
                    List<ComboItem> combos = getDeclareTypeComboItems(getTemplateTypeList());
                    typeColumn.setComboItems(combos);
                    return;
                } else {
                    orgIdList.addAll(getOrgListHasPermission());
                }
            }
        }
        //过滤组织下配置了渠道的所有申报类型
        Set<String> declareTypes = TsateChannelBusiness.getOrgDeclareTypeId(orgIdList);
        List<ComboItem> combos = getDeclareTypeComboItems(declareTypes);
        typeColumn.setComboItems(combos);
    }

    /**
     * Codes that DeclareTypeEnum.valueOfId cannot resolve are dropped, so the result may hold
     * fewer items than codes passed in; each caption is the enum's name.
     */
    private List<ComboItem> getDeclareTypeComboItems(Collection<String> declareTypeCodes) {
        List<ComboItem> combos = new ArrayList<>(declareTypeCodes.size());
        for (String code : declareTypeCodes) {
            ComboItem item = new ComboItem();
            item.setValue(code);
            DeclareTypeEnum type = DeclareTypeEnum.valueOfId(code);
            if (type == null) {
                continue;
            }
            item.setCaption(new LocaleString(type.getName()));
            combos.add(item);
        }
        return combos;
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //只显示单据状态为 C 的数据
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilters = super.getQFilters();
                qFilters.add(new QFilter("billstatus", "=", "C"));
                super.setQFilters(qFilters);
                return qFilters;
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The flowchart needs exactly one selected row; no rows or several rows stop with a tip
        // before any form opens.
        if (VIEWFLOWCHART.equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录", "TaxTsateDeclareList2Plugin_0", "taxc-tsate-formplugin"));
                return;
            }
            if (list.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作", "TaxTsateDeclareList2Plugin_1", "taxc-tsate-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wf_viewflowchart");
            // The selected row's primary key is passed to the wf_viewflowchart form as the billId
            // client parameter, in string form.
            showParameter.setClientParam("billId", list.get(0).getPrimaryKeyValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if ("sbpz".equals(evt.getItemKey())) {
            // Opens the tsate_sbpz_admin list in a new main tab with no extra parameters.
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_sbpz_admin", this.getView(), null);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Follow-up actions run only after the operation reports success; a failed or empty result
        // does nothing here.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("sjfk".equals(args.getOperateKey())) {
                dealSjfkxx();
            } else if ("sjtc".equals(args.getOperateKey())) {
                BillList billlist = this.getControl("billlistap");
                // sjtc and notice act on the focused row from getCurrentSelectedRowInfo, not on
                // the whole selection.
                Long declareId = (Long) billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                dealSjtc(declareId);
            } else if (NOTICEFLAG.equals(args.getOperateKey())) {
                BillList billlist = this.getControl("billlistap");
                ListSelectedRow listSelectedRow = billlist.getCurrentSelectedRowInfo();
                Long sbbid = (Long) listSelectedRow.getPrimaryKeyValue();
                openNotice(sbbid);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Each handled field cancels the default link action and opens its own target instead;
        // unhandled fields keep the default behaviour.
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        if ("org_name".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // If the declaration cannot be loaded the method returns before setCancel, so the
            // default link action still proceeds for this field.
            DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx((Long) primaryKeyValue);
            if (declareMain == null) {
                return;
            }
            DynamicObject org = declareMain.getDynamicObject("org");
            args.setCancel(true);
            // The user must have permission on the row's organization for tsate_declare_config
            // unless the result grants all organizations; without it a tip is shown and nothing
            // opens.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "tsate_declare_config", "47150e89000000ac");
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                if (!orgList.contains(org.getLong("id"))) {
                    getView().showTipNotification(ResManager.loadKDString("所选条目组织无目标菜单的权限，请联系管理员。", "TaxTsateDeclareList2Plugin_2", "taxc-tsate-formplugin"));
                    return;
                }
            }

            // When the organization has no declaration config no form opens and no message is
            // shown.
            DynamicObject config = TsateDeclareConfigBusiness.getOneConfigIdByOrgId(org.getLong("id"));
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("orgid", org.getString("id"));
            if (config != null) {
                this.showTargetForm(config.getLong("id"), "tsate_declare_config", null, customParams);
            }
        } else if ("declarestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx((Long) primaryKeyValue);
            if (declareMain == null) {
                return;
            }
            //获取最近的失败申报记录
            DynamicObjectCollection objs = TsateDeclareRecordBusiness.queryBySbbIdExecuteStatusDescByCreateTime(declareMain.getString("id"), ExecuteStatusEnum.FAIL, ExecuteTypeEnums.ZLSB);
            if (!CollectionUtils.isEmpty(objs)) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("channel", getPageCache().get("current_channel"));
                customParams.put("nsrsbh", declareMain.getString("nsrsbh"));
                this.showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams, false);
            } else {
                getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息", "TaxTsateDeclareList2Plugin_3", "taxc-tsate-formplugin"));
            }
        } else if ("paystatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx((Long) primaryKeyValue);
            if (declareMain == null) {
                return;
            }
            // Only the payfailed and yypayfailed states open anything, matching the states for
            // which packageData keeps the paystatus link active.
            if ("payfailed".equals(declareMain.get("paystatus")) || "yypayfailed".equals(declareMain.get("paystatus"))) {
                //获取最近的失败缴款记录
                DynamicObjectCollection objs = TsateDeclareRecordBusiness.queryBySbbIdExecuteStatusDescByCreateTime(declareMain.getString("id"), ExecuteStatusEnum.FAIL, ExecuteTypeEnums.ZLJK);
                if (!CollectionUtils.isEmpty(objs)) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("channel", getPageCache().get("current_channel"));
                    customParams.put("nsrsbh", declareMain.getString("nsrsbh"));
                    this.showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams);
                }
            }
        } else if ("riskstatus".equals(args.getFieldName())) {
            args.setCancel(true);
            DeclareUtils.showRiskDialog(primaryKeyValue.toString(), getView());
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        BillList billList = this.getControl("billlistap");
        IListModel model = billList.getListModel();
        model.setFieldCotnrolRules(billList.getFieldControlRules());
        DynamicObjectCollection dyns = e.getPageData();
        //单页数据过多时不做缓存
        if (dyns.size() > 1500) {
            return;
        }
        List<Long> idsLong = new ArrayList<>(50);
        List<String> idsStr = new ArrayList<>(50);
        for (DynamicObject dyn : dyns) {
            Long id = dyn.getLong("id");
            idsLong.add(id);
            // The sign-info query takes string ids while the other two queries take Long ids, so
            // both forms are built in one pass.
            idsStr.add(id + "");
        }

        //缓存信息
        int noticeFlagCount = cacheNoticeFlag(idsLong);
        int zwyDialogCount = cacheZwySpecialDialog(idsStr);
        int dialogCount = cacheDialogStatus(idsLong);
        LOGGER.info("cache size: zwy dialog: {},common dialog: {},noticsflag: {}", zwyDialogCount, dialogCount, noticeFlagCount);

    }


    @Override
    public void packageData(PackageDataEvent e) {
        //解析数据,判断设置是否支持超链接
        DynamicObject data = e.getRowData();
        // Status links stay active only for failed states: declarestatus for declarefailed,
        // paystatus for payfailed or yypayfailed, matching billListHyperLinkClick.
        String declarestatus = data.getString("declarestatus");
        String paystatus = data.getString("paystatus");
        List<String> nolinks = new ArrayList<>(12);
        if (!StringUtils.equals("declarefailed", declarestatus)) {
            nolinks.add("declarestatus");
        }
        if (!StringUtils.equals("payfailed", paystatus) && !StringUtils.equals("yypayfailed", paystatus)) {
            nolinks.add("paystatus");
        }
        if (nolinks.size() > 0) {
            e.setNoLinkKey(nolinks);
        }

        //处理操作列的显示
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("sjfk".equals(columnDesc.getKey())) {
            String sbbId = data.getString("id");
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            // Item 0 shows only for rows whose sign info carries sjfkxx_tag, captioned "查看" for
            // declared rows and "处理" otherwise.
            if (ifCacheExistZwySpecialDialog(sbbId)) {
                operationColItems.get(0).setForeColor("#2b87f3");
                if ("declared".equals(declarestatus)) {
                    operationColItems.get(0).setOperationName(new LocaleString(
                            ResManager.loadKDString(
                                    "查看",
                                    "TaxTsateDeclareList2Plugin_8",
                                    "taxc-tsate-formplugin"
                            )

                    ));
                } else {
                    operationColItems.get(0).setOperationName(new LocaleString(
                            ResManager.loadKDString(
                                    "处理",
                                    "TaxTsateDeclareList2Plugin_9",
                                    "taxc-tsate-formplugin"
                            )

                    ));
                }
            } else {
                operationColItems.get(0).setVisible(false);
            }
            // Item 1 shows when the popup status was INIT or SELECTED and the row is not declared;
            // e.g. cache "|42|57|" and row 42 gives "|42|", which matches.
            operationColItems.get(1).setVisible(ifCacheExistDialogStatus(Long.parseLong(sbbId)) && !"declared".equals(declarestatus));
        } else if ("riskcontent".equals(columnDesc.getKey())) {
            // Rows whose risk content is "normal" get no link on that column.
            if ("normal".equals(e.getFormatValue())) {
                e.getNoLinkKey().add("riskcontent");
            }
        } else if ("noticeflag".equals(columnDesc.getKey())) {
            // The notice item shows only when cacheNoticeFlag marked the row.
            boolean showflag = getNoticeFlag(data.getLong("id"));
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            operationColItems.get(0).setVisible(showflag);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every close callback refreshes the list, including "commonclose" from showTargetForm and
        // CLOSECALLBACK_DIALOG from dealSjtc with or without returned data.
        BillList billList = this.getView().getControl("billlistap");
        if (closedCallBackEvent.getActionId().equals(CLOSECALLBACK_DIALOG)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                billList.refresh();
                return;
            }
        }
        billList.refresh();
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // Registers this plugin as the F7-selection listener of the filter container
        // filtercontainerap.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }


    /**
     * 刷新申报状态信息
     *
     * @param selectedRows
     */
    private void refreshStatus(ListSelectedRowCollection selectedRows) {
        // Sends one query message per running execution record tied to a declaration, so that the
        // status of ZLSB, ZLJK and YYJK tasks is polled again.
        List<Long> selectDeclaredRows = new ArrayList<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            Object[] selectPrimaryKeys = selectedRows.getPrimaryKeyValues();
            // Primary keys are cast to Long, which assumes the list's keys are Long values.
            selectDeclaredRows = Arrays.stream(selectPrimaryKeys).map(pk -> (Long) pk).collect(Collectors.toList());
        }
        //查询运行中的 ZLSB、ZLJK、YYJK 执行记录
        DynamicObjectCollection records = TsateDeclareRecordBusiness.queryAllRunningRecordByTimeOrSbbid(
                TaskConstant.TASK_REFRESH_TIMEOUT, TaskConstant.TASK_REFRESH_BEFORTIMEOUT,
                Arrays.asList(ExecuteTypeEnums.ZLSB, ExecuteTypeEnums.ZLJK, ExecuteTypeEnums.YYJK)
                , selectDeclaredRows);
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        //所有运行中申报主表
        List<Long> runningSbbids = records.stream().map(record -> record.getLong("sbbid")).collect(Collectors.toList());
        // Only declarations that still load are processed; records whose declaration is gone are
        // ignored.
        List<DynamicObject> dynamicObjects = DeclarationMainFormBusniess.queryByIdsNotThrowEx(runningSbbids);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        //申报记录
        Map<String, DynamicObject> recordMap = records.stream().filter(record ->
                StringUtils.isNotBlank(record.getString("sbbid"))).collect(Collectors.toMap(record -> record.getString("sbbid"), Function.identity(), (key1, key2) -> key2));
        TsateCommonConfig config = TsateCommonConfig.getInstance();
        for (DynamicObject mainObj : dynamicObjects) {
            DynamicObject recordObj = recordMap.get(mainObj.getString("id"));
            if (recordObj == null) {
                continue;
            }
            // A fresh messageId is generated for each message; transrc is always the ZLSB key and
            // isQuery is true, while key and recordid vary by case below.
            Map<String, Object> customMap = new JSONObject();
            customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            customMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            customMap.put("isQuery", true);
            customMap.put("businessId", mainObj.getString("id"));

            Long orgId = mainObj.getLong("org.id");
            String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(mainObj);
            // Declarations whose organization and type resolve to no supplier are skipped without
            // a message.
            SupplierEnum supplier = config.getSupplier(orgId, DeclareTypeEnum.valueOfCode(declareType));
            if (supplier == null) {
                continue;
            }

            String sbStatus = mainObj.getString("declarestatus");
            String kkStatus = mainObj.getString("paystatus");
            //如果是统一申报单据 更新关联关系
            if (("qtsf_tysbb".equals(declareType) || "qtsf_fsstysbb".equals(declareType)) && SupplierEnum.SZYH == supplier) {
                DynamicObject tysbbDeclare = dealTysbb(mainObj);
                if (tysbbDeclare != null) {
                    //添加关联关系id
                    customMap.put("relationid", tysbbDeclare.getLong("id"));
                }
            }
            try {
                // A declared but unpaid row under CLOUDCC or SZYH is queried as a payment (ZLJK)
                // regardless of the running record's own type; other rows use the key mapped from
                // the record's executetype.
                if (StringUtils.equals(sbStatus, "declared") &&
                        StringUtils.equals(kkStatus, "unpaid") &&
                        (SupplierEnum.CLOUDCC == supplier || SupplierEnum.SZYH == supplier)) {
                    customMap.put("key", ExecuteTypeEnums.ZLJK.getKey());
                    customMap.put("recordid", recordObj.getLong("id"));
                    JobUtils.sendMessage(customMap);
                } else {
                    String executeType = recordObj.getString("executetype");
                    customMap.put("recordid", recordObj.getLong("id"));
                    customMap.put("key", ExecuteTypeEnums.getKeyByExecuteType(executeType));
                    JobUtils.sendMessage(customMap);
                }
            } catch (Exception ex) {
                // A failed send is logged and the loop moves on, so one failure does not stop the
                // messages for the other rows.
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }

    /**
     * Defaults to attaching the "commonclose" callback, which makes closedCallBack refresh the
     * list after the form closes.
     */
    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams) {
        showTargetForm(pkId, formId, caption, customParams, true);
    }

    /**
     * Opens formId in view mode as a modal child of this page, loading the record pkId; the
     * caption and custom params are set only when given.
     */
    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams, boolean callback) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(formId);
        if (StringUtils.isNotBlank(caption)) {
            showParameter.setCaption(caption);
        }
        if (callback) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "commonclose");
            showParameter.setCloseCallBack(closeCallBack);
        }

        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(pkId);
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Exactly one detail becomes an error notification; zero (including null) or several details
     * open the bos_operationresult form, with title and list passed as custom params.
     */
    protected void showTip(String title, List<String> details) {
        if (details == null) {
            details = Collections.EMPTY_LIST;
        }
        if (details.size() == 1) {
            this.getView().showErrorNotification(details.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(true);
            parameters.setCaption(ResManager.loadKDString("业务提示", "TaxTsateDeclareList2Plugin_10", "taxc-tsate-formplugin"));
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", details);
            this.getView().showForm(parameters);
        }

    }

    /**
     * Returns an empty list both when no permission result comes back and when the user has all
     * organizations, so callers check ifHasAllPermission first where that matters.
     */
    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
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
     * Only the all-organizations flag is returned; individual permitted organizations come from
     * getOrgListHasPermission.
     */
    private boolean ifHasAllPermission() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        return hasPermOrgs.hasAllOrgPerm();
    }


    /**
     * Copies the configured type id set into a list for use as an "in" filter value and for combo
     * items.
     */
    private List<String> getTemplateTypeList() {
        Set<String> set = TsateChannelBusiness.getAllDeclareTYpeIdFromBaseConfig();
        List<String> list = new ArrayList<>(20);
        list.addAll(set);
        return list;
    }

    /**
     * Opens the refund URL stored in the focused row's first sign-info record; if there is no
     * record, no sjfkxx_tag or no parsable JSON, nothing happens.
     */
    private void dealSjfkxx() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin"));
            return;
        }
        // Even with several rows selected only the focused row is used.
        Object sbbId = billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject[] fkxx = TsateSignInfoBusiness.queryBySbbid(String.valueOf(sbbId));
        if (fkxx != null && fkxx.length > 0) {
            String sjfkxx = fkxx[0].getString("sjfkxx_tag");
            if (EmptyCheckUtils.isNotEmpty(sjfkxx)) {
                Map<String, Object> returnMap = JsonUtil.fromJson(sjfkxx, Map.class);
                if (returnMap != null) {
                    Map<String, Object> taxRefundRsp = (Map<String, Object>) returnMap.get("taxRefundRsp");
                    // The URL comes from taxRefundRsp.taxRefundUrl; a missing key becomes the
                    // string "null" through String.valueOf.
                    String taxRefundUrl = String.valueOf(taxRefundRsp.get("taxRefundUrl"));

                    try {
                        //配置了转发域名时替换地址的域名部分
                        String proxyDomain = TsateCommonConfig.getInstance().getPramSettingValue("zwy_sjfk_proxy");
                        // With a proxy domain D, a URL whose path is "/x/y" and query "t=1"
                        // becomes D + "/x/y?t=1"; the original host and port are dropped.
                        if (kd.bos.util.StringUtils.isNotEmpty(proxyDomain)) {
                            URL url = new URL(taxRefundUrl);
                            String path = url.getPath(); //     /xxxx/xxxx
                            String query = url.getQuery(); //  token=xxxx&t=xxxx
                            //以转发域名开头
                            StringBuilder newUrl = new StringBuilder(proxyDomain);
                            if (path != null) {
                                //拼接路径
                                newUrl.append(path);
                            }
                            if (query != null) {
                                //拼接参数
                                newUrl.append("?").append(query);
                            }
                            taxRefundUrl = newUrl.toString();
                        }
                    } catch (Exception e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }

                    getView().openUrl(taxRefundUrl);
                }
            }
        }
    }

    /**
     * Opens the popup dialog form for one declaration, using the latest popup data to choose the
     * form, its mode and its caption.
     */
    private void dealSjtc(Long declareId) {
        DynamicObject popupData = TasteDeclarePopupBusiness.queryNowPopupData(String.valueOf(declareId));
        if (popupData == null) {
            getView().showTipNotification(ResManager.loadKDString("该申报表不存在弹窗设置，请刷新界面。", "TaxTsateDeclareList2Plugin_26", "taxc-tsate-formplugin"));
            return;
        }
        String status = popupData.getString(POPPUP_STATUS);
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // INIT opens the form for a new entry, SELECTED or USED for editing; any other status
        // returns silently without a tip.
        if (PoppupStatusEnum.INIT.getCode().equalsIgnoreCase(status)) {
            param.setStatus(OperationStatus.ADDNEW);
        } else if (PoppupStatusEnum.SELECTED.getCode().equalsIgnoreCase(status) || PoppupStatusEnum.USED.getCode().equalsIgnoreCase(status)) {
            param.setStatus(OperationStatus.EDIT);
        } else {
            return;
        }
        String channel = popupData.getString("channel");
        String popupDataTag = popupData.getString("popupdata_tag");
        String formId;

        //包含 ckywqksm 与 jxse 的弹框数据不区分渠道
        if (popupDataTag.contains("ckywqksm") && popupDataTag.contains("jxse")) {
            formId = "tsate_popup_ckyw_qxy";
        } else if (String.valueOf(SupplierEnum.YZF.getId()).equals(channel)) {
            formId = "tsate_popup_yzf";
        } else {
            formId = "tsate_dynamic_popup_qxy";
        }
        LOGGER.info("获取弹框数据{}，展示弹框{}", popupDataTag, formId);
        //弹框标题取项目名称
        JSONObject popJson = JSONObject.parseObject(popupDataTag);
        if (popJson.containsKey("taxDialogDto")) {
            JSONObject dto = popJson.getJSONObject("taxDialogDto");
            TaxDialogPopupVo taxDialogPopupVo = JSON.toJavaObject(dto, TaxDialogPopupVo.class);
            if (taxDialogPopupVo != null && StringUtil.isNotEmpty(taxDialogPopupVo.getProjectName())) {
                param.setCaption(new LocaleString(taxDialogPopupVo.getProjectName()).getLocaleValue());
            }
        }
        // The organization id for the dialog is read from tsate_multideclare_list and passed only
        // when that row exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tsate_multideclare_list", "org.id",
                new QFilter[]{new QFilter("id", "=", declareId)});
        // The CLOSECALLBACK_DIALOG callback makes closedCallBack refresh the list after the dialog
        // closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_DIALOG);
        param.setCloseCallBack(closeCallBack);
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        customParams.put("sbbid", declareId.toString());
        if (ObjectUtils.isNotEmpty(dynamicObject)) {
            customParams.put("orgId", dynamicObject.getLong("org.id"));
        }
        // 附带最近一次失败的申报记录id
        DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(declareId);
        LOGGER.info("申报表id" + declareId);

        if (declareMain != null) {
            //获取最近的失败申报记录
            DynamicObjectCollection objCols = TsateDeclareRecordBusiness.queryBySbbIdExecuteStatusDescByCreateTime(declareMain.getString("id"), ExecuteStatusEnum.FAIL, ExecuteTypeEnums.ZLSB);
            if (!CollectionUtils.isEmpty(objCols)) {
                Long pkId = objCols.get(0).getLong("id");
                LOGGER.info("pkId" + pkId);
                customParams.put("pkId", pkId.toString());
            }
        }

        param.setCustomParams(customParams);
        getView().showForm(param);
    }

    /**
     * 查询同组织、所属期内未申报的另一种统一申报表, 其渠道为 SZYH 时返回
     *
     * @param declare 申报表
     * @return 对应的统一申报表, 不存在时为 null
     */
    private DynamicObject dealTysbb(DynamicObject declare) {
        // Any exception inside is logged with a fixed message and treated as no counterpart, so
        // refreshStatus still sends its message without relationid.
        try {
            if (declare == null) {
                return null;
            }
            //查询条件有组织、税种、所属期
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
            // Candidates must share the organization, lie within this declaration's period, have
            // declaretype other than "0", billstatus C and not be declared yet; loadSingle returns
            // one of them.
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");

            String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            QFilter typeFilter;
            //qtsf_fsstysbb 与 qtsf_tysbb 互相对应
            if ("qtsf_fsstysbb".equals(declareType)) {
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            } else {
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");

            }
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
            QFilter declareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"),
                    new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, declareStatusQfilter});
            if (tysbDeclare == null) {
                return null;
            }
            //查询其对应的申报渠道
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            //仅 SZYH 渠道返回
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return null;
            }
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("合并处理失败", "TaxTsateDeclareList2Plugin_27", "taxc-tsate-formplugin"));
        }
        return null;
    }

    /**
     * Shows the processing log of the execution record matching the declaration's current status;
     * a missing declaration returns quietly, and a missing record or empty deallog shows a tip.
     */
    private void openNotice(Long sbbid) {
        //获取单据的申报状态
        DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbid);
        if (declareMain == null) {
            return;
        }
        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareMain.getString("declarestatus"));
        //获取申报状态对应的申报记录
        DynamicObject record = TsateDeclareRecordBusiness.getRecordBySbbid(sbbid, declareStatus);
        if (record != null) {
            String log = record.getString("deallog");
            if (kd.bos.util.StringUtils.isNotEmpty(log)) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("channel", getPageCache().get("current_channel"));
                customParams.put("nsrsbh", "");
                // Opened without a close callback and with an empty nsrsbh, so closing it leaves
                // the list as it is.
                showTargetForm(record.getLong("id"), "tsate_msg_yjbs", null, customParams, false);
                return;
            }
        }
        getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息，请刷新界面", "TaxTsateDeclareList2Plugin_28", "taxc-tsate-formplugin"));
    }


    /**
     * 根据组织配置按钮
     *
     * @param orgIds orgIds
     */
    private void btnSetting(List<Long> orgIds) {
        // All five buttons start hidden; each organization can only switch a button on, so the
        // result is an OR over organizations. E.g. one org with YZF and another with SZYH shows
        // btn_undo and btn_szyhplatform and hides the other three.
        Map<String, Boolean> btnConfig = new HashMap<>(8);
        btnConfig.put(BTN_CANCELYYJK, false);
        btnConfig.put(BTN_YYJK, false);
        btnConfig.put(BTN_REFRESH_ZWY, false);
        btnConfig.put(BTN_SZYH, false);
        btnConfig.put(BTN_UNDO, false);
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        // Only organizations present in this map are checked; an empty map leaves all five buttons
        // hidden.
        Map<Long, Long> orgTopTaxOfficeIds = cfg.getTopTaxofficeId(orgIds);
        for (Map.Entry<Long, Long> item : orgTopTaxOfficeIds.entrySet()) {
            Long orgId = item.getKey();
            Long topTaxOfficeId = item.getValue();
            //组织对应的所有渠道
            Set<SupplierEnum> suppliers = cfg.getAllSupplier(orgId);
            //所属浙江且存在 ZWY 渠道: btn_cancelyyjk、btn_yyjk 可见
            if (TAXOFFICE_ID_ZHEJIANG.equals(topTaxOfficeId) &&
                    suppliers.contains(SupplierEnum.ZWY)) {
                btnConfig.put(BTN_CANCELYYJK, true);
                btnConfig.put(BTN_YYJK, true);
            }
            //任一渠道支持同步状态时更新申报状态按钮可见
            if (!btnConfig.get(BTN_REFRESH_ZWY)) {
                Set<SupplierEnum> syncStatusSupports = new SyncCancelStatusServiceImpl().getSupportSuppliers();
                for (SupplierEnum itemSupplier : suppliers) {
                    if (syncStatusSupports.contains(itemSupplier)) {
                        btnConfig.put(BTN_REFRESH_ZWY, true);
                        break;
                    }
                }
            }
            //SZYH 或 CLOUDCC 渠道: btn_szyhplatform 可见
            if (suppliers.contains(SupplierEnum.SZYH) || suppliers.contains(SupplierEnum.CLOUDCC)) {
                btnConfig.put(BTN_SZYH, true);
            }
            //YZF 或 GXSJ 渠道: btn_undo 可见
            if (suppliers.contains(SupplierEnum.YZF) || suppliers.contains(SupplierEnum.GXSJ)) {
                btnConfig.put(BTN_UNDO, true);
            }
        }
        Set<String> hidden = new HashSet<>(8);
        Set<String> show = new HashSet<>(8);
        for (Map.Entry<String, Boolean> entry : btnConfig.entrySet()) {
            if (entry.getValue()) {
                show.add(entry.getKey());
            } else {
                hidden.add(entry.getKey());
            }
        }
        // Hidden and shown keys are applied in two batched setVisible calls.
        if (hidden.size() > 0) {
            this.getView().setVisible(false, hidden.toArray(new String[0]));
        }
        if (show.size() > 0) {
            this.getView().setVisible(true, show.toArray(new String[0]));
        }
    }

    /**
     * Marks declarations whose popup status is INIT or SELECTED; USED rows, which dealSjtc can
     * still open, are not marked. Returns the number of statuses queried, not the number marked.
     */
    private int cacheDialogStatus(List<Long> declareIds) {
        // The leading "|" and a "|" after each id let lookups match "|id|", so id 12 does not
        // match inside "|123|".
        StringBuilder sb = new StringBuilder("|");
        Map<Long, PoppupStatusEnum> dialogDeclareStatus = TasteDeclarePopupBusiness.querySbPopupStatus(declareIds);
        for (Map.Entry<Long, PoppupStatusEnum> entry : dialogDeclareStatus.entrySet()) {
            Long sbbid = entry.getKey();
            PoppupStatusEnum status = entry.getValue();
            if (PoppupStatusEnum.INIT == status || PoppupStatusEnum.SELECTED == status) {
                sb.append(sbbid).append("|");
            }
        }
        getPageCache().put("dialogstatus", sb.toString());
        return dialogDeclareStatus.size();
    }

    private boolean ifCacheExistDialogStatus(Long declareId) {
        // A missing or blank cache entry means no row is marked.
        String cache = getPageCache().get("dialogstatus");
        if (StringUtil.isBlank(cache)) {
            return false;
        }
        String compare = "|" + declareId + "|";
        return cache.contains(compare);
    }

    /**
     * Marks declarations whose sign info has a non-empty sjfkxx_tag; an id may be appended more
     * than once, which does not affect lookups. Returns the number of sign-info rows read.
     */
    private int cacheZwySpecialDialog(List<String> declareIds) {
        DynamicObject[] dyns = TsateSignInfoBusiness.queryBySbbidsDescModifytime(declareIds);
        StringBuilder sb = new StringBuilder("|");
        for (DynamicObject dyn : dyns) {
            if (!EmptyCheckUtils.isEmpty(dyn.getString("sjfkxx_tag"))) {
                String sbbid = dyn.getString("sbbid");
                sb.append(sbbid).append("|");
            }
        }
        getPageCache().put("zwydialogstatus", sb.toString());
        return dyns.length;
    }

    /**
     * Uses the same "|id|" match as ifCacheExistDialogStatus against the zwydialogstatus entry.
     */
    private boolean ifCacheExistZwySpecialDialog(String declareId) {
        String sbbids = getPageCache().get("zwydialogstatus");
        if (StringUtil.isBlank(sbbids)) {
            return false;
        }
        String compare = "|" + declareId + "|";
        return sbbids.contains(compare);
    }

    /**
     * 缓存通知标识
     *
     * @param declareList declareIds
     * @return
     */
    private int cacheNoticeFlag(List<Long> declareList) {
        // Marks a declaration when its newest ZLSB record in the execution status matching its
        // declaration status has a non-empty deallog. Returns the size of the input list, or 0
        // without writing the cache when the ids or the records are empty.
        List<String> declareIds = declareList.stream().map(id -> id + "").collect(Collectors.toList());
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareList);
        if (CollectionUtils.isEmpty(declareIds)) {
            return 0;
        }
        DynamicObject[] records = TsateDeclareRecordBusiness.loadBySbbIdsAndExecuteType(declareIds, ExecuteTypeEnums.ZLSB);
        if (records == null || records.length == 0) {
            return 0;
        }
        //key 申报表id,value 该申报表的申报记录
        Map<String, List<DynamicObject>> recordsMap = new HashMap<>(64);
        for (DynamicObject recordDyn : records) {
            String sbbid = recordDyn.getString("sbbid");
            List<DynamicObject> declareRecords = recordsMap.computeIfAbsent(sbbid, k -> new ArrayList<>(8));
            declareRecords.add(recordDyn);
        }
        Map<Long, Boolean> declareNoticeFlag = new HashMap<>(64);
        for (DynamicObject declareDyn : declares) {
            Long declareId = declareDyn.getLong("id");
            DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareDyn.getString("declarestatus"));
            ExecuteStatusEnum executeStatus = TsateDeclareRecordBusiness.getExecuteStatusByDeclareStatus(declareStatus);
            // Declaration statuses with no mapped execution status are left unmarked.
            if (executeStatus == null) {
                continue;
            }
            List<DynamicObject> declareRecords = recordsMap.get(declareId + "");
            if (declareRecords == null) {
                continue;
            }
            DynamicObject selectRecord = null;
            for (DynamicObject filterDeclareDyn : declareRecords) {
                ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfId(filterDeclareDyn.getLong("tasktype.id"));
                // Records are rechecked by tasktype and anything other than ZLSB is skipped.
                if (ExecuteTypeEnums.ZLSB != executeType) {
                    continue;
                }
                String recordStatus = filterDeclareDyn.getString("executestatus");
                Date createTime = filterDeclareDyn.getDate("createtime");
                // Among records with the matching status the latest createtime wins: records
                // created at t1 and t2 with t1 before t2 select the t2 record.
                if (executeStatus.getCode().equals(recordStatus)) {
                    if (selectRecord == null) {
                        selectRecord = filterDeclareDyn;
                    } else {
                        Date selectCreateTime = selectRecord.getDate("createtime");
                        //取创建时间最晚的记录
                        if (selectCreateTime.before(createTime)) {
                            selectRecord = filterDeclareDyn;
                        }
                    }
                }
            }
            if (selectRecord != null) {
                String log = selectRecord.getString("deallog");
                declareNoticeFlag.put(declareId, StringUtil.isNotEmpty(log));
            } else {
                declareNoticeFlag.put(declareId, false);
            }
        }
        StringBuilder sb = new StringBuilder("|");
        for (Map.Entry<Long, Boolean> item : declareNoticeFlag.entrySet()) {
            if (item.getValue()) {
                sb.append(item.getKey()).append("|");
            }
        }
        getPageCache().put("noticeflag", sb.toString());
        return declareList.size();
    }

    /**
     * Read by packageData for the noticeflag column; a blank entry means no notice link is shown.
     */
    private boolean getNoticeFlag(Long declareId) {
        String cacheIds = getPageCache().get("noticeflag");
        if (StringUtil.isBlank(cacheIds)) {
            return false;
        }
        String key = "|" + declareId + "|";
        return cacheIds.contains(key);
    }
}
