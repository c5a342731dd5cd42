/*
 * Runs the list page for tsate_declare_config records: it sets up the org filter, limits rows to
 * the user's permitted orgs, opens related forms from hyperlinks, and starts background jobs for
 * verification, login-info sync and account checks. filterContainerInit builds the org combo and
 * default filter values and keeps them in the page cache. setFilter adds the permission filter and
 * stores the page's final filters in a static map keyed by page id. The refresh toolbar item reads
 * that map through refreshStatus to poll the rows still being verified, and destroy clears the
 * page's entry. afterDoOperation picks the follow-up work by operation key.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.OrgUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 申报信息
 */
public class DeclareInfoConfigListPlugin extends AbstractListPlugin {

	/**
	 * Built once per plugin instance by filterContainerInit, holding "fastfilter" and
	 * "customfilter" lists of column default values; the null check there keeps it from being
	 * rebuilt.
	 */
	private Map<String, List<Map<String, List<Object>>>> filterValues = null;
	/**
	 * Points at the same list stored under "customfilter" in filterValues.
	 */
	private List<Map<String, List<Object>>> customfilter = null;
	/**
	 * Set by getOrgField to the name of the first property that references bos_org; stays null
	 * when none exists, which turns off the org filter setup.
	 */
	private String orgField = null;
	/**
	 * Shared by every instance of this plugin and keyed by page id. setFilter writes the page's
	 * final filter list here, and refreshStatus reads it back so the status poll covers the same
	 * rows the list shows. A page's entry is released when the page is destroyed.
	 */
	private static Map<String, Object> cacheQFilterMap = new ConcurrentHashMap<>(16);
	/**
	 * Entity that hasQxyChannelByTaxOffice queries to find the channels configured for a tax
	 * authority.
	 */
	public final static String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Gets the list control whose bind listener triggers the export operations requested
		// through custom params.
		super.afterCreateNewData(e);
		BillList billList = this.getControl("billlistap");
		// This runs after every data bind. The export operations run on the first bind only.
		billList.addAfterBindDataListener(v -> {
			// 导出
			if ("1".equals(this.getPageCache().get("exported"))) {
				return;
			}
			this.getPageCache().put("exported", "1");
			// Either or both exports run, depending on which custom param is non-blank.
			ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
			String exportlist = (String)listShowParameter.getCustomParam("exportlist");
			String exportlistbyselectfields = (String)listShowParameter.getCustomParam("exportlistbyselectfields");
			if(StringUtils.isNotBlank(exportlist)){
				this.getView().invokeOperation("exportlist");
			}
			if(StringUtils.isNotBlank(exportlistbyselectfields)){
				this.getView().invokeOperation("exportlistbyselectfields");
			}
		});
	}

	@Override
	public void destroy() {
		super.destroy();
		// Without this removal, the static map would keep each closed page's filter list.
		cacheQFilterMap.remove(getPageCache().getPageId());
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookup lists keep the platform's default filter setup.
		if (listShowParameter.isLookUp()) {
			return;
		}
		// Called for its side effect of setting orgField; the return value is ignored here.
		this.getOrgField();
		if (orgField == null) {
			return;
		}
		CommonFilterColumn orgColumn = this.getOrgFilterColumn(filterColumnList);
		if (orgColumn == null) {
			return;
		}

		// Default org comes from the page cache first, otherwise the first combo item; with no
		// cache and no combos it stays null.
		List<ComboItem> combos = this.getOrgComboItem();
		String defaultOrg = this.getPageCache().get("CACHE_DEFAULT_ORG");
		if (defaultOrg == null && !combos.isEmpty()) {
			defaultOrg = combos.get(0).getValue();
		}
		// Turns the org column into a drop-down limited to the orgs that getOrgComboItem returns.
		orgColumn.setDefaultValue(defaultOrg);
		orgColumn.setType("enum");
		orgColumn.setComboItems(combos);
		if (filterValues == null) {
			filterValues = new HashMap<String, List<Map<String, List<Object>>>>();
			filterValues.put("fastfilter", new ArrayList<Map<String, List<Object>>>());
			filterValues.put("customfilter", new ArrayList<Map<String, List<Object>>>());
			// Each column gets a FieldName entry; only columns that end up with a Value are added
			// to customfilter. The org column always gets the default org, while other columns use
			// their own defaults if they have any.
			for (FilterColumn filterColumn : filterColumnList) {
				Map<String, List<Object>> columnFilter = new HashMap<String, List<Object>>();
				List<Object> fieldName = new ArrayList<>();
				fieldName.add(filterColumn.getFieldName());
				columnFilter.put("FieldName", fieldName);
				if (filterColumn.getFieldName().startsWith(this.orgField + ".")) {
					List<Object> value = new ArrayList<>();
					value.add(defaultOrg);
					columnFilter.put("Value", value);
				} else if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
					columnFilter.put("Value", filterColumn.getDefaultValues());
				}
				if (columnFilter.get("Value") != null) {
					filterValues.get("customfilter").add(columnFilter);
				}
			}
			customfilter = filterValues.get("customfilter");
			String customfilterSer = SerializationUtils.toJsonString(customfilter);
			// The serialized filter and the chosen org are cached so later requests on the same
			// page can read them.
			this.getPageCache().put("customfilter", customfilterSer);
			this.getPageCache().put("CACHE_DEFAULT_ORG", defaultOrg);
			this.getPageCache().put("verifyOrg", defaultOrg);
		}
	}
	
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The row is loaded before the field is checked, because the nsrmc and validatestatus
        // branches both need the row's org.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tsate_declare_config");
        DynamicObject org = object.getDynamicObject("org");
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // nsrmc opens the org's tax info home page instead of the default hyperlink behavior.
        if("nsrmc".equals(fieldName)) {
        	args.setCancel(true);
        	showTargetForm(org.getLong("id"));
        } else if ("validatestatus".equals(fieldName)) {
        	// Finds the org's most recent data-verification (SJYZ) record by createtime descending
        	// and opens it; nothing opens when there is none, and the default click is not
        	// cancelled here.
        	DynamicObjectCollection objs = QueryServiceHelper.query("tsate_declare_record", "id", new QFilter[]{new QFilter("org", "=", org.getLong("id")).and(new QFilter("executetype", "=", "SJYZ"))}, "createtime desc");
        	if (!CollectionUtils.isEmpty(objs)) {
        		showTargetForm(objs.get(0).getLong("id"), "tsate_declare_record");
        	}
        } else if ("org_name".equals(fieldName)) {
        	args.setCancel(true);
        	// org_name opens the clicked config itself in view mode.
        	showTargetForm((Long)getFocusRowPkId(), "tsate_declare_config");
        }
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Null means the user has all-org permission; otherwise this is the list of permitted org
		// ids.
		List<Long> orgIds = getOrgListHasPermission();
		List<QFilter> qFilters = e.getQFilters();
		if (!CollectionUtils.isEmpty(qFilters)) {
			// Any existing filter on an "org." property, such as one from the org filter column,
			// counts as an org restriction, so the permission filter is skipped.
			Boolean isHasOrg = qFilters.stream().filter(o -> o.getProperty().startsWith("org.")).findFirst().isPresent();
			// A null orgIds means full org permission, so no org restriction is added. An empty
			// list (no permitted orgs) restricts the list to no org.
			if (!isHasOrg && orgIds != null) {
				// Example: with permitted orgs [101, 102] and no org filter, this adds org in
				// (101, 102).
				e.getQFilters().add(new QFilter("org", "in", orgIds));
			}
		} else {
			if (orgIds != null) {
				e.getQFilters().add(new QFilter("org", "in", orgIds));
			}
		}
		// The live filter list is stored, so refreshStatus sees exactly what this method built for
		// the page.
		cacheQFilterMap.put(getPageCache().getPageId(), e.getQFilters());
	}

	public void itemClick(ItemClickEvent evt) {
		BillList billlist = this.getControl("billlistap");
		if ("tblrefresh".equals(evt.getItemKey())) {
			// The list is refreshed first; refreshStatus then submits query jobs for rows still
			// marked as verifying.
			billlist.refresh();
			this.refreshStatus();
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Follow-up work runs only for a successful operation.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}
		BillList billlist = this.getControl("billlistap");
		if ("sjyz".equals(args.getOperateKey())) {
			ListSelectedRowCollection list = billlist.getSelectedRows();
			if (list == null || list.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "DeclareInfoConfigListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
				return;
			}
			// Maps each org to its unified social code, which becomes the taxpayer number in the
			// job params; when orgs are duplicated, the first row wins. If the query returns
			// nothing, the whole branch is skipped without a message.
			DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org, unifiedsocialcode", null);
			if (!CollectionUtils.isEmpty(taxOrgs)) {
				Map<Long, String> taxOrgMap = taxOrgs.stream().collect(Collectors.toMap(o -> o.getLong("org"), o -> o.getString("unifiedsocialcode"), (key1, key2) -> key1));
				Object pkIds = list.getPrimaryKeyValues();
				DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"),
						new QFilter[] { new QFilter("id", "in", pkIds).and(new QFilter("validatestatus", "!=", "3"))});
				if (configs != null && configs.length > 0) {
					for (DynamicObject obj : configs) {
						Map<String, Object> paramMap = new HashMap<>();
						DynamicObject org = obj.getDynamicObject("org");
						paramMap.put("nsrsbh", taxOrgMap.get(org.getLong("id")));
						// One SJYZ record is created per config before its job is submitted, and
						// the job carries that record's id.
						DynamicObject[] recordLog = assembleDeclareRecord(org.getLong("id"), "SJYZ");
						DynamicObject recordObj = recordLog[0];
						paramMap.put("recordid", recordObj.getLong("id"));
						paramMap.put("key", "verify");
						paramMap.put("configid", obj.getLong("id"));
						// The tax period is the previous calendar month: run in March, skssqq is
						// the first day of February and skssqz is its last day, both formatted
						// yyyy-MM-dd.
						Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
						Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1));
						paramMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
						paramMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
						paramMap.put("type", "zzsybnsr");
						// Setting status "3" here, then saving after the loop, marks the rows as
						// verifying, so a repeated sjyz skips them.
						obj.set("validatestatus", "3");
						paramMap.put("supplier", SupplierEnum.ZWY.getCode());
						JobUtils.submitJob(paramMap);
					}
					SaveServiceHelper.save(configs);
					this.getView().showSuccessNotification(ResManager.loadKDString("数据验证中，请稍后刷新查看验证结果或前往任务监控中心查看进度。", "DeclareInfoConfigListPlugin_1", "taxc-tsate-formplugin", new Object[0]));
					billlist.refresh();
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("选择的记录都在验证中，不允许重复验证。", "DeclareInfoConfigListPlugin_2", "taxc-tsate-formplugin", new Object[0]));
					return;
				}
				
			}
		} else if ("importdata".equals(args.getOperateKey())) {
			// One sync message is sent to the QXY supplier for each config the import saved
			// successfully.
			List<Object> declareConfigIds = args.getOperationResult().getSuccessPkIds();
			for(Object declareConfigId:declareConfigIds){
				TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
				msg.setTsateDeclareConfigId((Long)declareConfigId);
				msg.setActionSourceId(this.getClass().getName());
				msg.setExecuteTypeEnum(ExecuteTypeEnums.TGZHGL);
				msg.setAction("syncQsLoginInfoAction");
				msg.setSupplierEnum(SupplierEnum.QXY);
				IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
				sender.send(msg);
			}
		} else if ("checkaccount".equalsIgnoreCase(args.getOperateKey())) {
			// Account checking starts from the list's current selection, not from the operation's
			// pk ids.
			checkSelectedRowAccount();
		}
	}

	/**
	 * 账密检查操作
	 */
	public void checkSelectedRowAccount() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (CollectionUtils.isEmpty(selectedRows)) {
			return;
		}
		List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
		// Loads the selected configs and builds lookups by id: the full object and the org name.
		DynamicObject[] declareConfigs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tsate_declare_config"));
		Map<Long, DynamicObject> declareConfigMap = Arrays.stream(declareConfigs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		// 申报配置信息id和企业组织名称映射map
		Map<Long, String> idOrgNameMap = Arrays.stream(declareConfigs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("org.name"), (k1, k2) -> k1));
		// For each config id this gives a string array; only arrays of length 2 are used, and
		// index 1 is the taxpayer number.
		Map<Long, String[]> nsrInfo = TsateCompanyInfoBusiness.getNsrInfo(Arrays.stream(declareConfigs).collect(Collectors.toList()));
		List<String> nsrsbhList = new ArrayList<>(nsrInfo.values().stream().filter(m -> m.length == 2).map(strings -> strings[1]).distinct().collect(Collectors.toList()));
		// Register rows with a non-empty authorization code count as created on the channel side.
		DynamicObjectCollection declareRegister = QueryServiceHelper.query("tsate_declare_register", "id,authorizationcode,nsrsbh", new QFilter("nsrsbh", "in", nsrsbhList).toArray());
		List<String> nsrsbhAfterQuery = declareRegister.stream().filter(m -> org.apache.commons.lang3.StringUtils.isNotEmpty(m.getString("authorizationcode"))).map(m -> m.getString("nsrsbh")).collect(Collectors.toList());
		// 剩下的是没有授权码的纳税人识别号
		nsrsbhList.removeAll(nsrsbhAfterQuery);
		Map<Long, String> errorIdMap = new HashMap<>(8);
		// Configs whose taxpayer number has no authorization code are collected with their org
		// name for the first error message.
		for (Map.Entry<Long, String[]> entry : nsrInfo.entrySet()) {
			String[] value = entry.getValue();
			if (value.length == 2 && nsrsbhList.contains(value[1])) {
				String orgName = idOrgNameMap.get(entry.getKey());
				errorIdMap.put(entry.getKey(), orgName);
			}
		}
		List<String> errorMsg = new ArrayList<>(8);
		// 作业提交的入参map
		Map<String, Object> needCheckIdMap = new HashMap<>(8);
		// Each selected row ends in exactly one outcome: an error message for a missing channel
		// ID, for no QXY channel or for missing taxpayer info, or an entry in the job params.
		for (ListSelectedRow selectedRow : selectedRows) {
			long id = Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()));
			// 1.通道侧未创建企业ID的提示用户
			if (errorIdMap.containsKey(id)) {
				String orgName = errorIdMap.get(id);
				String msg = String.format(ResManager.loadKDString("%s未在通道侧创建企业ID，请维护正确的税局登陆配置信息后点击【保存】创建。", "DeclareInfoConfigListPlugin_3", "taxc-tsate-formplugin", new Object[0]), orgName);
				errorMsg.add(msg);
				continue;
			}
			DynamicObject declareConfig = declareConfigMap.get(id);
			long taxOffice = declareConfig.getLong("taxorgan.id");
			// 2.根据税务机关查询申报通道里有没有QXY通道，没有则提示不支持账密检查功能
			boolean hasQxyChannel = hasQxyChannelByTaxOffice(taxOffice);
			if (!hasQxyChannel) {
				String msg = String.format(ResManager.loadKDString("%s通道未支持账密检查功能，敬请期待上线。", "DeclareInfoConfigListPlugin_4", "taxc-tsate-formplugin", new Object[0]), declareConfig.getString("org.name"));
				errorMsg.add(msg);
				continue;
			}
			// 3.有，加入待检查列表
			String[] strings = nsrInfo.get(id);
			if (strings == null || strings.length != 2) {
				errorMsg.add(String.format(ResManager.loadKDString("%s未维护纳税人信息，请先维护税务组织信息。", "DeclareInfoConfigListPlugin_8", "taxc-tsate-formplugin", new Object[0]), declareConfig.getString("org.name")));
				continue;
			}
			String nsrsbh = strings[1];
			// Job params map config id, as a string, to taxpayer number.
			needCheckIdMap.put(String.valueOf(id), nsrsbh);
		}
		// 提交账密检查作业
		if (MapUtils.isNotEmpty(needCheckIdMap)) {
			JobUtils.submitCheckAccountJob(needCheckIdMap);
		}
		if (!CollectionUtils.isEmpty(errorMsg)) {
			// Example: 5 rows selected with 2 errors gives a summary of 5 selected, 2 failed and 3
			// checking; the 3 job ids are reported as successes.
			List<Object> successPkIds = needCheckIdMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
			String msg = String.format(ResManager.loadKDString("共选择%1$s 条税务组织数据， %2$s条账目检查失败，%3$s条数据账密检查中，请稍后刷新界面查看账密检查结果。", "DeclareInfoConfigListPlugin_5", "taxc-tsate-formplugin", new Object[0]), selectedRows.size(), errorMsg.size(), selectedRows.size() - errorMsg.size());
			String operateName = ResManager.loadKDString("账密检查", "DeclareInfoConfigListPlugin_6", "taxc-tsate-formplugin", new Object[0]);
			OperationResult fatalErrorOperateResult = OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsg, msg, declareConfigs.length, successPkIds);
			getView().showOperationResult(fatalErrorOperateResult);
		} else {
			// No errors here, so the checking count equals the number of selected rows.
			String msg = String.format(ResManager.loadKDString("共选择%1$s 条税务组织数据，%2$s条数据账密检查中，请稍后刷新界面查看账密检查结果。", "DeclareInfoConfigListPlugin_7", "taxc-tsate-formplugin", new Object[0]), selectedRows.size(), selectedRows.size() - errorMsg.size());
			getView().showSuccessNotification(msg);
		}

	}

	/**
	 * 寻找税务机关下有没有QXY通道
	 */
	private boolean hasQxyChannelByTaxOffice(Long taxOffice) {
		// The check is made against the parent tax authority of the given office; with a null
		// office, the filter compares against null.
		Long taxOfficeId = null;
		if (taxOffice != null) {
			taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOffice);
		}
		// Requires an enabled channel row for that authority whose declare channel is QXY and is
		// itself enabled.
		QFilter qFilter = new QFilter("taxorgancopy.fbasedataid", "=", taxOfficeId).and("enable", "=", "1")
				.and("declarechannel", "=", SupplierEnum.QXY.getId()).and(new QFilter("declarechannel.enable", "=", "1"));
		return QueryServiceHelper.exists(TSATE_DECLARE_CHANNEL, new QFilter[]{qFilter});
	}
	private String getOrgField() {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_config");
		DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
		// Stops at the first bos_org base-data property; when none is found, orgField keeps its
		// earlier value.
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

	private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
		for (FilterColumn filterColumn : filterColumnList) {
			// Only a CommonFilterColumn on a sub-field of the org property qualifies; the first
			// match wins.
			if (filterColumn.getFieldName().startsWith(orgField + ".") && filterColumn instanceof CommonFilterColumn) {
				return (CommonFilterColumn) filterColumn;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<ComboItem> getOrgComboItem() {
		String orgListCache = "orgListCache";
		String orgListCacheString = this.getPageCache().get(orgListCache);
		List<Map<String, String>> orgList = new ArrayList<>();
		// A missing cache entry or a cached empty list ("[]") both cause a fresh query, so an
		// empty result is never reused.
		if (orgListCacheString == null || org.apache.commons.lang3.StringUtils.equals(orgListCacheString, "[]")) {
			orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(),
					new String[] { "tsate_declare_config" }, null,null);
			this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
		} else {
			// Deserializes back into a plain ArrayList of the cached org entries, hence the
			// unchecked warning suppression.
			orgList = SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
		}
		return OrgUtils.getComboItems(orgList);
	}
	
	/**
	 * 打开报税申报信息首页
	 */
	private void showTargetForm(Long orgId) {
		// The home page opens only when a tctb_tax_main row exists for the org; otherwise the
		// click does nothing.
		DynamicObject obj = QueryServiceHelper.queryOne("tctb_tax_main", "id", new QFilter[] {
				new QFilter("orgid", "=", orgId)
		});
		if (obj != null) {
			FormShowParameter showParameter =new FormShowParameter();
			showParameter.setFormId("tctb_tax_info_home");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setShowTitle(true);
	        // The org id is passed as a string custom param, and the close callback is tagged
	        // "taxOrgInfo".
	        showParameter.setCustomParam("listOrgId", String.valueOf(orgId));
	        CloseCallBack closeCallBack = new CloseCallBack(this, "taxOrgInfo");
	        showParameter.setCloseCallBack(closeCallBack);
	        this.getView().showForm(showParameter);
		}
	}
	
	/**
	 * 打开单据
	 */
	private void showTargetForm(Long pkId, String formId) {
		BillShowParameter showParameter = new BillShowParameter();
	    showParameter.setStatus(OperationStatus.VIEW);
	    showParameter.setFormId(formId);
	    // Setting the parent page ties the opened bill to this list page.
	    showParameter.setParentPageId(this.getView().getPageId());
	    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    showParameter.setPkId(pkId);
	    this.getView().showForm(showParameter);
	}
	
	private static DynamicObject[] assembleDeclareRecord(Long orgId, String executeType) {
		// Builds a PROCESSING record with billstatus "C" and the ZWY channel for the given org and
		// execute type, leaving the tax period and type empty.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq",null);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        dynamicObject.set("skssqz",null);
        dynamicObject.set("type",null);
        dynamicObject.set("billstatus","C");
        dynamicObject.set("executetype", executeType);
        dynamicObject.set("channel", SupplierEnum.ZWY.getCode());
        // The first save persists the new record; the number is then taken for the saved object.
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        dynamicObject = objs[0];
        // The number getNumber takes becomes the billno.
        String number = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", number);
       // A second save stores the billno; callers take element 0 of the result as the record.
       return SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}
	
	@SuppressWarnings("unchecked")
	private void refreshStatus() {
		List<QFilter> qFilters = new ArrayList<>();
		// Only configs marked as verifying are polled, narrowed by the page's cached filters when
		// setFilter has stored any.
		QFilter qFilter = new QFilter("validatestatus", "=", "3");
		qFilters.add(qFilter);
		if (cacheQFilterMap.get(this.getPageCache().getPageId()) != null) {
			// The cached filters are copied into a new list, so the cached list itself is never
			// modified.
			qFilters.addAll((List<QFilter>) cacheQFilterMap.get(this.getPageCache().getPageId()));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"),
				qFilters.toArray(new QFilter[qFilters.size()]));
		if (!CollectionUtils.isEmpty(dynamicObjects)) {
			List<Long> orgIds = dynamicObjects.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
			Map<Long, String> taxOrgMap = getTaxOrgMap(orgIds);
			// Only records created in the current calendar month with executestatus PROCESSING and
			// executetype "SJYZ" are picked up.
			DynamicObjectCollection records = QueryServiceHelper.query("tsate_declare_record", "id, org, executestatus, type, executetype", 
					new QFilter[] {new QFilter("org", "in", orgIds).and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()))
							.and(new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date())))
							.and(new QFilter("createtime", "<=", DateUtils.getLastDateOfMonth(new Date())))
							.and(new QFilter("executetype", "=", "SJYZ"))});
			if (!CollectionUtils.isEmpty(records)) {
				// Groups the matching records by org; configs with no matching record are skipped.
				Map<Long, List<DynamicObject>> recordMap = records.stream().collect(Collectors.groupingBy(a -> a.getLong("org")));
				for (DynamicObject obj : dynamicObjects) {
					List<DynamicObject> recordObjs = recordMap.get(obj.getLong("org"));
					if (CollectionUtils.isEmpty(recordObjs)) {
						continue;
					}
					// Each matching record gets its own query job, with isQuery set and the same
					// previous-month period used when sjyz submitted it.
					for (DynamicObject record : recordObjs) {
						Map<String, Object> customMap = new JSONObject();
						Long orgId = record.getLong("org");
						customMap.put("recordid", record.getLong("id"));
						customMap.put("key", "verify");
						customMap.put("isQuery", true);
						customMap.put("nsrsbh", taxOrgMap.get(orgId));
						// formPkId carries the config id alongside the record id.
						customMap.put("formPkId", obj.get("id"));
						Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
						Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1));
						customMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
						customMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
						customMap.put("type", "zzsybnsr");
						customMap.put("supplier", SupplierEnum.ZWY.getCode());
						JobUtils.submitJob(customMap);
					}
				}
			}
		}
		
	}

	private Map<Long, String> getTaxOrgMap(List<Long> orgIds) {
		// Empty or unmatched orgs produce an empty map, never null; for a duplicate org, the first
		// unified social code is kept.
		DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org, unifiedsocialcode", 
				new QFilter[] {new QFilter("org", "in", orgIds)});
		Map<Long, String> taxOrgMap = new HashMap<>();
		if (!CollectionUtils.isEmpty(taxOrgs)) {
			taxOrgMap = taxOrgs.stream().collect(Collectors.toMap(o -> o.getLong("org"), o -> o.getString("unifiedsocialcode"), (key1, key2) -> key1));
		}
		return taxOrgMap;
	}
	

	/**
	 * 根据当前用户获取有权限的组织id，拥有全部组织权限时返回 null
	 */
	private List<Long> getOrgListHasPermission() {
		// Stays null for all-org permission; otherwise becomes a list, which is empty when the
		// permission tree returns no orgs.
		List<Long> orgIds = null;
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		// A null permission result is handled like full permission and returns null.
		if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
			orgIds = new ArrayList<>();
			DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
			if (!CollectionUtils.isEmpty(col)) {
				for (DynamicObject obj : col) {
					orgIds.add(obj.getLong("id"));
				}
			}
		}
		return orgIds;
	}

	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
       // List rows come from DeclareInfoConfigListDataProvider instead of the default provider.
       args.setListDataProvider(new DeclareInfoConfigListDataProvider());
    }
}
