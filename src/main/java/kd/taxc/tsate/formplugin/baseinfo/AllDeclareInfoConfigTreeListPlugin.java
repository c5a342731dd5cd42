/*
 * Runs a tree-plus-list page of declaration login configurations. The tree groups records by login
 * category, and the chosen group decides which bill form is used to create, import, export, copy
 * or open records. registerListener wires up toolbar and tree clicks. beforeCreateListColumns and
 * afterBindData show the account-check columns and the checkaccount button only for the QYS
 * category, and afterBindData also focuses the first group on first load using a page-cache flag.
 * beforeDoOperation routes toolbar operations to forms, and closedCallBack refreshes the list
 * after an import. A successful checkaccount operation runs checkSelectedRowAccount, which screens
 * the selected rows and submits a background job for those that pass.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 申报数据管理界面 树形面板
 */
public class AllDeclareInfoConfigTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    /**
     * Operate key for copying one record into a new bill; beforeDoOperation checks it separately
     * from the tree-dependent keys.
     */
    protected static final String COPY = "copy";

    /**
     * Entity of declaration channel records; hasQxyChannelByTaxOffice asks whether a matching one
     * exists.
     */
    public static final String TSATE_DECLARE_CHANNEL="tsate_declare_channel";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are registered here, but itemClick and treeNodeClick only pass the event
        // on to the base class.
        this.addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Runs after the base class has built the tree toolbar, so the flexpanel_treebtn panel it
        // created ends up hidden.
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanel_treebtn"});
    }
 
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        String currentNodeId = (String) getTreeModel().getCurrentNodeId();
        // Stays false unless the current node maps to QYS, so a null node, the root, or an id with
        // no category hides both check columns.
        boolean show = false;
        if (currentNodeId != null) {
            LoginCategoryFormEnum categoryFormEnum = LoginCategoryFormEnum.getCategoryByGroupId(currentNodeId);
            if (categoryFormEnum != null) {
                if (categoryFormEnum == LoginCategoryFormEnum.QYS) {
                    show = true;
                } else {
                    show = false;
                }
            }
        }
        for (IListColumn listColumn : listColumns) {
            if ("checkresult".equals(listColumn.getListFieldKey())
                || "accountchecktime".equals(listColumn.getListFieldKey())) {
                // Visibility here takes an int, so true becomes 1 and false becomes 0.
                listColumn.setVisible(show ? 1 : 0);
            }
        }
        // The syncstatus column is removed unless the root org's bdm parameter syncaccountway is
        // "1", and it is also removed whenever the focused node is the fixed id below. For
        // example, a flag of "1" with another node focused keeps the column, while a flag of "0"
        // always drops it.
        String syncFlag = (String) SystemParamUtil.getAppParameter("bdm", "syncaccountway",
            OrgUnitServiceHelper.getRootOrgId());
        TreeView tree = this.getView().getControl("treeview");
        String id = tree.getTreeState().getFocusNodeId();
        if (!"1".equals(syncFlag) || "2215408186503069696".equals(id)) {
            listColumns.removeIf(item -> "syncstatus".equals(item.getListFieldKey()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String currentNodeId = (String) getTreeModel().getCurrentNodeId();
        // Hiding first on every bind resets the button, so it does not stay visible after moving
        // from a QYS group to another group.
        getView().setVisible(Boolean.FALSE, new String[] {"checkaccount"});
        if (currentNodeId != null) {
            LoginCategoryFormEnum categoryFormEnum = LoginCategoryFormEnum.getCategoryByGroupId(currentNodeId);
            if (categoryFormEnum != null) {
                if (categoryFormEnum == LoginCategoryFormEnum.QYS) {
                    getView().setVisible(Boolean.TRUE, new String[] {"checkaccount"});
                }
            }
        }
        // Runs on every bind, but the pageInit cache entry limits the focus change to the first
        // bind of the page.
        focusOnQsNodeIfPageFirstInit();
    }

    /**
     * 当列表界面第一进入时将焦点聚焦到企业税分组，并刷新单据列表
     */
    private void focusOnQsNodeIfPageFirstInit() {
        // The flag is stored before the simulated click below, so any rebind that click causes
        // already finds "1" and does not refocus.
        String pageInit = this.getPageCache().get("pageInit");
        if (!"1".equals(pageInit)) {
            this.getPageCache().put("pageInit", "1");
            TreeNode root = getTreeModel().getRoot();
            if (root != null && root.getChildren().size() > 0) {
                // The first child of the root is taken as the starting group. If the tree has no
                // children, nothing is focused.
                TreeNode qsNode = getTreeModel().getRoot().getChildren().get(0);
                getTreeModel().setCurrentNodeId(qsNode.getId());
                this.getTreeListView().getTreeView().focusNode(qsNode);
                // Simulates a user click with the parent and node ids, so the list reloads for
                // that group, not only the highlight.
                this.getTreeListView().getTreeView().treeNodeClick(root.getId(), qsNode.getId());
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Any F7 field whose name contains "org" gets the OrgUtils organisation filter added on
        // top of the base filter.
        if(args.getFieldName().contains("org")){
            OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a present, successful result triggers the check. beforeDoOperation has already
        // cancelled checkaccount for groups other than QYS.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            if ("checkaccount".equalsIgnoreCase(operateKey)) {
                checkSelectedRowAccount();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations, which carry just an operate key, are routed here.
        if (args.getSource() instanceof Donothing) {
            String operationKey = ((Donothing)args.getSource()).getOperateKey();
            // Shared by the new-bill and copy branches below, which both open a BillShowParameter.
            BillShowParameter baseShowParameter = new BillShowParameter();

            // These five keys need a concrete login-category group, because the group's form id
            // becomes the target form.
            if ("tnew".equals(operationKey) || "importdata1".equals(operationKey)
                || "exportlistbyselectfields1".equals(operationKey) || "exportlist1".equals(operationKey)
                || "checkaccount".equals(operationKey)) {
                String currentNodeId = (String)getTreeModel().getCurrentNodeId();
                TreeNode root = getTreeModel().getRoot();
                // Looks up the current node up to 100 levels deep. If it is the root, no category
                // applies, so the operation is cancelled with an error.
                TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
                if (root.getId().equals(currentNode.getId())) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("请先选择登录类型分组子节点。", "AllDeclareInfoConfigTreeListPlugin_0",
                            "taxc-tsate-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The node id is parsed to a long to find its category. Every branch below uses
                // that category's form id.
                LoginCategoryFormEnum categoryFormEnum =
                    LoginCategoryFormEnum.getCategoryByGroupId(Long.parseLong(currentNodeId));
                String formId = categoryFormEnum.getFormId();
                // 新增
                if ("tnew".equals(operationKey)) {
                    // Opens an empty bill of the category's own form in a new main tab.
                    baseShowParameter.setFormId(formId);
                    baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    baseShowParameter.setStatus(OperationStatus.ADDNEW);
                    getView().showForm(baseShowParameter);
                }
                // 导入
                else if ("importdata1".equals(operationKey)) {
                    // 导入界面
                    args.setCancel(true);
                    // Cancelling stops the standard operation. bos_importstart then opens modally
                    // with the category form id and its display name.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("bos_importstart");
                    showParameter.setCustomParam("BillFormId", formId);
                    showParameter.setCustomParam("ListName", categoryFormEnum.getFormName().loadKDString());
                    // 自定义插件
                    String importPlugin = categoryFormEnum.getImportplugin();
                    // When the category names an import plugin class, one enabled plugin entry is
                    // passed so the import form loads it.
                    if (StringUtil.isNotEmpty(importPlugin)) {
                        List<Map<String, Object>> plugins = new ArrayList<>();
                        HashMap<String, Object> plugin = new HashMap<>();
                        plugin.put("Enabled", Boolean.TRUE);
                        plugin.put("ClassName", importPlugin);
                        plugins.add(plugin);
                        showParameter.setCustomParam("plugins", plugins);
                    }
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // closedCallBack matches this closeImport id and refreshes the list.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "closeImport"));
                    getView().showForm(showParameter);
                }
                // 按所选字段导出
                else if ("exportlistbyselectfields1".equals(operationKey)) {
                    // The key without its "1" suffix is handed to the hidden export list as the
                    // action to perform.
                    openExportList(formId, "exportlistbyselectfields");
                }
                // 全部数据导出
                else if ("exportlist1".equals(operationKey)) {
                    openExportList(formId, "exportlist");
                }
                //账密检查
                else if ("checkaccount".equals(operationKey)) {
                    // Account checks apply only to QYS groups. For QYS the operation goes on, and
                    // afterDoOperation runs checkSelectedRowAccount.
                    if(categoryFormEnum != LoginCategoryFormEnum.QYS ){
                        getView().showErrorNotification(
                                ResManager.loadKDString("请先选择企业税登录类型分组子节点。", "AllDeclareInfoConfigTreeListPlugin_1",
                                        "taxc-tsate-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // Copy ignores the tree selection; the form comes from the copied record's own group.
            if (COPY.equals(operationKey)) {
                // 单据复制
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // Zero rows or several rows show a tip and return, so only exactly one selected
                // record goes on to be copied.
                if (primaryKeyValues.length != 1) {
                    getView().showTipNotification(
                        ResManager.loadKDString("不支持批量复制，请重新选择数据。", "AllDeclareInfoConfigTreeListPlugin_2",
                            "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
                // Reads the record's group from tsate_declare_config_all to find its category
                // form.
                DynamicObject configObject = QueryServiceHelper.queryOne("tsate_declare_config_all", "group,org",
                    new QFilter[] {new QFilter("id", "=", primaryKeyValues[0])});
                String formId =
                    LoginCategoryFormEnum.getCategoryByGroupId(configObject.getLong("group")).getFormId();
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                // These flags, with the source pkId set below, go to the ADDNEW form so it can
                // fill itself as a copy of that record.
                baseShowParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
                baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
                baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow", Boolean.FALSE);
                baseShowParameter.setPkId(primaryKeyValues[0]);
                getView().showForm(baseShowParameter);
            }
        }
    }

    // 导出
    private void openExportList(String entityId, String action) {
        // Opens a bos_list of the given entity inside the innerlist container at 1 by 1 size, so
        // it is barely visible. The action key is passed as a custom param with the value "true".
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entityId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("innerlist");
        StyleCss inlineCss = showParameter.getOpenStyle().getInlineStyleCss();
        // Reuses any existing inline style and only sets its size, creating one when there is
        // none.
        if (inlineCss == null) {
            inlineCss = new StyleCss();
        }
        inlineCss.setHeight("1");
        inlineCss.setWidth("1");
        showParameter.getOpenStyle().setInlineStyleCss(inlineCss);

        showParameter.setCloseCallBack(new CloseCallBack(this, "closeExport"));
        showParameter.setCustomParam(action, "true");

        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // Each primary key is cast to Long, and the selected ids go to the export list as its
        // selected rows.
        List<Long> pkidList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(x -> (Long)x)
            .collect(Collectors.toList());
        showParameter.setSelectedRows(pkidList.toArray());

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the import callback is acted on: the list is refreshed so that imported records
        // appear.
        if ("closeImport".equals(evt.getActionId())) {
            // 关闭导入页面刷新数据
            BillList list = this.getControl("billlistap");
            list.refresh();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled. The row is opened in its own category form
        // instead of the list's entity.
        args.setCancel(true);
        BillList list =  this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        // Fetches group and org of the clicked row. group picks the form, and org is passed on as
        // orgid.
        DynamicObject configObject = QueryServiceHelper.queryOne("tsate_declare_config_all", "group,org",
            new QFilter[] {new QFilter("id", "=", pkid)});
        Long groupId = configObject.getLong("group");
        String formId = LoginCategoryFormEnum.getCategoryByGroupId(groupId).getFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Users who hold this permission item for the list entity in tsate open the bill in EDIT;
        // everyone else opens it in VIEW.
        Boolean modifyPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            "tsate", list.getEntityId(), "4715a0df000000ac");
        showParameter.setStatus(modifyPermission ? OperationStatus.EDIT : OperationStatus.VIEW);
        Map<String, Object> customParams =  new HashMap<>(16);
        // org is passed as a string under the custom param orgid.
        customParams.put("orgid",configObject.getString("org"));
        showParameter.setCustomParams(customParams);

        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swaps the platform's default provider for AllDeclareInfoConfigListDataProvider, which
        // supplies the rows of this list.
        args.setListDataProvider(new AllDeclareInfoConfigListDataProvider());
    }
    

    /**
     * 账号检查
     */
    public void checkSelectedRowAccount() {
        // Loads the selected configs, screens each row against three checks, sends the passing
        // rows to JobUtils.submitCheckAccountJob and reports the failures.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Without a selection, no job is submitted and no message is shown.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        List<Object> ids =
            selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Full tsate_declare_config records are loaded for the selected ids and indexed by id for
        // the row loop below.
        DynamicObject[] declareConfigs = BusinessDataServiceHelper.load(ids.toArray(),
            EntityMetadataCache.getDataEntityType("tsate_declare_config"));
        Map<Long, DynamicObject> declareConfigMap = Arrays.stream(declareConfigs)
            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, String> idOrgNameMap = Arrays.stream(declareConfigs)
            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("org.name"), (k1, k2) -> k1));
        // Maps each config id to a String array. Only arrays of length 2 are used, and index 1
        // holds the nsrsbh.
        Map<Long, String[]> nsrInfo =
            TsateCompanyInfoBusiness.getNsrInfo(Arrays.stream(declareConfigs).collect(Collectors.toList()));
        // The list holds distinct values and is wrapped in an ArrayList, because removeAll later
        // changes it.
        List<String> nsrsbhList = new ArrayList<>(nsrInfo.values().stream().filter(m -> m.length == 2)
            .map(strings -> strings[1]).distinct().collect(Collectors.toList()));
        // Fetches register rows for these nsrsbh values along with their authorizationcode.
        DynamicObjectCollection declareRegister =
            QueryServiceHelper.query("tsate_declare_register", "id,authorizationcode,nsrsbh",
                new QFilter("nsrsbh", "in", nsrsbhList).toArray());
        List<String> nsrsbhAfterQuery =
            declareRegister.stream().filter(m -> StringUtils.isNotEmpty(m.getString("authorizationcode")))
                .map(m -> m.getString("nsrsbh")).collect(Collectors.toList());
        // What remains are the nsrsbh values that have no register row with a non-empty
        // authorizationcode. For example, with A and B selected, A registered with a code and B
        // with an empty one, only B remains, so B's configs go into errorIdMap.
        nsrsbhList.removeAll(nsrsbhAfterQuery);
        Map<Long, String> errorIdMap = new HashMap<>(8);
        for (Map.Entry<Long, String[]> entry : nsrInfo.entrySet()) {
            String[] value = entry.getValue();
            if (value.length == 2 && nsrsbhList.contains(value[1])) {
                String orgName = idOrgNameMap.get(entry.getKey());
                errorIdMap.put(entry.getKey(), orgName);
            }
        }
        List<String> errorMsg = new ArrayList<>(8);
        Map<String, Object> needCheckIdMap = new HashMap<>(8);
        // Each row faces three checks in order: missing enterprise id, no supported channel, no
        // taxpayer info. The first failure adds one message and skips the row.
        for (ListSelectedRow selectedRow : selectedRows) {
            // Going through String.valueOf makes the id a long whatever numeric type the key has,
            // to match the Long map keys.
            long id = Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()));
            if (errorIdMap.containsKey(id)) {
                String orgName = errorIdMap.get(id);
                String msg = String.format(
                    ResManager.loadKDString("%s未在通道侧创建企业ID，请维护正确的税局登陆配置信息后点击【保存】创建。",
                        "AllDeclareInfoConfigTreeListPlugin_3", "taxc-tsate-formplugin"),
                    orgName);
                errorMsg.add(msg);
                continue;
            }
            DynamicObject declareConfig = declareConfigMap.get(id);
            // The tax office id is turned into a parent authority before the channel lookup.
            long taxOffice = declareConfig.getLong("taxorgan.id");
            boolean hasQxyChannel = hasQxyChannelByTaxOffice(taxOffice);
            if (hasQxyChannel == false) {
                String msg = String.format(
                    ResManager.loadKDString("%s的通道未支持账密检查功能，敬请期待上线。",
                        "AllDeclareInfoConfigTreeListPlugin_4", "taxc-tsate-formplugin"),
                    declareConfig.getString("org.name"));
                errorMsg.add(msg);
                continue;
            }
            // A null or wrong-length array means the taxpayer info is missing, so the row cannot
            // get an nsrsbh.
            String[] strings = nsrInfo.get(id);
            if (strings == null || strings.length != 2) {
                errorMsg.add(String.format(ResManager.loadKDString("%s未维护纳税人信息，请先维护税务组织信息。",
                    "AllDeclareInfoConfigTreeListPlugin_7", "taxc-tsate-formplugin"), declareConfig.getString("org.name")));
                continue;
            }
            String nsrsbh = strings[1];
            // Keys are string ids and values are nsrsbh, which is the payload passed to the job.
            needCheckIdMap.put(String.valueOf(id), nsrsbh);
        }
        // The job is submitted before any message is shown, even when every row failed and the map
        // is empty.
        JobUtils.submitCheckAccountJob(needCheckIdMap);
        if (CollectionUtils.isEmpty(errorMsg) == false) {
            // Ids that passed the screening are listed as successes in the operation result.
            List<Object> successPkIds =
                needCheckIdMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            // Counts come from the selection size. For example, 5 selected with 2 errors gives 5,
            // 2 and 3.
            String msg = String.format(
                ResManager.loadKDString(
                    "共选择%1$s 条税务组织数据， %2$s条账目检查失败，%3$s条数据账密检查中，请稍后刷新界面查看账密检查结果。",
                    "AllDeclareInfoConfigTreeListPlugin_5", "taxc-tsate-formplugin"),
                selectedRows.size(), errorMsg.size(), selectedRows.size() - errorMsg.size());
            String operateName = ResManager.loadKDString("账密检查", "DeclareInfoConfigListPlugin_6",
                "taxc-tsate-formplugin", new Object[0]);
            // declareConfigs.length, the number of loaded records, is used as the total for the
            // result dialog.
            OperationResult fatalErrorOperateResult = OperationResultHelper
                .getFatalErrorOperateResult(operateName, errorMsg, msg, declareConfigs.length, successPkIds);
            this.getView().showOperationResult(fatalErrorOperateResult);
        } else {
            // Here errorMsg is empty, so the second count always equals the number of selected
            // rows.
            String msg = String.format(ResManager.loadKDString(
                "共选择%1$s 条税务组织数据，%2$s条数据账密检查中，请稍后刷新界面查看账密检查结果。", "AllDeclareInfoConfigTreeListPlugin_6",
                "taxc-tsate-formplugin"), selectedRows.size(), selectedRows.size() - errorMsg.size());
            this.getView().showSuccessNotification(msg);
        }
    }

    /**
     * 通过 taxoffice查询能否支持检查账目
     */
    private boolean hasQxyChannelByTaxOffice(Long taxOffice) {
        // The given office is mapped to its parent tax authority; a null input leaves the id null.
        Long taxOfficeId = null;
        if (taxOffice != null) {
            taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOffice);
        }
        // True only if an enabled channel record lists that authority in taxorgancopy, has
        // declarechannel set to the QXY supplier, and that channel is itself enabled.
        QFilter qFilter =
            new QFilter("taxorgancopy.fbasedataid", "=", taxOfficeId)
                .and("enable", "=", "1")
                .and("declarechannel", "=", SupplierEnum.QXY.getId())
                .and(new QFilter("declarechannel.enable", "=", "1"));
        return QueryServiceHelper.exists(TSATE_DECLARE_CHANNEL, new QFilter[]{qFilter});
    }
}
