/*
 * Drives a form where the user picks tax organizations, a declaration type, a payment period type
 * and a date range, then submits background jobs that download historical or initial-period
 * declaration data for each organization and period. Opening the form, and each change to taxtype,
 * taxlimit, org, declaredatatype or taxcategory, re-derives the offered period types, the
 * data-type combo and the default start and end dates. On submit, click checks the dates against
 * the period type, looks for in-progress records and existing history, and then blocks, asks for
 * confirmation or calls doDownloadHistory, which submits one job per organization and period. The
 * page cache entry updateCache carries whether the user confirmed a re-download into every job's
 * parameters.
 */
package kd.taxc.tsate.formplugin.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateDeclareHistoryBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.HistoryDownloadPeriodType;
import kd.taxc.tsate.formplugin.utils.ComboEditUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class also serves as its own F7 listener, so the org lookup it opens is limited to the
 * organizations that buildOrgs allows.
 */
public class HistoryDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Joins the per-period lines of detail text shown in confirmation dialogs, one line per
     * organization and period.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Declaration type codes used when looking up declaration channels; buildOrgs keeps an
     * organization only if its tax office falls under an enabled channel configured for at least
     * one of these types.
     */
    private static final String[] SUPPORT_NSRTYPES = {"zzsybnsr", "zdsybs_yd", "zdsybs_jd", "qysdsjb", "FR0002", "FR0003", "zzsxgmnsr", DeclareTypeEnum.YHS.getCode(),
            DeclareTypeEnum.CCXWS.getCode(), DeclareTypeEnum.TOTF_CJRJYBZJ.getCode()};

    @Override
    public void registerListener(EventObject e) {
        // Without the F7 listener, beforeF7Select never runs and the org lookup would show
        // organizations with no filter applied.
        this.addClickListeners(new String[]{"submit"});
        MulBasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are applied only when the show parameters carry a custom-parameter map; the
        // combo, period and cache setup below runs either way.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            List<Long> orgList = buildOrgs();
            // A caller-supplied org is kept only if buildOrgs permits it, otherwise the first
            // permitted org replaces it; e.g. a passed "100" with permitted [200, 300] becomes
            // 200. When nothing is permitted, org stays unset.
            if (EmptyCheckUtils.isNotEmpty(customParams.get("org"))) {
                Object orgId = customParams.get("org");
                if (!CollectionUtils.isEmpty(orgList)) {
                    if (!orgList.contains(Long.valueOf((String) orgId))) {
                        orgId = orgList.get(0);
                    }
                    getModel().setValue("org", new Object[]{orgId});
                }
            } else {
                if (!CollectionUtils.isEmpty(orgList)) {
                    getModel().setValue("org", new Object[]{orgList.get(0)});
                }
            }
            // The default dates cover the whole previous calendar month, from its first day to its
            // last, counted from today.
            getModel().setValue("taxtype", "zzsybnsr");
            getModel().setValue("startdate",DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
            getModel().setValue("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        }
        // Order matters: taxLimitSetting fills the taxlimit options first, and taxperiodSetting
        // then reads taxlimit and declaredatatype to compute the default dates.
        taxLimitSetting();
        setDeclareDataTypeItems();
        taxperiodSetting();
        // "0" marks a plain download; confirmCallBack sets "1" only while a confirmed re-download
        // is being submitted.
        getPageCache().put("updateCache","0");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A new declaration type changes the data types offered, the allowed period types, the
        // default dates, and whether the key tax source check passes for the start date.
        if ("taxtype".equals(name)) {
            setDeclareDataTypeItems();
            taxLimitSetting();
            taxperiodSetting();
            checkAndPrompt();
        } else if ("taxlimit".equals(name)) {
            taxperiodSetting();
        } else if ("org".equals(name)) {
            setDeclareDataTypeItems();
            taxperiodSetting();
        } else if ("declaredatatype".equals(name)) {
            taxperiodSetting();
        }else if("taxcategory".equals(name)){
            taxLimitSetting();
        }
    }

    /**
     * Shows an error when a quarterly or monthly key tax source type does not fit the current
     * start month; the boolean result is not used, so nothing else follows from it.
     */
    private void checkAndPrompt() {

        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");

        if (taxtype!=null){
            String templatetype = taxtype.getString("number");
            Date startDate = dataEntity.getDate("startdate");
            if (!checkZdsy(startDate, templatetype)) return;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取字段标识
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes the F7 for this field opens a list form.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 基础资料
        if (StringUtils.equals(fieldKey, "org")) {
            List<Long> orgList = buildOrgs();
            // The lookup lists only organizations that buildOrgs returns and that are enabled.
            QFilter idsFilter = new QFilter( "id", "in", orgList);
            QFilter statusFilter = new QFilter( "enable", "=", "1");
            formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
            // The same value "40" is given for both the view scheme and the function id custom
            // parameters.
            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
            formShowParameter.getCustomParams().put("orgFuncId", "40");
            // 设置控件名称
            formShowParameter.setCaption(ResManager.loadKDString("税务组织", "HistoryDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        }
    }

    /**
     * Starts from the organizations the user has permission for, or from every organization when
     * permission covers all or no result comes back. It then keeps only active taxpayer tax
     * organizations, and finally only those whose tax main record points at a tax office inside
     * the subtree of a channel-configured tax authority. Each branch that finds no channel, no
     * authority or no tax main returns an empty list.
     */
    private List<Long> buildOrgs() {

        // Asks for the organizations the current user may use on the declaration history form
        // within this application.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate", "tsate_declare_history", "2NV2YWY=3JS/");
        List<Long> orgList = new ArrayList<>();
        // A null permission result falls through to the full organization list, the same as having
        // permission for every organization.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }

        // excludeByTaxPayer removes entries from orgList in place and returns that same list.
        if (!CollectionUtils.isEmpty(orgList)) {
            orgList = excludeByTaxPayer(orgList);
        }

        List<String> suppliers = new ArrayList<>();
        suppliers.add(SupplierEnum.ZWY.getCode());
        suppliers.add(SupplierEnum.QXY.getCode());
        suppliers.add(SupplierEnum.YZF.getCode());

        // getTaxorganIds returns null when no channel matches; CollectionUtils.isNotEmpty treats
        // null as empty, so that case ends in the empty-list branch.
        List<Long> channelTaxorganIds = getTaxorganIds(suppliers, Arrays.asList(SUPPORT_NSRTYPES));
        if(CollectionUtils.isNotEmpty(channelTaxorganIds)){

            List<Long> taxorganIds = new ArrayList<>();

            // taxorganIds starts empty and comes back holding the channel authorities plus all of
            // their descendants.
            List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds(taxorganIds,channelTaxorganIds);
            if (!CollectionUtils.isEmpty(childTaxauthorityByIds)) {

                DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main",
                        "id,taxoffice,orgid", new QFilter[]{new QFilter("taxoffice.id", "in", childTaxauthorityByIds)});
                if(taxMains!=null&&taxMains.length>0){
                    // retainAll keeps orgList's own order; e.g. orgList [1, 2, 3] and tax main
                    // orgs [3, 1] give [1, 3]. Tax mains without an orgid add nothing.
                    List<Long> orgIds = Arrays.stream(taxMains).filter(o->o.getDynamicObject("orgid")!=null)
                            .map(o->o.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
                    orgList.retainAll(orgIds);
                    return orgList;
                }
                return new ArrayList<>();
            } else {
                return new ArrayList<>();
            }

        }else{
            return new ArrayList<>();
        }

    }

    @Override
    public void click(EventObject evt) {
        // Only the submit button is handled; any other registered control is ignored.
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        if ("submit".equals(itemKey)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            String taxlimitCode = dataEntity.getString("taxlimit");
            TaxPeriodType taxlimit = TaxPeriodType.valueCode(taxlimitCode);
            // A single-day period type needs the start and end dates to be the same value.
            if (TaxPeriodType.SINGLE == taxlimit && startDate.compareTo(endDate)!=0){
                getView().showErrorNotification(ResManager.loadKDString( "“税期起止日期”选择“同一天”的数据才能提交。","HistoryDownloadPlugin_13", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Every other period type needs whole months: the start must be day 1 and the end the
            // last day of its month, e.g. day 30 of a 30-day month passes and day 29 fails.
            if (TaxPeriodType.SINGLE != taxlimit){
                int lastDayOfEndMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(endDate));
                int endDay = DateUtils.getDayOfDate(endDate);
                if (DateUtils.getDayOfDate(startDate)!=1 || lastDayOfEndMonth!=endDay){
                    getView().showErrorNotification(ResManager.loadKDString( "税期起止日期请分别选择月份的第一天和最后一天。","HistoryDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
                // The range must also line up with the periods that DateUtils derives for this
                // period type: it must begin exactly where the first period begins and end where
                // the last period ends, compared by day.
                List<Date[]> listPeriod = DateUtils.getPeriodDate(startDate, endDate, taxlimit);
                if (CollectionUtils.isEmpty(listPeriod)){
                    getView().showErrorNotification(ResManager.loadKDString("税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期。" ,"HistoryDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
                Date legalStartTime = listPeriod.get(0)[0];
                Date legalEndTime = listPeriod.get(listPeriod.size()-1)[1];
                if(legalStartTime==null
                        || legalEndTime == null
                        || !DateUtils.compareDay(startDate, legalStartTime)
                        || !DateUtils.compareDay(endDate, legalEndTime)){
                    getView().showErrorNotification(ResManager.loadKDString("税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期。" ,"HistoryDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
            }

            // The key tax source month check is repeated at submit because the start date can
            // change after the declaration type was chosen.
            DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");

            if (taxtype!=null){
                String templatetype = taxtype.getString("number");
                if (!checkZdsy(startDate, templatetype)) return;
            }

            DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
            // One entry per month in the range, formatted yyyy-MM-dd; each one is parsed back into
            // a date below to build the lookup keys.
            List<String> monthBetween = DateUtils.getMonthBetween(startDate, endDate, "yyyy-MM-dd");

            // With no organization selected, submit does nothing at all.
            if (!CollectionUtils.isEmpty(orgs)) {
                List<String> messageList = new ArrayList<>();
                StringBuilder detailMsg = new StringBuilder();
                // Both maps are loaded once for all selected organizations and then probed by key,
                // which avoids a query per organization and month.
                List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                Map<String, String> recordMap = buildRecordMap(taxtype, orgIds);
                Map<String, String> historyMap = buildHistoryMap(taxtype, orgIds);

                for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                    DynamicObject org = (DynamicObject) iterator.next();
                    long orgId = org.getDynamicObject("fbasedataid").getLong("id");
                    // Builds one key per month of the range; for a single-day period type the
                    // month's last day is replaced by the chosen end date.
                    for (String month : monthBetween) {
                        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(month));
                        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(month));
                        if (taxlimit == TaxPeriodType.SINGLE){
                            lastDateOfMonth = endDate;
                        }

                        // Matches the key format built in buildRecordMap and buildHistoryMap: org
                        // id, declaration type number and the two dates as yyyy-MM-dd, joined with
                        // "_".
                        String key = orgId + "_" + taxtype.getString("number") + "_" + DateUtils.format(firstDateOfMonth, "yyyy-MM-dd") + "_" + DateUtils.format(lastDateOfMonth, "yyyy-MM-dd");
                        String typeName = TemplateTypeConstant.getNsrtypemap().get(taxtype.getString("number"));
                        // An in-progress download record takes precedence and blocks the submit; a
                        // history row only adds a line to the confirmation details.
                        if (recordMap.containsKey(key)) {
                            messageList.add(String.format(ResManager.loadKDString( "%1$s %2$s 至 %3$s %4$s。","HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
                                    org.getDynamicObject("fbasedataid").getString("name"),
                                    DateUtils.format(firstDateOfMonth, new DateUtils().yyyymmddChinese()),
                                    DateUtils.format(lastDateOfMonth, new DateUtils().yyyymmddChinese()),
                                    typeName));
                        } else if (historyMap.containsKey(key)){
                            detailMsg.append(String.format(ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s。","HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
                                    org.getDynamicObject("fbasedataid").getString("name"),
                                    DateUtils.format(firstDateOfMonth, new DateUtils().yyyymmddChinese()),
                                    DateUtils.format(lastDateOfMonth, new DateUtils().yyyymmddChinese()),
                                    typeName)).append(SEPARATOR);
                        }
                    }
                    // When no month has matched so far, a second probe uses the whole selected
                    // range as one key, which catches a record whose start and end equal that
                    // range. messageList is shared by all organizations, so once any organization
                    // has a blocking message, later ones skip this probe.
                    if(messageList.size()==0){
                        String key = orgId + "_" + taxtype.getString("number") + "_" + DateUtils.format(startDate, "yyyy-MM-dd") + "_" + DateUtils.format(endDate, "yyyy-MM-dd");
                        String typeName = TemplateTypeConstant.getNsrtypemap().get(taxtype.getString("number"));
                        if (recordMap.containsKey(key)) {
                            messageList.add(String.format(ResManager.loadKDString( "%1$s %2$s 至 %3$s %4$s。","HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
                                    org.getDynamicObject("fbasedataid").getString("name"),
                                    DateUtils.format(startDate, new DateUtils().yyyymmddChinese()),
                                    DateUtils.format(endDate, new DateUtils().yyyymmddChinese()),
                                    typeName));
                        }
                    }
                }
                // No blocking records and no history means the download starts at once; history
                // alone asks the user first; any blocking record shows only the blocking messages,
                // whatever history exists.
                if (CollectionUtils.isEmpty(messageList)) {
                    if (StringUtils.isBlank(detailMsg)) {
                        doDownloadHistory();
                    }else{
                        this.historyDownloadConfirmTips("downloadhistory", detailMsg.toString());
                    }
                } else {
                    dealMessage(messageList);
                }
            }

        }
    }

    /**
     * Returns false and shows an error when the quarterly type is used with a start month that is
     * not 3, 6, 9 or 12, or the monthly type with one that is. A null start date or any other type
     * passes.
     */
    private boolean checkZdsy(Date startDate, String templatetype) {
        if (startDate != null){
            Integer monthOfDate = DateUtils.getMonthOfDate(startDate);
            List<Integer> endMonthOfSeason = Arrays.asList(3, 6, 9, 12);
            if ("zdsybs_jd".equals(templatetype) && !endMonthOfSeason.contains(monthOfDate)) {
                getView().showErrorNotification(ResManager.loadKDString( "当前所属税期不支持 “重点税源报送（季度）”初始化数据，请重新选择“申报表类型”。","HistoryDownloadPlugin_15", "taxc-tsate-formplugin", new Object[0]));
                return false;
            } else if ( "zdsybs_yd".equals(templatetype) && endMonthOfSeason.contains(monthOfDate)) {
                getView().showErrorNotification(ResManager.loadKDString( "当前所属税期不支持 “重点税源报送（月度）”初始化数据，请重新选择“申报表类型”。","HistoryDownloadPlugin_14", "taxc-tsate-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only Yes on the "downloadhistory" dialog acts. updateCache is "1" just for the duration
        // of the call, so those jobs carry "1", and it is reset so that later direct downloads
        // carry "0".
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes && "downloadhistory".equals(callBackId)) {
            getPageCache().put("updateCache","1");
            doDownloadHistory();
            getPageCache().put("updateCache","0");
        }
    }

    /**
     * Reads the form again, splits the range into periods, maps organizations to their unified
     * social codes, and for each organization and period picks a supplier, creates a declare
     * record and submits a job. It then closes this view and reports the outcome on the parent
     * view.
     */
    private void doDownloadHistory() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        String taxlimitCode = dataEntity.getString("taxlimit");
        String datatype = dataEntity.getString("declaredatatype");
        TaxPeriodType taxlimit = TaxPeriodType.valueCode(taxlimitCode);

        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");
        DynamicObject taxcategoryObj = dataEntity.getDynamicObject("taxcategory");
        // With no tax category selected the enum is null, and the job later receives 0 as its
        // taxtype.
        TaxCategoryEnum taxCategoryEnum = TaxCategoryEnum.getByNumber(Objects.nonNull(taxcategoryObj) ? taxcategoryObj.getString("number") : null);

        // This is the only period check for a single-day period type, since click skips the period
        // match for that type.
        List<Date[]> listPeriod = DateUtils.getPeriodDate(startDate, endDate, taxlimit);
        if (listPeriod.size() == 0){
            getView().showErrorNotification(ResManager.loadKDString("税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期。" ,"HistoryDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        StringBuilder errorMsg = new StringBuilder();
        // failCount counts organizations, not periods, because the loop breaks on the first period
        // that finds no supplier.
        int orgCount = orgs.size();
        int failCount = 0;
        if (!CollectionUtils.isEmpty(orgs)) {
            List<Long> orgIds = orgs.stream().map(o->o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // Organizations that have no tax organization record get a null nsrsbh in their job
            // parameters.
            Map<Long, String> orgMap = buildTaxorgMap(orgIds);
            for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                DynamicObject org = (DynamicObject) iterator.next();
                DynamicObject orgbasedata = org.getDynamicObject("fbasedataid");
                long orgId = orgbasedata.getLong("id");
                for (Date[] period : listPeriod) {
                    Map<String, Object> paramMap = new HashMap<>(12);
                    paramMap.put("nsrsbh", orgMap.get(orgId));
                    // Period bounds are widened to whole months; a single-day period type uses the
                    // chosen start and end dates exactly.
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period[0]);
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(period[1]);
                    if (taxlimit == TaxPeriodType.SINGLE){
                        firstDateOfMonth = startDate;
                        lastDateOfMonth = endDate;
                    }
                    paramMap.put("skssqq", DateUtils.format(firstDateOfMonth, "yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(lastDateOfMonth, "yyyy-MM-dd"));
                    paramMap.put("org", orgbasedata.getLong("id"));
                    // The job key is "lsxz" only for data type "1"; the task type is QCXZ only for
                    // data type "0", and LSXZ otherwise.
                    if( "1".equals(datatype) ){
                        paramMap.put("key", "lsxz");
                    } else{
                        paramMap.put("key", "qcxz");
                    }


                    // The supplier set depends only on the organization, and the declaration type
                    // only on the form, so the same choice comes out for every period of one
                    // organization.
                    Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId);
                    DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(taxtype.getString("number"));
                    SupplierEnum chooseSupplier = TsateDeclareHistoryBusiness.selectSupportSupplierFirst(suppliers, datatype, declareType);
                    // The supplier does not depend on the period, so an org without one fails once
                    // and its other periods are skipped.
                    if (chooseSupplier == null) {
                        errorMsg.append(ResManager.loadKDString( "“%s:组织未配置支持该申报表下载功能的通道”。","HistoryDownloadPlugin_11", "taxc-tsate-formplugin", new Object[]{orgbasedata.getString("name")})).append(SEPARATOR);
                        failCount++;
                        break;
                    }

                    ExecuteTypeEnums taskType = ExecuteTypeEnums.LSXZ;
                    if ("0".equals(datatype)){
                        taskType = ExecuteTypeEnums.QCXZ;
                    }

                    // Creates the declare record for this organization and period first, so that
                    // its id can go into the job parameters as recordid.
                    DynamicObject declareRecord = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId, firstDateOfMonth, lastDateOfMonth, declareType.getCode(), chooseSupplier, taskType, taxCategoryEnum);
                    paramMap.put("recordid", declareRecord.getLong("id"));
                    paramMap.put("supplier", chooseSupplier.getCode());
                    paramMap.put("type", taxtype.getString("number"));
                    paramMap.put("declaredatatype", datatype);
                    // "1" when the user confirmed re-downloading existing history, otherwise "0".
                    paramMap.put("updateCache", getPageCache().get("updateCache"));
                    paramMap.put("taxtype", Objects.nonNull(taxCategoryEnum) ? taxCategoryEnum.getId().longValue() : 0L);
                    // One job per organization and period; e.g. two organizations and three
                    // periods submit up to six jobs.
                    JobUtils.submitJob(paramMap);
                }
            }
            // This view is closed first, so every notification below goes to the parent view.
            getView().close();
            String successmsg = ResManager.loadKDString( "数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。","HistoryDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]);
            // Three outcomes: no failures gives a plain success notice; all organizations failing,
            // or a mix, gives a confirm with the per-organization errors. E.g. three organizations
            // with one failure report 3, 1 and 2.
            if(failCount == 0){
                getView().getParentView().showSuccessNotification(successmsg);
            }else if(failCount == orgCount){
                String failmsg = ResManager.loadKDString( "共选择%1$s条税务组织数据，%2$s条下载失败。","HistoryDownloadPlugin_8", "taxc-tsate-formplugin", new Object[]{orgCount, failCount});
                showCustomConfirm(failmsg, errorMsg.toString());
            }else{
                String failmsg = ResManager.loadKDString( "共选择%1$s条税务组织数据，%2$s条下载失败，%3$s条数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。","HistoryDownloadPlugin_9", "taxc-tsate-formplugin", new Object[]{orgCount, failCount, orgCount-failCount});
                showCustomConfirm(failmsg, errorMsg.toString());
            }
            // Sends the parent view's pending actions so that the notification or confirm queued
            // on it is shown.
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * Shows an OK-only dialog on the parent view with no callback, so closing it triggers nothing
     * further.
     */
    private void showCustomConfirm(String msg, String detail) {
        MessageBoxOptions options = MessageBoxOptions.OK;
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        getView().getParentView().showConfirm(msg, detail, options, ConfirmTypes.Default, null, btnNameMaps);
    }

    /**
     * Maps each organization id to the unified social code of its tax organization record;
     * organizations without such a record are absent from the map.
     */
    private Map<Long, String> buildTaxorgMap(List<Long> orgIds) {
        DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", "unifiedsocialcode,org",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, String> taxOrgMap = new HashMap<>();
        if (taxorgs != null && taxorgs.length > 0) {
            Map<Long, String> map = Arrays.stream(taxorgs).collect(Collectors.toMap(o->o.getDynamicObject("org").getLong("id"), o->o.getString("unifiedsocialcode")));
            taxOrgMap.putAll(map);
        }
        return taxOrgMap;
    }

    /**
     * Holds only in-progress LSXZ records of the chosen declaration type for the given
     * organizations. When keys collide the later record wins; only the keys are used by click.
     */
    private Map<String, String> buildRecordMap(DynamicObject taxtype, List<Long> orgIds) {
        QFilter qFilter = new QFilter("org", "in", orgIds)
                .and(new QFilter("type", "=", taxtype.getString("number")))
                .and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()))
                .and(new QFilter("tasktype.number", "=", "LSXZ"));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"),
                new QFilter[]{qFilter});
        Map<String, String> recordMap = new HashMap<>();
        if (records != null && records.length > 0) {
            Map<String, String> map = Arrays.stream(records).collect(Collectors.toMap(o->o.getDynamicObject("org").getString("id") + "_" + o.getString("type") + "_" +
                    DateUtils.format(o.getDate("skssqq"), "yyyy-MM-dd") + "_" + DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"), o -> o.getString("id"), (key1, key2) -> key2));
            recordMap.putAll(map);
        }
        return recordMap;
    }

    /**
     * Holds every history row of the chosen declaration type for the given organizations, whatever
     * its status, keyed the same way as buildRecordMap.
     */
    private Map<String, String> buildHistoryMap(DynamicObject taxtype, List<Long> orgIds) {
        QFilter qFilter = new QFilter("org", "in", orgIds)
                .and(new QFilter("type", "=", taxtype.getString("number")));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_history", MetadataUtil.getAllFieldString("tsate_declare_history")
                , new QFilter[]{qFilter});
        Map<String, String> dataMap = new HashMap<>();
        if (records != null && records.length > 0) {
            Map<String, String> map = Arrays.stream(records).collect(Collectors.toMap(o->o.getDynamicObject("org").getString("id") + "_" + o.getString("type") + "_" +
                    DateUtils.format(o.getDate("skssqq"), "yyyy-MM-dd") + "_" + DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"), o -> o.getString("id"), (key1, key2) -> key2));
            dataMap.putAll(map);
        }
        return dataMap;
    }

    /**
     * The callback id passed here is the one confirmCallBack matches; Yes carries the confirm
     * caption and Cancel closes the dialog without a download.
     */
    private void historyDownloadConfirmTips(String key, String details) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "HistoryDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("已存在直连下载的记录，确认是否要重新下载？", "HistoryDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]);
        getView().showConfirm(msg, details, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * A single message is shown inline as a notification; two or more are listed in a modal
     * operation-result form under a shared title.
     */
    private void dealMessage(List<String> messages) {
        if (messages.size() == 1) {
            getView().showErrorNotification(ResManager.loadKDString( "%s存在正在下载的任务，请勿重复操作。","HistoryDownloadPlugin_12", "taxc-tsate-formplugin", new Object[]{messages.get(0)}));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(true);
            parameters.setCustomParam("operateName", "");
            String title = String.format(ResManager.loadKDString( "存在正在下载的任务，请勿重复操作。","HistoryDownloadPlugin_7", "taxc-tsate-formplugin", new Object[]{}));
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", messages);
            getView().showForm(parameters);
        }
    }

    /**
     * 查询纳税人标识为是且状态为有效的税务组织ID。
     * @return
     */
    private static List<Long> filterByIsTaxpayer() {
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{
                new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1"))});
        // An empty query gives a new empty list; the parallel stream still collects ids in query
        // order.
        return kd.bos.orm.util.CollectionUtils.isEmpty(taxOrgs)? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Keeps only organizations that are active taxpayer tax organizations; the list passed in is
     * changed and returned. contains on a List makes this proportional to the product of both
     * sizes.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        List<Long> orgIds = filterByIsTaxpayer();
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    /**
     * Collects the tax authorities of enabled channel configurations whose channel is in channels
     * and whose tax types include one of nsrTypes. The set removes duplicates across
     * configurations; null is returned when no configuration matches.
     */
    private static List<Long> getTaxorganIds(List<String> channels,List<String> nsrTypes) {
        QFilter qFilter = new QFilter("enable","=","1")
                .and(new QFilter("declarechannel.number","in",channels))
                .and(new QFilter("taxtypecopy.fbasedataid", "in", nsrTypes))
                ;
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel,taxorgancopy", new QFilter[]{qFilter});
        Set<Long> taxorganIds = new HashSet<>();
        if(objs != null && objs.length > 0){
            for (DynamicObject obj : objs) {
                obj.getDynamicObjectCollection("taxorgancopy").stream().forEach(o->taxorganIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            }
            return new ArrayList<>(taxorganIds);
        }

        return null;
    }

    /**
     * 通过当前节点追溯，获取该节点对应的所有根节点
     *
     * @param taxauthorityIds 返回参数
     * @param ids             输入参数
     */
    private static List<Long> getParentTaxauthorityById(List<Long> taxauthorityIds, List<Long> ids) {
        List<Long> parentIds = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", ids);
        // Walks upward one level per call: a record with parent id 0 is a root and is collected,
        // the others contribute their parent to the next level.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,parent.id", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                if (obj.getLong("parent.id") == 0) {
                    taxauthorityIds.add(obj.getLong("id"));
                } else {
                    parentIds.add(obj.getLong("parent.id"));
                }
            }
            // Recursion stops once a level loads no records, e.g. when every id of that level was
            // a root and parentIds is empty.
            getParentTaxauthorityById(taxauthorityIds, parentIds);
        }

        return taxauthorityIds;
    }

    /**
     * Descends breadth-first: adds the current level to ids, loads the authorities whose parent is
     * in that level, and recurses on them until a level has no children. E.g. level [A], where A
     * has children B and C and B has child D, gives [A, B, C, D].
     */
    private List<Long> getChildTaxauthorityByIds(List<Long> ids, List<Long> taxauthorityIds) {
        ids.addAll(taxauthorityIds);
        QFilter qFilter = new QFilter("parent", "in", taxauthorityIds);
        List<Long> childIds = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                childIds.add(obj.getLong("id"));
            }
            getChildTaxauthorityByIds(ids, childIds);
        }

        return ids;
    }

    /**
     * Limits the period type combo to the codes HistoryDownloadPeriodType allows for the
     * declaration type. qysdsjb is forced to season and fcscztdsys to halfyear; other types keep
     * their current value. Nothing changes when no type is chosen.
     */
    private void taxLimitSetting() {
        DynamicObject taxtypeObj = (DynamicObject) this.getModel().getValue("taxtype");
        if (taxtypeObj == null) {
            return;
        }
        String taxType = taxtypeObj.getString("number");
        List<String> options  = HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode(taxType);
        ComboEdit ctl = this.getControl("taxlimit");
        ComboEditUtils.setOptions(ctl, options);

        if(taxType.equals("qysdsjb")){
            this.getModel().setValue("taxlimit","season");
        } else if ("fcscztdsys".equals(taxType)) {
            this.getModel().setValue("taxlimit","halfyear");
        }
    }

    /**
     * The taxperiod control stays enabled unless the data type is "0"; a null data type leaves it
     * enabled.
     */
    private void taxperiodSetting() {
        String declaredatatype = (String) this.getModel().getValue("declaredatatype");
        setDefaultPeriod(!"0".equals(declaredatatype));
    }

    /**
     * Sets the dates to the last complete period before today: the previous month, quarter, half
     * year or year. For a single-day period type both dates become the 15th day of the previous
     * month, its first day plus 14 days.
     */
    private void setDefaultPeriod(boolean enableTaxPeriod) {
        Date qq = null;
        Date qz = null;
        if (this.getModel().getValue("taxlimit").equals("month")) {
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            qq = DateUtils.getFirstDateOfMonth(lastMonth);
            qz = DateUtils.getLastDateOfMonth(lastMonth);
        } else if (this.getModel().getValue("taxlimit").equals("season")) {
            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(new Date());
            qq = DateUtils.addMonth(firstDateOfSeason, -3);
            qz = DateUtils.getLastDateOfSeason(qq);
        }else if (TaxPeriodType.HALFYEAR.getCode().equals( this.getModel().getValue("taxlimit"))) {
            Date firstDateOfHalfYear = DateUtils.getFirstDateOfHalfYear(new Date());
            qq = DateUtils.addMonth(firstDateOfHalfYear, -6);
            qz = DateUtils.getLastDateOfHalfYear(qq);
        } else if (TaxPeriodType.YEAR.getCode().equals(this.getModel().getValue("taxlimit"))) {
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(new Date());
            qq = DateUtils.addMonth(firstDateOfYear, -12);
            qz = DateUtils.getLastDateOfYear(qq);
        } else if (TaxPeriodType.SINGLE.getCode().equals(this.getModel().getValue("taxlimit"))) {
            Date firstDateOfLastMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1));
            qq = DateUtils.addDay(firstDateOfLastMonth, 14);
            qz = qq;
        }

        // An unrecognised period type sets neither date and leaves the enabled state of taxperiod
        // unchanged.
        if (qq != null && qz != null) {
            this.getModel().setValue("startdate", qq);
            this.getModel().setValue("enddate", qz);
            this.getView().setEnable(enableTaxPeriod, new String[]{"taxperiod"});
        }
    }

    /**
     * Rebuilds the data-type combo with only the values TsateDeclareHistoryBusiness supports for
     * the selected organizations and declaration type, keeping the previous value if it is still
     * offered, else choosing the first item, else null.
     */
    public void setDeclareDataTypeItems(){
        ComboEdit declareTypeCombo = this.getControl("declaredatatype");
        List<ComboItem> comboItems = new ArrayList<>(2);
        List<Long> orgsFromView = getOrgsFromView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String oldValue = dataEntity.getString("declaredatatype");

        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");


        // With no organization or no declaration type, the combo is emptied and the value cleared.
        if( orgsFromView == null ||  orgsFromView.isEmpty()
                || taxtype==null){
            declareTypeCombo.setComboItems(comboItems);
            // The value is set between beginInit and endInit so the model writes it without its
            // normal change handling, and updateView then refreshes the control.
            this.getModel().beginInit();
            this.getModel().setValue("declaredatatype", null);
            this.getModel().endInit();
            this.getView().updateView("declaredatatype");

            return;
        }
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(taxtype.getString("number"));

        Set<String> declareDataType = TsateDeclareHistoryBusiness.getDeclareDataType(orgsFromView, declareType);
        // The items come from the property's own combo metadata, so the order and captions of the
        // kept items follow that metadata.
        List<ValueMapItem> oriComboItems = ((ComboProp) declareTypeCombo.getProperty()).getComboItems();
        boolean isChangeValue = true;
        for (ValueMapItem item : oriComboItems) {
            String value = item.getValue();
            if(!declareDataType.contains(value))
                continue;

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(item.getName());
            comboItem.setValue(value);
            if(StringUtils.equals(oldValue,value))
                isChangeValue = false;
            comboItems.add(comboItem);
        }
        declareTypeCombo.setComboItems(comboItems);

        this.getModel().beginInit();

        // E.g. offered values "0" and "1" with an old value of "1" keep "1"; with an old value
        // that is not offered, "0", the first item, is chosen.
        if(comboItems.size()>0){
            if(isChangeValue)
                this.getModel().setValue("declaredatatype", comboItems.get(0).getValue());
            else
                this.getModel().setValue("declaredatatype", oldValue);
        }else
            this.getModel().setValue("declaredatatype", null);

        this.getModel().endInit();
        this.getView().updateView("declaredatatype");
    }

    /**
     * Returns the ids of the selected organizations in the multi-basedata field; the parallel
     * stream still collects them in row order.
     */
    private List<Long> getOrgsFromView() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection orgs = (DynamicObjectCollection)dataEntity.get("org");
        return orgs.parallelStream().map(obj->obj.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
    }
}
