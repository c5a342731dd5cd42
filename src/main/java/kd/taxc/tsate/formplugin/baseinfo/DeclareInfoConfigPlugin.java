/*
 * Drives the card for configuring a tax-bureau declaration login, linking its organisation,
 * tax-office, login-type and account fields. Choosing an organisation refreshes a supplier set
 * cached in the page cache and fills the tax office, taxpayer name and taxpayer number. Choosing a
 * tax office narrows the logintype combo to the values listed in matching tsate_declare_base rows,
 * and logintype then drives which fields are required or visible. The toolbar save may ask for
 * confirmation first; it then clicks this form's save button and runs save on the parent view.
 * After a successful save, taxpayer data is pushed to each linked channel except QXY. Page-cache
 * keys shared across methods are the supplier JSON, a one-shot dimensionChanged flag, and
 * loadtb-<tab> ids for pages embedded in tabs.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 申报登录信息配置
 **/
public class DeclareInfoConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {

	private static Log LOGGER = LogFactory.getLog(DeclareInfoConfigPlugin.class);
	/**
	 * Any change to one of these properties resets validatestatus to 0 in propertyChanged, so a
	 * login that was already validated must be validated again.
	 */
	private static final String[] LOGIN_FIELDS = {"org", "taxorgan", "logintype", "taxusername", "taxpassword", "telephone", "taxmanname",
			"taxmanpassword", "capassword", "jghm", "jgport"};
	/**
	 * Cleared to null whenever the organisation changes, before values for the new organisation
	 * are looked up.
	 */
	private static final String[] NULL_FIELDS = {"taxorgan", "nsrsbh", "nsrmc"};
	/**
	 * The channels checked by getNeedSyncData to decide whether a saved configuration must be
	 * pushed to a channel.
	 */
	private static final List<SupplierEnum> CHANNELS = Arrays.asList(SupplierEnum.YZF, SupplierEnum.QXY);
	public static final String BTN_SAVE = "btn_save";
	public static final String BTN_SAVE_CALLBACKID = "btn_save_callbackid";
	/**
	 * Page-cache key for a JSON object that maps one organisation id (as text) to that
	 * organisation's supplier names.
	 */
	private static final String CACHEKEY_ORGSUPPLIER = "cache_key_supplier";
	private  static final String TABAP = "tabap";
	/**
	 * Maps a tab key of the tabap container to the form shown inside that tab; showPage looks up
	 * the target form here.
	 */
	private final static Map<String,String> TAB_MAP=new HashMap<>();

	static {
		TAB_MAP.put("registe", "tsate_tgzh_regist");
		TAB_MAP.put("dlsj","tsate_taxoffice_login");
		TAB_MAP.put("tjtgzh","tsate_add_tgzh");
		TAB_MAP.put("tjyz","tsate_tgzh_login_success");
	}

	@Override
	public void initialize() {
		super.initialize();
		// The same plugin instance filters the F7 lists of taxorgan, org and tgzhconfig in
		// beforeF7Select.
		BasedataEdit basedataEdit = getControl("taxorgan");//税务机关
		basedataEdit.addBeforeF7SelectListener(this);
		//「组织」字段
		BasedataEdit orgEdit = this.getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
		BasedataEdit taxOfficeLocation = this.getControl("tgzhconfig");
		taxOfficeLocation.addBeforeF7SelectListener(this);
		addItemClickListeners(BTN_SAVE);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//主工具栏
		addItemClickListeners("tbmain");
		// Tab switches reach tabSelected, which loads the page mapped in TAB_MAP for the chosen
		// tab.
		addTabSelectListener(this,TABAP);
	}

	private void addTabSelectListener(TabSelectListener form,String... tabName){
		for (int i = 0; i < tabName.length; i++) {
			Tab tab = this.getControl(tabName[i]);
			if(tab!=null){
				tab.addTabSelectListener(form);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals(evt.getItemKey(), BTN_SAVE)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_SAVE_CALLBACKID, this);
			// The confirmation text depends on accountstatus: an empty value or 0 gives the
			// message about creating the channel account, and any other value gives the message
			// about updating it. Saving continues only through confirmCallBack.
			if(getModel().getDataEntity().getBoolean("specificsubjectlogin")){
				String accountStatus = getModel().getDataEntity().getString("accountstatus");
				String confirmTip;
				if(!kd.bos.util.StringUtils.isEmpty(accountStatus)&&!"0".equals(accountStatus)) {
					confirmTip = ResManager.loadKDString("修改特定主体登录配置，将向直连通道商更新修改后的数据，可前往<报税任务监控>查询操作日志，请确认是否保存。",
							"DeclareInfoConfigPlugin_8", "taxc-tsate-formplugin");
				}else{
					confirmTip = ResManager.loadKDString("特定主体登录配置需要向直连通道商传递“税局登录配置相关信息”创建账号，保存时触发，成功后更新“账号状态”字段值为“已创建”，可前往“报税任务监控”查询操作日志，请确认是否保存。",
							"DeclareInfoConfigPlugin_7", "taxc-tsate-formplugin");
				}
				getView().showConfirm(confirmTip,MessageBoxOptions.OKCancel,ConfirmTypes.Default,confirmCallBacks);

			}else{
				invokeSaveOp();
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if(StringUtils.equals(messageBoxClosedEvent.getCallBackId(),BTN_SAVE_CALLBACKID)) {
			// Cancelling the confirmation leaves the data unsaved; only Yes continues to
			// invokeSaveOp.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				invokeSaveOp();
			}
		}
	}

	/**
	 * Runs the save twice over: it clicks this form's own save button, then calls save on the
	 * parent view with an option carrying the dimension flag.
	 */
	private void invokeSaveOp(){
		Button btn = getView().getControl("save");
		btn.click();
		OperateOption operateOption = OperateOption.create();//Save操作的参数，
		// The flag is used once. Boolean.valueOf(null) gives false when nothing is cached, and the
		// key is removed so a later save sends false unless the flag is set again.
		Boolean dimensionchanged = Boolean.valueOf(getView().getPageCache().get("dimensionChanged"));
		getView().getPageCache().remove("dimensionChanged");
		operateOption.setVariableValue("dimensionchanged", String.valueOf(dimensionchanged));
		getView().getParentView().invokeOperation("save",operateOption);
	}

	//绑定数据前 设置默认组织及登录方式相关字段
	@Override
	public void beforeBindData(EventObject e) {
		// 初始化默认组织
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String paramOrg = (String) customParams.get("orgid");
		// Uses the orgid custom parameter when present, else the organisation of the current
		// request. The candidate goes to setDefaultOrg together with the organisations the user
		// may access.
		long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
		Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
		getModel().setValue("org", orgid);
		//复制时不进行数据清空和查询
		boolean isCopy = getView().getFormShowParameter().getCustomParam("iscopy")!=null? (boolean)getView().getFormShowParameter().getCustomParam("iscopy"):false;
		// A new blank card, not a copy, starts with no login type and an empty combo. The combo
		// gets its options later from dealData in afterBindData.
		if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())&&!isCopy) {
			this.getView().setVisible(false, "jgmb","capassword");
			getModel().setValue("logintype",null);
			ComboEdit comboEdit = this.getView().getControl("logintype");
			comboEdit.setComboItems(null);
		} else {
			dealFields();
		}
		// A bound account whose registerstatus is wzc makes the registration panel show and its
		// tab load. Otherwise the panel flexpanelap1 stays hidden.
		String registerstatus = getModel().getValue("tgzhconfig")==null?"":((DynamicObject)getModel().getValue("tgzhconfig")).getString("registerstatus");
		if("wzc".equals(registerstatus)) {
			showRegiste();
		}else{
			getView().setVisible(false,"flexpanelap1");
		}
	}

	//字段值变化时联动处理
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if(Arrays.asList(LOGIN_FIELDS).contains(propName)) {
			// Clearing the changed flag right after the write keeps this automatic status reset
			// from marking the card as changed.
			getModel().setValue("validatestatus", "0");
			//字段数据没有真正改变时，规避该方法
			getModel().setDataChanged(false);
		}
		// Order matters: the supplier cache is rebuilt before the fields are filled. Filling
		// taxorgan fires propertyChanged again, which runs dealData for the new tax office.
		if (e.getProperty().getName().equals("org")) {
			setOrgSupplierCache();
			buildFormFieldValueByOrgId();
			synctofpySetting();
		} else if (propName.equals("taxorgan")) {
			dealData();
		} else if (propName.equals("logintype")) {
			dealFields();
			// Specific-subject login is only kept for logintype 7. Any other type forces it to
			// false, which in turn resets the specific-subject fields through the
			// specificsubjectlogin branch.
			if (!isPageFastLoginType()) {
				getModel().setValue("specificsubjectlogin", false);
			}
			specificFieldsVisibleSetting(propName);
		} else if (propName.equals("specificsubjectlogin")) {
			// Turning the option off clears taxofficelocation and sets specificsubjecttype to 0.
			// Turning it on sets the type to 1.
			boolean specificsubjectlogin = (boolean) getModel().getValue("specificsubjectlogin");
			if (!specificsubjectlogin) {
				getModel().setValue("taxofficelocation", null);
				getModel().setValue("specificsubjecttype", "0");
			} else {
				getModel().setValue("specificsubjecttype", "1");
			}
			specificFieldsVisibleSetting(propName);
		} else if(propName.equals("newpage")){
			taxmanFieldChangeNameByNewpage();
		} else if(propName.equals("synctofpy")){
			Boolean synctofpy = (Boolean) getModel().getValue("synctofpy");
			// Unticking synctofpy resets syncstatus to 0. A null value leaves syncstatus
			// unchanged.
			if(synctofpy!=null&&!synctofpy){
				getModel().setValue("syncstatus","0");
			}
		}else if("tgzhconfig".equals(propName)){
			// When the previous account already had registerstatus wzc, the registration page is
			// already loaded. In that case the tab is only reactivated and refreshed rather than
			// shown again.
			boolean initRegist = true;
			Object oldValue = e.getChangeSet()[0].getOldValue();
			if(oldValue!=null){
				String registerstatus = ((DynamicObject)oldValue).getString("registerstatus");
				if("wzc".equals(registerstatus)){
					initRegist=false;
				}
			}
			String registerstatus = getModel().getValue("tgzhconfig")==null?"":((DynamicObject)getModel().getValue("tgzhconfig")).getString("registerstatus");
			if("wzc".equals(registerstatus)) {
				if(initRegist) {
					showRegiste();
				}else{
					Tab tab = this.getControl(TABAP);
					tab.activeTab("registe");
					// The form action is sent so that the tab switch reaches the client within
					// this same event.
					getView().sendFormAction(getView());
					this.getView().setVisible(false,"wizardap");
				}
			}else{
				getView().setVisible(false,"flexpanelap1");
			}
		}
	}

	/**
	 * Shows the registration panel and hides wizardap. The registration tab is loaded once: a
	 * cached loadtb-registe id means the tab is only activated, otherwise showPage opens the form
	 * mapped to registe.
	 */
	private void showRegiste() {
		getView().setVisible(true,"flexpanelap1");
		String registePageId = getPageCache().get("loadtb-registe");
		if (StringUtils.isNotBlank(registePageId)) {
			Tab tab = this.getControl(TABAP);
			tab.activeTab("registe");
		} else {
			DeclareInfoConfigPlugin.showPage("AccountSelectFormPlugin", getView(), getPageCache(), "registe");
		}
		this.getView().setVisible(false,"wizardap");
	}

	/**
	 * 根据 newpage 设置报税人员字段的标题及手机号显隐
	 *
	 */
	private void taxmanFieldChangeNameByNewpage(){
		Boolean newPage = (Boolean) getModel().getValue("newpage");
		// A null newpage keeps the current captions, and the telephone rule below still runs.
		if(newPage!=null){//新版：个人用户名/个人用户密码 旧版：报税人员/报税人员密码
			TextEdit taxmanNameEdit = this.getView().getControl("taxmanname");
			TextEdit taxmanPasswordEdit = this.getView().getControl("taxmanpassword");
			String taxmanNameCaption=ResManager.loadKDString("个人用户名", "DeclareInfoConfigPlugin_11", "taxc-tsate-formplugin");
			String taxmanPasswordCaption=ResManager.loadKDString("个人用户密码", "DeclareInfoConfigPlugin_12", "taxc-tsate-formplugin");
			if(!newPage){
				taxmanNameCaption=ResManager.loadKDString("报税人员", "DeclareInfoConfigPlugin_9", "taxc-tsate-formplugin");
				taxmanPasswordCaption=ResManager.loadKDString("报税人员密码", "DeclareInfoConfigPlugin_10", "taxc-tsate-formplugin");
			}
			taxmanNameEdit.setCaption(new LocaleString(taxmanNameCaption));
			taxmanPasswordEdit.setCaption(new LocaleString(taxmanPasswordCaption));
		}
		//新版并且选择极速版的时候，隐藏手机号
		this.getView().setVisible(newPage==null || !newPage || !isPageFastLoginType(),new String[]{"telephone"});
	}

	/**
	 * Returns null when no organisation is chosen. Callers treat that as nothing to compute.
	 */
	private Long getPageOrgId() {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			return null;
		}
		return org.getLong("id");
	}

	/**
	 * Only one organisation is held at a time, because each call writes a new single-key object
	 * over the previous one. Suppliers are looked up for the CHAIN_MAINLAND taxation system.
	 */
	private void setOrgSupplierCache() {
		Long orgId = getPageOrgId();
		if (orgId == null) {
			return;
		}
		// 0 全部
		Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId,
				TaxationSysEnum.CHAIN_MAINLAND.getId());
		// 1 卡片级 缓存
		JSONObject json = new JSONObject();
		json.put(orgId.toString(), suppliers);
		LOGGER.info("缓存通道:{}", json.toJSONString());
		getPageCache().put(CACHEKEY_ORGSUPPLIER, json.toJSONString());
	}

	/**
	 * Reads the supplier set for the current organisation, rebuilding the cache when it is empty
	 * or holds another organisation's key. Example: after switching from organisation A to B, the
	 * cached object has only A's key, so the array for B is null, the cache is rebuilt for B and
	 * read again.
	 */
	private Set<SupplierEnum> getOrgSupplierCache() {
		Long orgId = getPageOrgId();
		LOGGER.info("获取缓存通道:org-{}", orgId);
		if (orgId == null) {
			// With no organisation, an empty set is returned, so the checks for QXY support are
			// false.
			return Collections.EMPTY_SET;
		}
		String jsonStr = getPageCache().get(CACHEKEY_ORGSUPPLIER);
		if (kd.bos.util.StringUtils.isEmpty(jsonStr)) {
			setOrgSupplierCache();
		}
		jsonStr = getPageCache().get(CACHEKEY_ORGSUPPLIER);
		if (kd.bos.util.StringUtils.isEmpty(jsonStr)) {
			return Collections.EMPTY_SET;
		}
		JSONObject json = JSON.parseObject(jsonStr);
		JSONArray array = json.getJSONArray(orgId.toString());
		if (array == null) {
			setOrgSupplierCache();
			jsonStr = getPageCache().get(CACHEKEY_ORGSUPPLIER);
			if (kd.bos.util.StringUtils.isEmpty(jsonStr)) {
				return Collections.EMPTY_SET;
			}
			json = JSON.parseObject(jsonStr);
			array = json.getJSONArray(orgId.toString());
		}
		Set<SupplierEnum> suppliers = new HashSet<>(8);
		if (array == null) {
			return suppliers;
		}
		// Each element is read back with SupplierEnum.valueOf, so the cached array must hold enum
		// constant names.
		for (Object item : array) {
			suppliers.add(SupplierEnum.valueOf(item.toString()));
		}
		LOGGER.info("有效通道:{}", json.toJSONString());
		return suppliers;
	}

	/**
	 * 设置纳税人名称、纳税人识别号、报税服务机关
	 */
	private void buildFormFieldValueByOrgId() {
		// The dependent fields are cleared before the null check, so removing the organisation
		// also empties the tax office, taxpayer name and number.
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		setNullValue(NULL_FIELDS);
		if (org == null) {
			return;
		}
		Long id = org.getLong("id");
		// Setting taxorgan fires propertyChanged, which runs dealData and rebuilds the login-type
		// options.
		Long taxorganId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(id);
		getModel().setValue("taxorgan", taxorganId);
		DynamicObject taxcOrgInfo = BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(id);
		// Without a taxpayer record, the name and number stay empty.
		if (taxcOrgInfo == null) {
			return;
		}
		getModel().setValue("nsrmc", taxcOrgInfo.getString("entry_taxpayer"));
		getModel().setValue("nsrsbh", taxcOrgInfo.getString("entry_unifiedsocialcode"));
	}

	private void setNullValue(String[] orgChangeFields) {
		for (String field : orgChangeFields) {
			getModel().setValue(field, null);
		}
	}

	/**
	 * 登录方式变化
	 */
	private void dealFields() {
		// String.valueOf turns a null logintype into the text null. That matches none of the
		// branches, so only the final block runs; the same holds for values such as 7.
		String value = String.valueOf(getModel().getValue("logintype"));
		FieldEdit fieldEdit = getControl("telephone");
		FieldEdit caEdit = getControl("capassword");
		FieldEdit jghmEdit = getControl("jghm");
		FieldEdit jgportEdit = getControl("jgport");
		if (StringUtils.equals("1", value)) {
			fieldEdit.setMustInput(true);
			this.getView().setVisible(false, "jgmb","capassword");
		} else if (StringUtils.equals("3", value)) {
			fieldEdit.setMustInput(false);
			this.getView().setVisible(true, "jgmb","capassword");
			caEdit.setMustInput(true);
			jghmEdit.setMustInput(true);
			jgportEdit.setMustInput(true);
		} else if (StringUtils.equals("2", value) || StringUtils.equals("4", value) || StringUtils.equals("6", value) || StringUtils.equals("5", value) || StringUtils.isBlank(value)) {
			fieldEdit.setMustInput(false);
			this.getView().setVisible(false, "jgmb","capassword");
		}
		// jghm and jgport lose their required flag for every type except 3, which includes values
		// not listed above.
		if (!StringUtils.equals("3", value)) {
			jghmEdit.setMustInput(false);
			jgportEdit.setMustInput(false);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		// The cast assumes every filtered F7 opens a list form.
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// Only top-level tax offices, with parent null or 0, are offered, and the same filter is
		// applied to both the tree and the list.
		if (StringUtils.equals(fieldKey, "taxorgan")) {
			// 过滤没有父节点的税务机关
			QFilter qFilter = new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L));
			// 树过滤 根据父过滤
			TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
			List<QFilter> treeFilters = new ArrayList<>();
			treeFilters.add(qFilter);
			treeFilterParameter.setQFilters(treeFilters);
			formShowParameter.setTreeFilterParameter(treeFilterParameter);
			// F7列表过滤 根据父过滤
			formShowParameter.getListFilterParameter().setFilter(qFilter);
		} else if(StringUtils.equals(fieldKey,"sblx")){
			Object obj = this.getModel().getValue("taxorgan");
			if(null!=obj){
				DynamicObject dynamicObject = (DynamicObject)obj;
				// Finds the declare-channel row for the chosen tax office, then that channel's
				// base configs. Offers only the sblx entries listed in those configs.
				QFilter qFilter = new QFilter("taxorgan", "=", dynamicObject.getLong("id"));
				DynamicObject declareChannel = BusinessDataServiceHelper.loadSingle("tsate_declare_channel",
						"id,channel, declarechannel", new QFilter[] { qFilter });
				if(null!=declareChannel){
					DynamicObject channelObj = declareChannel.getDynamicObject("declarechannel");
					if(null!=channelObj){
						QFilter baseFilter = new QFilter("declarechannel", "=", channelObj.getLong("id"));
						DynamicObject[] baseObjs = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx", new QFilter[]{baseFilter});
						if(null!=baseObjs && baseObjs.length>0 ){

							List<String> sblxIds = Arrays.stream(baseObjs)
									.flatMap(o1 -> o1.getDynamicObjectCollection("sblx").stream())
									.map(k -> k.getDynamicObject("fbasedataid").getString("id"))
									.collect(Collectors.toList());
							QFilter idQFilter = new QFilter("id", "in", sblxIds);
							formShowParameter.setCaption(ResManager.loadKDString("申报表类型", "DeclareInfoConfigPlugin_0", "taxc-tsate-formplugin"));
							formShowParameter.getListFilterParameter().setFilter(idQFilter);
						}
					}
				}else {
					// When the tax office has no channel row, the list is filtered to id -1, so no
					// rows show. When the row exists but has no channel or no base configs, the
					// list is not filtered.
					formShowParameter.getListFilterParameter().setFilter(new QFilter("id","=",-1));
				}
			}

		} else if (StringUtils.equals(fieldKey, "org")) {
			HasPermOrgResult hasPermOrgResult = kd.taxc.tsate.common.util.PermissionUtils.getAllPermOrgs(getView());
			List<Long> orgList = new ArrayList<>();
			// Users without access to every organisation get only their permitted organisations.
			// Otherwise all organisations from getOrgLists are candidates.
			if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
				orgList = hasPermOrgResult.getHasPermOrgs();
			} else {
				DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
				if (!CollectionUtils.isEmpty(objs)) {
					orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
				}
			}
			// The candidates are narrowed by excludeByTaxPayer, and only enabled organisations are
			// kept. An empty id list still applies the in filter.
			if (!CollectionUtils.isEmpty(orgList)) {
				orgList = excludeByTaxPayer(orgList);
			}
			QFilter idsFilter = new QFilter("id", "in", orgList);
			QFilter statusFilter = new QFilter("enable", "=", "1");
			formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
			formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
			formShowParameter.getCustomParams().put("orgFuncId", "40");
			formShowParameter.setCaption(ResManager.loadKDString("税务组织", "DeclareInfoConfigPlugin_6", "taxc-tsate-formplugin"));
		} else if(StringUtils.equals(fieldKey,"tgzhconfig")){
			// Choosing an account requires a personal user name first. The selection is cancelled
			// with an error notification when taxmanname is blank.
			String taxmanname = (String) getModel().getValue("taxmanname");
			if(StringUtils.isBlank(taxmanname)){
				this.getView().showErrorNotification(ResManager.loadKDString("请先维护【个人用户名】。", "DeclareInfoConfigPlugin_13", "taxc-tsate-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			}
		}
	}

	/**
	 * 保存成功后向通道商同步数据
	 *
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			String opKey = args.getOperateKey();
			// Sync runs only after a successful save. dealSyncData can still turn that result into
			// a failure.
			if (opKey.equals("save")) {
				dealSyncData(args);
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
			// Each selected tab loads, or reloads, the form that TAB_MAP maps to its key.
			DeclareInfoConfigPlugin.showPage("AccountSelectFormPlugin", getView(), getPageCache(), evt.getTabKey());
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		// A callback named with the empty string reuses showPage with an empty tab key.
		if("".equals(e.getName())){
			DeclareInfoConfigPlugin.showPage("AccountSelectFormPlugin", getView(), getPageCache(), "");
		}
	}

	/**
	 * 切换页签的加载方法
	 */
	public static void showPage(String type, IFormView view, IPageCache pageCache, String tabKey) {
		// An unmapped tabKey gives a null form id, which is passed on as it is.
		String targetPage = TAB_MAP.get(tabKey);
		showFormInnerTabPage(type,view, pageCache,targetPage,tabKey);
	}

	/**
	 * 切换页签的方法
	 *
	 */
	private static void showFormInnerTabPage(String type,IFormView view, IPageCache pageCache, String pageName, String tbName) {
		String flag = "loadtb-" + tbName;
		String id = pageCache.get(flag);
		// The cached page is refreshed only when its tab key is not in TAB_MAP. For every mapped
		// tab the else branch runs, so a new form is shown and its id replaces the cached one.
		if (id != null && !(TAB_MAP.containsKey(tbName))) {
			if(view.getView(id)!=null){
				view.getView(id).invokeOperation("refresh");
				view.sendFormAction(view.getView(id));
			}
		} else {
			FormShowParameter parameter = new FormShowParameter();
			// The page id is read before showForm and cached under loadtb-<tab>, so later calls
			// can find this embedded view.
			String pageId = parameter.getPageId();
			parameter.setFormId(pageName);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey(tbName);
			FormShowParameter upStepParameter = view.getFormShowParameter();
			// The embedded form inherits all custom parameters and the status (add, edit or view)
			// of the hosting view.
			parameter.getCustomParams().putAll(upStepParameter.getCustomParams());
			parameter.setStatus(view.getFormShowParameter().getStatus());
			view.showForm(parameter);
			pageCache.put(flag, pageId);
		}
	}



	/**
	 * Pushes the saved taxpayer data to the channels linked to the tax office. Nothing is sent
	 * when the tax office is empty or no channel from CHANNELS is linked.
	 */
	private void dealSyncData(AfterDoOperationEventArgs args) {
		Object obj = getModel().getValue("taxorgan");
		if(EmptyCheckUtils.isEmpty(obj)){
			return;
		}
		DynamicObject taxcOrganObj = (DynamicObject) obj;
		Long organId = taxcOrganObj.getLong("id");
		Set<SupplierEnum> needSyncDatas = getNeedSyncData(organId);
		if (!isNeedSyncData(needSyncDatas)) {
			return;
		}
		Map<String, Object> commonParamMap = buildCommonParam(organId);
		for (SupplierEnum supplier : needSyncDatas) {
			// QXY is skipped here, so only the other linked channels get a request.
			if (supplier == SupplierEnum.QXY) {
				continue;
			}
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.putAll(commonParamMap);
			paramMap.put("type", "zzsybnsr");
			paramMap.put("supplier", supplier.getCode());
			// sbdq is added only when a base config for the parent tax office and this channel's
			// code exists.
			DynamicObject areaObj = getAreaInfoByNsrsbh(organId,supplier);
			if(areaObj!=null){
				paramMap.put("sbdq", areaObj.getString("xzqh"));
			}
			ApiResult result = doCompanyBusiness(paramMap);
			// The first failing channel marks the whole save as failed and suppresses the default
			// success message. Channels after it are not called.
			if(!result.getSuccess()){
				getView().showErrorNotification(supplier.getName() + ":" + result.getMessage());
				args.getOperationResult().setSuccess(false);
				args.getOperationResult().setShowMessage(false);
				return;
			}
		}
	}


	/**
	 * Calls the doCustomService method of the MessageSendPlugin service in the taxc/tsate app,
	 * passing the map as its only argument.
	 */
	private ApiResult doCompanyBusiness(Map<String, Object> paramMap) {
		return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{paramMap});
	}

	/**
	 * Builds the fields shared by every channel request: taxpayer number and name, key verify,
	 * organisation id, and the tax period. The period is the whole previous month, so when run on
	 * any day of a month, skssqq and skssqz are the first and last days of the month before it.
	 */
	private Map<String, Object> buildCommonParam(Long organId) {
		Map<String, Object> commonParamMap = new HashMap<>();
		commonParamMap.put("nsrsbh", getModel().getValue("nsrsbh"));
		commonParamMap.put("key", "verify");
		Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
		Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1));
		commonParamMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
		commonParamMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
		// Assumes an organisation is selected and a bastax_taxorg record exists for it. The
		// organisation name comes from that record's taxpayer field.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		long id = org.getLong("id");
		commonParamMap.put("org", id);
		// 纳税人名称、纳税人识别号通过组织查询
		QFilter qFilter = new QFilter("org", "=", id);
		DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg",
				"taxpayer, unifiedsocialcode", new QFilter[] { qFilter });
		commonParamMap.put("orgname", taxOrg.getString("taxpayer"));
		return commonParamMap;
	}

	@Override
	public void afterBindData(EventObject e) {
		// dealData runs first so that logintype has its options and default value before the
		// visibility rules below read it.
		dealData();
		specificFieldsVisibleSetting("");
		// 是否同步派云浏览器账号设置页面控件显隐性
		synctofpySetting();
		taxmanFieldChangeNameByNewpage();
	}


	/**
	 * 根据税务机关查询申报配置
	 */
	private DynamicObject[] loadTsateDeclareBaseByTaxOfficeId(Long taxofficeId) {
		// 申报表
		QFilter qFilter = new QFilter("taxorgan", "=", taxofficeId);
		return BusinessDataServiceHelper.load("tsate_declare_base",
				"id,sblx,logintype", new QFilter[] { qFilter });
	}

	/**
	 * 从申报查得申报表类型
	 */
	private String getSbblxFromDeclareBase(DynamicObject[] tsateDeclareBaseDyns) {
		// Collects the names of all sblx entries that have a base-data object, skipping rows with
		// no entries. Duplicates collapse in a set, and the order of the joined names is not
		// fixed.
		Set<String> taxTypes = Arrays.stream(tsateDeclareBaseDyns).filter(o-> o!=null && !org.apache.commons.collections.CollectionUtils.isEmpty(o.getDynamicObjectCollection("sblx")))
				.flatMap(o -> o.getDynamicObjectCollection("sblx").stream())
				.filter(k-> k!=null && k.getDynamicObject("fbasedataid")!=null)
				.map(k -> k.getDynamicObject("fbasedataid").getString("name"))
				.collect(Collectors.toSet());

		// Example: names A, B and A give the text A B, while no names at all give null.
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(taxTypes)) {
			return StringUtils.join(taxTypes, " ");
		}
		return null;
	}

	/**
	 * 从申报表查登录方式
	 */
	private Set<String> getLoginTypeFromDeclareBase(DynamicObject[] tsateDeclareBaseDyns) {
		// Splits every row's comma-separated logintype and drops blank pieces. Example: the rows
		// "1,3" and "3,,7" give the set {1, 3, 7}.
		return Arrays.stream(tsateDeclareBaseDyns)
				.flatMap(o -> Arrays.stream(o.getString("logintype").split(",")).filter(a -> StringUtils.isNotBlank(a)))
				.collect(Collectors.toSet());
	}

	/**
	 * 根据税务机关查询登录方式、申报表类型
	 * 申报配置的登录方式直接设置为选项
	 *
	 */
	private void dealData() {
		// Two configs are used. The login types come from configs of the chosen tax office, while
		// the sblx text comes from configs of the top declare tax office returned by
		// TsateDeclareConfigBusiness.
		Long orgMainTaxOfficeId = getModel().getDataEntity().getLong("taxorgan.id");
		// 申报表
		DynamicObject[] orgMainTaxOfficeRelatedConfigs = loadTsateDeclareBaseByTaxOfficeId(orgMainTaxOfficeId);
		
		// 申报表类型使用最上级的组织查询申报配置
		Long declareTaxOffice = TsateDeclareConfigBusiness.getDeclareTopTaxOfficeId(getModel().getDataEntity());
		// A missing top tax office is replaced by 0, which the comparison below treats as a
		// different office.
		if(declareTaxOffice == null) {
			declareTaxOffice = 0L;
		}
		
		DynamicObject[] declareTaxOfficeRelatedConfigs = null;
		// 申报表
		if (orgMainTaxOfficeId.longValue() != declareTaxOffice.longValue()) {
			// 申报表
			declareTaxOfficeRelatedConfigs = loadTsateDeclareBaseByTaxOfficeId(declareTaxOffice);
		} else {
			// When both ids match, the configs already loaded are reused instead of querying
			// again.
			declareTaxOfficeRelatedConfigs = orgMainTaxOfficeRelatedConfigs;
		}
		String sbblx = getSbblxFromDeclareBase(declareTaxOfficeRelatedConfigs);
		Set<String> loginTypes = getLoginTypeFromDeclareBase(orgMainTaxOfficeRelatedConfigs);
		//设置登录方式选项
		if (orgMainTaxOfficeId != null) {
			if(loginTypes!=null && loginTypes.size()>0) {
				ComboEdit loginTypeEdit = this.getControl("logintype");
				// The combo items are cleared before the metadata items are read. The kept items
				// follow the property's own order, filtered to the configured values.
				loginTypeEdit.setComboItems(null);
				ComboProp property = (ComboProp) loginTypeEdit.getProperty();
				List<ValueMapItem> valueMapItems = property.getComboItems();
				List<ComboItem> comboItems = new ArrayList<>(valueMapItems.size());
				// Example: metadata items 1 to 7 and configured types {3, 7} give combo items 3
				// and 7. If logintype is still null, it is set to 3.
				valueMapItems.stream().filter(o -> loginTypes.contains(o.getValue()))
						.forEach(k -> comboItems.add(new ComboItem(k.getName(), k.getValue())));
				// 直接选中第一项
				if(org.apache.commons.collections.CollectionUtils.isNotEmpty(comboItems)
						&&getModel().getValue("logintype")==null){
					getModel().setValue("logintype",comboItems.get(0).getValue());
				}
				loginTypeEdit.setComboItems(comboItems);
			}else {

				// Without configured login types, the combo is emptied and logintype is cleared.
				ComboEdit loginTypeEdit = this.getControl("logintype");
				loginTypeEdit.setComboItems(null);
				getModel().setValue("logintype",null);
			}
		}
		if (declareTaxOffice != null) {
			getModel().setValue("sbblx", sbblx);
			// These automatic writes are not treated as user changes to the card.
			getModel().setDataChanged(false);
		}
		Object org = this.getModel().getValue("org");
		if (null != org) {
			DynamicObject dynamicObject = (DynamicObject) org;
			DynamicObject taxcOrgInfo = BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(dynamicObject.getLong("id"));
			if (null != taxcOrgInfo) {
				this.getModel().setValue("nsrmc", taxcOrgInfo.getString("entry_taxpayer"));
				this.getModel().setValue("nsrsbh", taxcOrgInfo.getString("entry_unifiedsocialcode"));
				getModel().setDataChanged(false);
			}
		}
	}


	/**
	 * The organisation list is passed to queryIsTaxpayerAndCheckedOrgIds, and its result replaces
	 * the list.
	 */
	private static List<Long> excludeByTaxPayer(List<Long> orgList) {
		return BastaxTaxorgBusiness.queryIsTaxpayerAndCheckedOrgIds(orgList);
	}

	/**
	 * 查询税务机关下需要同步的通道商
	 */
	public static Set<SupplierEnum> getNeedSyncData(Long taxOrganId) {
		return TsateChannelBusiness.getChannelInfoByOrganId(taxOrganId, CHANNELS);
	}

	/**
	 * True when at least one channel is returned, and false for null or empty.
	 */
	public static boolean isNeedSyncData(Set<SupplierEnum> channels) {
		return org.apache.commons.collections.CollectionUtils.isNotEmpty(channels);
	}


	/**
	 * 根据税局查询预填申报地区
	 */
	private static DynamicObject getAreaInfoByNsrsbh(Long taxorganId, SupplierEnum supplier) {
		// The config is searched under the parent tax authority of the given office. A null parent
		// gives null, and so does a missing config.
		Long taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxorganId);
		if (taxOfficeId != null) {
			QFilter baseFilter = new QFilter("taxorgan", "=", taxOfficeId)
					.and(new QFilter("declarechannel.number", "=", supplier.getCode()));
			return QueryServiceHelper.queryOne("tsate_declare_base", "xzqh,isspecial",
					new QFilter[] { baseFilter });
		}
		return null;
	}

	/**
	 * Only the text 7 counts. Null and every other value give false.
	 */
	private boolean isPageFastLoginType(){
		String logintype =  (String) getModel().getValue("logintype");
		return "7".equals(logintype);
	}

	/**
	 * 配置项字段显隐性设置
	 *
	 */
	private void specificFieldsVisibleSetting(String propName) {
		// Without an organisation, every specific-subject and account field is hidden and no other
		// rule is applied.
		Long orgId = getPageOrgId();
		if(orgId == null || 0L == orgId){
			getView().setVisible(false,
					new String[] { "specificsubjectlogin", "taxofficelocation", "specificsubjecttype","tgzhconfig","registerstatus"});
			return;
		}
		Set<SupplierEnum> supportSuppliers = getOrgSupplierCache();
		boolean isFastLogin = isPageFastLoginType();
		boolean specificsubjectlogin = (boolean) getModel().getValue("specificsubjectlogin");
		Boolean newPage =  (Boolean) getModel().getValue("newpage");
		// Specific-subject fields and telephone are shown only for logintype 7 when the
		// organisation's suppliers include QXY.
		if (isFastLogin && supportSuppliers.contains(SupplierEnum.QXY)) {
			getView().setVisible(true,
					new String[] { "specificsubjectlogin", "taxofficelocation", "specificsubjecttype","telephone" });
		} else {
			getView().setVisible(false, new String[] { "specificsubjectlogin", "taxofficelocation", "specificsubjecttype" });
			//新版时隐藏手机号
			if(newPage!=null && newPage){
				getView().setVisible(false,new String[]{"telephone"});
			}
		}
		// Example: logintype 7, suppliers {QXY}, newpage true. The branch above shows telephone,
		// then this line hides it again, while the specific-subject fields stay visible.
		if(newPage!=null && newPage && isFastLogin){
			getView().setVisible(false,new String[]{"telephone"});
		}
		FieldEdit editSpecificsubjectlogin = getView().getControl("specificsubjectlogin");
		if (isFastLogin) {
			editSpecificsubjectlogin.setMustInput(true);
			getView().setVisible(true, "tgzhconfig","registerstatus");
			String registerstatus = getModel().getValue("tgzhconfig")==null?"":((DynamicObject)getModel().getValue("tgzhconfig")).getString("registerstatus");
			// A change to specificsubjectlogin itself does not reopen the registration page, even
			// when the account status is wzc.
			if(!"specificsubjectlogin".equals(propName)&&"wzc".equals(registerstatus)){
				showRegiste();
			}
		} else {
			editSpecificsubjectlogin.setMustInput(false);
			// Clearing tgzhconfig fires propertyChanged for that field, which hides the
			// registration panel.
			getModel().setValue("tgzhconfig",null);
			getView().setVisible(false, "tgzhconfig","registerstatus");
		}
		FieldEdit editShowTaxofficelocation = getView().getControl("taxofficelocation");
		// taxofficelocation can be edited and is required only when all three conditions hold. In
		// every other case it is disabled and optional.
		if (isFastLogin && specificsubjectlogin && supportSuppliers.contains(SupplierEnum.QXY)) {
			editShowTaxofficelocation.setMustInput(true);
			getView().setEnable(true, new String[] { "taxofficelocation" });
		} else {
			getView().setEnable(false, new String[] { "taxofficelocation" });
			editShowTaxofficelocation.setMustInput(false);
		}
		FieldEdit editSpecificsubjecttype = getView().getControl("specificsubjecttype");
		if (specificsubjectlogin) {
			editSpecificsubjecttype.setMustInput(true);
		} else {
			editSpecificsubjecttype.setMustInput(false);
		}
	}

	// 组织是否需要同步派云浏览器账号
	 private void synctofpySetting() {
	 		// The sync fields are visible only when both conditions hold. One is an enabled QXY
	 		// channel config covering the top tax office. The other is the bdm parameter
	 		// syncaccountway of the root organisation being 1.
	 		Long taxofficeId = this.getModel().getDataEntity().getLong("taxorgan.id");
	 		if(taxofficeId!=null){
				Long topTaxofficeid = TsateCommonConfig.getInstance().getTopTaxofficeId(taxofficeId);
				QFilter q = new QFilter("taxorgancopy.fbasedataid", "in", topTaxofficeid);
				q.and("declarechannel.id", "in", SupplierEnum.QXY.getId());
				q.and("enable", "=", "1");
				DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_channel",
						"id,taxorgancopy", new QFilter[]{q});
				String syncFlag = (String) SystemParamUtil.getAppParameter("bdm", "syncaccountway", OrgUnitServiceHelper.getRootOrgId());
				if(dyns.size()>0 && "1".equals(syncFlag)){
					getView().setVisible(true, "synctofpy","syncstatus");
					return;
				}
			}
			// Reached when no tax office is chosen or either condition fails.
			getView().setVisible(false, "synctofpy","syncstatus");
	 }
}
