/*
 * Fills in and narrows the fields of a form that sets up individual income tax declaration details
 * for a tax organization. After data binding, and whenever the org field changes, the plugin looks
 * up the org's top tax authority, the area record mapped to it, and the taxpayer name and code,
 * and writes them into the model. It then builds a space-separated list of "iit_" declaration form
 * names from the declare-base configs linked to that tax authority. Pickers for org, tax authority
 * and declaration form type are filtered in beforeF7Select. An org change also stores the org's
 * supplier set in the page cache and clears the real-name login fields.
 */
package kd.taxc.tsate.formplugin.baseinfo.individual;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own F7 listener, so picker events for the fields it is attached to arrive in
 * beforeF7Select.
 */
public class PersonDeclareInfoConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log LOGGER = LogFactory.getLog(PersonDeclareInfoConfigPlugin.class);

    public static final String BTN_SAVE="btn_save";
    /**
     * 缓存key
     */
    private static final String CACHEKEY_ORGSUPPLIER="cache_key_supplier";

    /**
     * 组织变更时置空的字段
     */
    private static final String[] NULL_FIELDS=new String[]{"taxorgan","nsrsbh","nsrmc"};


    @Override
    public void initialize() {
        super.initialize();
        // 设置税务机关过滤条件
        BasedataEdit basedataEdit = this.getControl("taxorgan");
        // The taxorgan and org pickers both go to beforeF7Select, which tells them apart by
        // property name.
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners(BTN_SAVE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    /**
     * 页面绑定数据后
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {

        // Runs the same lookup as an org change, so a loaded record shows the tax authority,
        // taxpayer data and form types as queried now rather than only as saved.
        dealData();

    }

    /**
     * 属性修改触发
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the org field starts recomputation, in this order: cache suppliers for the new org,
        // fill the org-derived fields, clear the real-name account and passwords, then run
        // dealData to fill the form type list.
        if(propName.equals("org")){
            // 缓存组织关联的通道
            setOrgSupplierCache();
            // 根据组织设置表单值
            buildFormFieldValueByOrgId();
            // 置空申报时所需填列的信息
            setNullValue(new String[]{"realnameaccount","realnamepassword","declarepassword"});
            dealData();
        }
    }

    /**
     * F7触发时可以设定过滤条件，重写此方法后，在弹出过滤列表前触发
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "taxorgan")) {
            // Only top-level tax authorities pass: a row qualifies when parent is null or 0. The
            // same filter goes to both the tree and the list, so neither shows sub-offices.
            QFilter qFilter = new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L));
            // 设置树形筛选
            TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
            List<QFilter> treeFilters = new ArrayList<>();
            treeFilters.add(qFilter);
            treeFilterParameter.setQFilters(treeFilters);
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
            // 设置列表筛选
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, "sblx")) {
            // No filter is set while taxorgan is empty. Otherwise the choices follow the chain
            // taxorgan, then the declare channel record, then its declarechannel, then the
            // declare-base configs, then their sblx ids.
            Object obj=this.getModel().getValue("taxorgan");
           if(obj!=null) {
               DynamicObject dynamicObject = (DynamicObject) obj;

               //税务机关不为空则 根据申报通道找表单
               QFilter qFilter = new QFilter("taxorgan", "=", dynamicObject.getLong("id"));
               DynamicObject declareChannel = BusinessDataServiceHelper.loadSingle("tsate_declare_channel", "id,channel, declarechannel",
                       new QFilter[]{qFilter});
               if (declareChannel != null) {
                   DynamicObject channelObj = declareChannel.getDynamicObject("declarechannel");
                   if (channelObj != null) {
                       QFilter baseFilter = new QFilter("declarechannel", "=", channelObj.getLong("id"));
                       // 查询该申报通道的申报配置
                       DynamicObject[] baseObjs = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx",
                               new QFilter[]{baseFilter});
                       if(baseObjs!=null&&baseObjs.length>0){
                            // Flattens the multi-select sblx entries of every matching config into
                            // base-data ids. Duplicates stay in the list, which does not change
                            // the result of the "in" filter.
                            List<String> sblxIds=Arrays.stream(baseObjs).flatMap(baseItem->baseItem.getDynamicObjectCollection("sblx").stream()).map(sblxItem->sblxItem.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                           QFilter idQFilter=new QFilter("id","in",sblxIds);
                           // 设置过滤
                           formShowParameter.setCaption(ResManager.loadKDString("申报表类型","DeclareInfoConfigPlugin_0","taxc-tsate-formplugin"));
                           formShowParameter.getListFilterParameter().setFilter(idQFilter);
                       }
                   }
               } else {
                   // An id of -1 empties the list when the tax authority has no channel record. A
                   // channel record without declarechannel, or with no configs, sets no filter
                   // here.
                   formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", -1));
               }
           }
        }else if(StringUtils.equals(fieldKey, "org")){
            // 获取有权限的组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            List<Long> orgList=new ArrayList<>();
            // With all-org permission, or an empty permission result, the full org list from
            // OrgServiceHelper is used instead of the permitted subset.
            if(EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
            }else {

                DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
                if (!CollectionUtils.isEmpty(objs)) {
                    orgList = objs.stream().map(orgObj -> orgObj.getLong("id")).collect(Collectors.toList());
                }
            }
            if(!CollectionUtils.isEmpty(orgList)) {
                // Narrows the list to orgs that BastaxTaxorgBusiness reports as taxpayers. This
                // step is skipped when the list is empty.
                orgList=excludeByTaxPayer(orgList);
            }
            QFilter idsFilter=new QFilter("id","in",orgList);
            QFilter statusFilter=new QFilter("enable","=","1");
            // Combined with enable = "1", so disabled orgs are hidden even when permitted.
            formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
            formShowParameter.getCustomParams().put("orgFuncId", "40");
            // 设置标题
            formShowParameter.setCaption(ResManager.loadKDString("税务组织","DeclareInfoConfigPlugin_6","taxc-tsate-formplugin"));
        }
    }

    /**
     * 通过筛选纳税人剔除
     * @param orgList
     * @return
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        // 筛选是纳税人的组织
        return  BastaxTaxorgBusiness.queryIsTaxpayerAndCheckedOrgIds(orgList);
    }

    /**
     * 置空
     * @param orgChangeFields
     */
    private void setNullValue(String[] orgChangeFields){
        for (String field:orgChangeFields) {
            this.getModel().setValue(field,null);
        }
    }

    /**
     * 根据组织设置值
     */
    private void buildFormFieldValueByOrgId(){
        DynamicObject org=this.getModel().getDataEntity().getDynamicObject("org");
        // 置空属性
        setNullValue(NULL_FIELDS);
        if(org==null){
            return;
        }

        Long id=org.getLong("id");
        // 查询组织对应的税务机关
        Long taxorganId=BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(id);
        this.getModel().setValue("taxorgan",taxorganId);
        // getAreaId turns the tax authority id into an area record id, or null when there is no
        // mapping.
        this.getModel().setValue("taxofficelocation",this.getAreaId(taxorganId));


       // 纳税人名称和纳税人识别号
       DynamicObject taxcOrgInfo= BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(id);
       if(taxcOrgInfo==null){
           // Without taxpayer info, the name and code keep the null values set above.
           return;
       }
       this.getModel().setValue("nsrmc",taxcOrgInfo.getString("entry_taxpayer"));
       this.getModel().setValue("nsrsbh",taxcOrgInfo.getString("entry_unifiedsocialcode"));
    }

    private Long getAreaId(Long topTaxofficeId) {
        // Matches the tax authority id, as a string, against TaxOfficeAreaMapEnum, then looks up
        // the enum's area code by number in tsate_areainfo_setting. A miss at either step returns
        // null; for example, an id with no enum entry leaves taxofficelocation empty.
        TaxOfficeAreaMapEnum taxOfficeAreaMapEnum = TaxOfficeAreaMapEnum.valueOfTaxofficeId(topTaxofficeId.toString());
        if (taxOfficeAreaMapEnum != null) {
            String code = taxOfficeAreaMapEnum.getAreaCode();
            DynamicObject area = QueryServiceHelper.queryOne("tsate_areainfo_setting",
                    "number,id,name",
                    new QFilter[] { new QFilter("number", "=", code) });
            return area == null ? null : area.getLong("id");
        } else {
            return null;
        }
    }


    /**
     * 缓存组织通道
     */
    private void setOrgSupplierCache(){
        Long orgId=getPageOrgId();
        if (orgId==null) {
            return;
        }
        // Gets the supplier set for the org under the mainland taxation system id.
        Set<SupplierEnum> suppliers=TsateCommonConfig.getInstance().getAllSupplier(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
        JSONObject json=new JSONObject();
        // The JSON has one key, the org id as text, mapped to the supplier set. The put replaces
        // the earlier cache entry, so only the current org's suppliers are kept.
        json.put(orgId.toString(),suppliers);
        LOGGER.info("缓存通道:{}",json.toJSONString());
        this.getPageCache().put(CACHEKEY_ORGSUPPLIER,json.toJSONString());
    }

    /**
     * 返回当前页面组织ID
     * @return
     */
    private Long getPageOrgId(){
        // Returns null when no org is selected, and setOrgSupplierCache then skips caching.
        DynamicObject org=this.getModel().getDataEntity().getDynamicObject("org");
        if(org==null){
            return null;
        }
        return org.getLong("id");

    }

    /**
     *  根据税务机关加载申报配置
     * @param taxofficeId
     * @return
     */
    private DynamicObject[] loadTsateDeclareBaseByTaxOfficeId(Long taxofficeId){
        // Loads every declare-base config whose taxorgan equals the given id, with its sblx
        // entries and logintype.
        QFilter qFilter=new QFilter("taxorgan","=",taxofficeId);
        return BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx,logintype",
                new QFilter[]{qFilter});
    }

    /**
     * 根据申报配置取可能的申报表
     * @param tsateDeclareBaseDyns
     * @return
     */
    private String getSbblxFromDeclareBase(DynamicObject[] tsateDeclareBaseDyns){

        // Keeps sblx entries whose base-data number starts with "iit_" and collects their names
        // into a set, skipping null configs, empty collections and null entries. Example: entries
        // iit_a named "A", vat_b named "B" and another iit_a named "A" give {"A"}, returned as
        // "A". With no match, the method returns null. Set order is not defined, so several names
        // may be joined in any order.
        Set<String> taxTypes =
            Arrays.stream(tsateDeclareBaseDyns)
            .filter(declareBase -> declareBase != null
                && !org.apache.commons.collections.CollectionUtils.isEmpty(declareBase.getDynamicObjectCollection("sblx")))
            .flatMap(declareBase -> declareBase.getDynamicObjectCollection("sblx").stream())
            .filter(sblxItem -> sblxItem != null && sblxItem.getDynamicObject("fbasedataid") != null
                && sblxItem.getDynamicObject("fbasedataid").getString("number").startsWith("iit_"))
            .map(sblxItem -> sblxItem.getDynamicObject("fbasedataid").getString("name"))
            .collect(Collectors.toSet());
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(taxTypes)) {
            return StringUtils.join(taxTypes, " ");
        }

        return null;
    }

    /**
     * Splits each config's comma-separated logintype and drops blank parts. For example, "1,,2"
     * and "2" together yield {"1","2"}.
     */
    private Set<String> getLoginTypeFromDeclareBase(DynamicObject[] tsateDeclareBaseDyns){
        return Arrays.stream(tsateDeclareBaseDyns)
                .flatMap(declareBase->{
                                return  Arrays.stream(declareBase.getString("logintype").split(",")).filter(loginType->StringUtils.isNotBlank(loginType));
                }).collect(Collectors.toSet());
    }

    /**
     * 数据处理
     */
    private void dealData(){
        {
            // 纳税人名称和纳税人识别号
            Object org=this.getModel().getValue("org");
            // When an org is set, re-queries taxorgan, taxofficelocation, nsrmc and nsrsbh from
            // the org's data. This repeats what buildFormFieldValueByOrgId already did on an org
            // change.
            if(org!=null){
                DynamicObject dynamicObject = (DynamicObject) org;
                DynamicObject taxcOrgInfo= BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(dynamicObject.getLong("id"));
                // 查询组织对应的税务机关
                Long taxorganId=BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(dynamicObject.getLong("id"));
                this.getModel().setValue("taxorgan",taxorganId);
                this.getModel().setValue("taxofficelocation",this.getAreaId(taxorganId));

                if(taxcOrgInfo!=null){
                    this.getModel().setValue("nsrmc",taxcOrgInfo.getString("entry_taxpayer"));
                    this.getModel().setValue("nsrsbh",taxcOrgInfo.getString("entry_unifiedsocialcode"));
                    // Resets the model's changed flag so these looked-up values do not count as
                    // user edits. This only happens when taxpayer info exists.
                    this.getModel().setDataChanged(false);
                }

            }

            // 获取组织主管税务机关及申报税务机关
            Long orgMainTaxOfficeId = this.getModel().getDataEntity().getLong("taxorgan.id");
            Long declareTaxOffice = TsateDeclareConfigBusiness.getDeclareTopTaxOfficeId(this.getModel().getDataEntity());
            // 根据跟税务机关查询出申报配置
            DynamicObject[] orgMainTaxOfficeRelatedConfigs = loadTsateDeclareBaseByTaxOfficeId(orgMainTaxOfficeId);
            // 申报表类型
            String sbblx = getSbblxFromDeclareBase(orgMainTaxOfficeRelatedConfigs);
            // sbblx is written only when TsateDeclareConfigBusiness finds a declare tax office,
            // although the list was built from the org's main tax authority. A null from
            // getSbblxFromDeclareBase clears the field.
            if (declareTaxOffice != null) {
                this.getModel().setValue("sbblx", sbblx);
                // The same reset of the changed flag, so filling sbblx does not mark the form as
                // edited.
                this.getModel().setDataChanged(false);
            }
        }
    }
}
