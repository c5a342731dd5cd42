/*
 * Drives a download dialog for tax organizations. It works out which organizations the current
 * user may act on and which of them have a supported declaration channel, and stores the
 * supplier-to-organization mapping in the page cache. It then narrows the channel combo and the
 * task type pickers to what the selected organizations support. When the button is clicked, it
 * looks for recent in-progress records; if there are none, it creates a declare record and submits
 * a background job for each organization and task type that the matched channel supports. All
 * state is shared through page cache keys: the valid organization list, one organization list per
 * mapping, task type number-to-id pairs, and the single-channel value.
 */
package kd.taxc.tsate.formplugin.checklist;

import com.alibaba.fastjson.JSON;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.CheckListMappingEnums;
import kd.taxc.tsate.formplugin.enums.MethodSupportChannelEnums;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:申报事项下载
 */
public class TsateSbsxDownloadPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TsateSbsxDownloadPlugin.class);

    private static final String FIELD_ORG = "org";
    //下载通道字段
    private static final String CHANNEL_KEY = "downloadchannel";
    //组织缓存key
    private static final String ORG_CACHE_KEY = "orgIdsCache";
    //单一通道缓存key
    private static final String SINGLE_CACHE_KEY = "singleChannel";
    //网报任务下载按钮
    private static final String BTN_DOWNLOAD = "btnok";
    /**
     * Comma-separated task type numbers that buildTypeIdCache loads and caches as number-to-id
     * pairs.
     */
    private static final String TASK_TYPES = "SBSXXZ,YQXX,SBJGXX,JKJGXX,WDTX,WDDB,DJKXX";
    //网报任务下载权限点
    private static final String SBSX_DOWNLOAD_PER = "28T/ALUDR3RZ";
    private static final String FIELD_TYPE = "tasktypes";
    /**
     * Also one of the numbers in TASK_TYPES, so its presence in the page cache shows the
     * number-to-id cache was already filled.
     */
    private static final String TYPE_CACHE_FLAG = "SBSXXZ";
    /**
     * Joins supplier code and org id into "supplier-orgid" strings, and separates the type numbers
     * in a mapping's supportTypes.
     */
    private static final String SPLIT_STRING = "-";
    /**
     * Single task type field; the download button reads this field, not the multi-value tasktypes
     * field.
     */
    private static final String FIELD_TYPE_NEW="tasktypenew";
    //1:检测到网报任务信息超时时间(10min)
    private static final Long TASK_TIMEOUT = 600000L;
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener goes on all three basedata fields so beforeF7Select can filter each of
        // their pick lists.
        this.addClickListeners(BTN_DOWNLOAD);
        BasedataEdit org = this.getControl(FIELD_ORG);
        BasedataEdit type = this.getControl(FIELD_TYPE);
        org.addBeforeF7SelectListener(this);
        type.addBeforeF7SelectListener(this);
        BasedataEdit typeNew=this.getControl(FIELD_TYPE_NEW);
        typeNew.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Picks the default organization and fills the organization and type caches before the
        // period dates are set.
        setOrgField();
        //设置所属期起始
        this.getModel().setValue("startdate",DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1)));
        //设置所属期结束
        this.getModel().setValue("enddate",DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(),-1)));
        // Preselects the task type from the parent view's page cache, so this dialog expects to be
        // opened from a parent view.
        this.getModel().setValue("tasktypenew",getView().getParentView().getPageCache().get("selectTaskId"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Changing the organizations or the channel rebuilds the channel options and the tasktypes
        // value; the returned filter is not used here.
        if (eventName.equals(FIELD_ORG) || eventName.equals(CHANNEL_KEY)) {
            buildTaskTypeAndChannel(null);
        }else  if("datetype".equals(eventName)){
            LocaleString name = new LocaleString("税款所属期");
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is read; a cleared value becomes the text "null" and
            // keeps the default caption.
            String value =  String.valueOf(changeData[0].getNewValue());
            if("JKRQ".equals(value)){
                name= new LocaleString("缴款日期");
            }

            DateRangeEdit dateRangeEdit = this.getView().getControl("daterange");
            dateRangeEdit.setCaption(name);
        }
    }

    /**
     * Resolves the organizations (from the view when none are passed), then checks each mapping's
     * cached org list against them. Every mapping that shares at least one organization adds its
     * supplier code to the channels and its types to the type set. For example, a mapping with
     * types "A-B" and cached orgs [1,2], checked against selected orgs [2], adds its supplier plus
     * A and B. Returns null, after a message, when no organization is selected.
     */
    private QFilter buildTaskTypeAndChannel(List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            //获取需要进行操作的组织
            orgIds = getOrgsFromView();
            if (CollectionUtils.isEmpty(orgIds)) {
                this.getView().showMessage(ResManager.loadKDString("请先至少选择一个需要进行下载操作的税务组织。", "TsateSbsxDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
                return null;
            }
        }
        // Ensures task type numbers can later be turned into ids from the page cache.
        if (this.getPageCache().get(TYPE_CACHE_FLAG) == null) {
            buildTypeIdCache();
        }
        //选中组织中所支持的任务类型
        Set<String> types = new HashSet<>(8);
        //选中组织中所支持的渠道
        Set<String> channels = new HashSet<>(8);
        //通过缓存信息和筛选组织获取缓存的排列组合与筛选组织的交集
        for (CheckListMappingEnums mappingEnum : CheckListMappingEnums.values()) {
            // getValuableOrg writes every mapping key through setOrgCache, except when no
            // declaration config is found; in that case the key stays absent.
            if (this.getPageCache().get(mappingEnum.getCacheKey()) == null) {
                getValuableOrg();
            }
            // Parsed fresh on each pass, so judgeIntersection can trim this list without touching
            // the cached JSON.
            List<Long> orgs = JSONObject.parseArray(this.getPageCache().get(mappingEnum.getCacheKey()), Long.class);
            if(CollectionUtils.isEmpty(orgs)){
                continue;
            }
            if (judgeIntersection(orgs, orgIds)) {
                String[] supportTypes = mappingEnum.getSupportTypes().split(SPLIT_STRING);
                channels.add(mappingEnum.getSupplier().getCode());
                types.addAll(Arrays.asList(supportTypes));
            }
        }
        return buildDefaultValueAndFilter(types, channels);
    }

    /**
     * Rebuilds the channel combo from the property's own items, keeping only the values in
     * channels, in the metadata order. The field is shown and the single-channel key cleared
     * first; with exactly one channel the field is hidden and that value cached, so batchJob can
     * use it while the combo has no selection.
     */
    private void buildChannelValue(Set<String> channels, Object channelValue) {
        ComboEdit downloadChannel = this.getControl(CHANNEL_KEY);
        List<ValueMapItem> valueMapItems = ((ComboProp) downloadChannel.getProperty()).getComboItems();
        //重新构造下拉框
        List<ComboItem> comboItems = new ArrayList<>(8);
        for (ValueMapItem item : valueMapItems) {
            String value = item.getValue();
            if (!channels.contains(value)) {

                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(item.getName());
            comboItem.setValue(value);
            comboItems.add(comboItem);
            //切换组织时候需要判断通道是否支持单种可用通道
        }
        this.getView().setVisible(Boolean.TRUE, CHANNEL_KEY);
        this.getPageCache().remove(SINGLE_CACHE_KEY);
        downloadChannel.setComboItems(comboItems);
        if (channels.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, CHANNEL_KEY);
            this.getPageCache().put(SINGLE_CACHE_KEY, comboItems.get(0).getValue());
        }
        // A selection the current organizations no longer support is cleared.
        if (EmptyCheckUtils.isNotEmpty(channelValue)) {
            if (!channels.contains(channelValue.toString())) {
                this.getModel().setValue(CHANNEL_KEY,null);
            }
        }
    }

    /**
     * When a channel is already selected, only that channel mapping's types are used; otherwise
     * the union gathered from all matching mappings is used. Each type number is mapped to its
     * cached id. The ids become the tasktypes value and also the returned "id in" filter for the
     * type pickers.
     */
    private QFilter buildDefaultValueAndFilter(Set<String> types, Set<String> channels) {
        //根据通道设置默认值
        Set<String> taskTypes = new HashSet<>(8);
        List<Long> taskTypeIds = new ArrayList<>(8);
        Object channelValue = this.getModel().getValue(CHANNEL_KEY);
        if (EmptyCheckUtils.isNotEmpty(channelValue)) {
            CheckListMappingEnums checkListMappingInfo = CheckListMappingEnums.getCheckListMappingInfo(channelValue.toString());
            String[] supportTypes = checkListMappingInfo.getSupportTypes().split(SPLIT_STRING);
            taskTypes.addAll(Arrays.asList(supportTypes));
        } else {
            taskTypes.addAll(types);
        }
        //组装筛选因子数据
        buildChannelValue(channels, channelValue);
        for (String type : taskTypes) {
            // Reloads the number-to-id cache if this number has not been cached yet.
            if (this.getPageCache().get(type) == null) {
                buildTypeIdCache();

            }
            taskTypeIds.add(Long.valueOf(this.getPageCache().get(type)));
        }
        this.getModel().setValue(FIELD_TYPE, taskTypeIds.toArray());
        return new QFilter("id", "in", taskTypeIds);
    }

    /**
     * Caches each loaded task type's id as a string under its number, which also sets the
     * TYPE_CACHE_FLAG key.
     */
    private void buildTypeIdCache() {
        DynamicObjectCollection objects = TsateTaskTypeBusiness.getByTakeNumber(TASK_TYPES, ",");
        for (DynamicObject task : objects) {
            this.getPageCache().put(task.getString("number"), task.getString("id"));
        }
    }

    /**
     * retainAll changes list1 in place, keeping only elements also in list2. For example, [1,2,3]
     * and [3,4] leave list1 as [3] and return true.
     */
    public boolean judgeIntersection(List<Long> list1, List<Long> list2) {
        boolean flag = false;
        list1.retainAll(list2);
        if (list1.size() > 0) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_DOWNLOAD.equals(((Control) evt.getSource()).getKey())) {
            List<Long> orgsFromView = getOrgsFromView();
            // The download uses only the single task type field; without it the user is told to
            // pick one.
            DynamicObject taskType=this.getModel().getDataEntity().getDynamicObject(FIELD_TYPE_NEW);
            if (taskType == null) {
                this.getView().showMessage(ResManager.loadKDString("请先选择需要下载的任务类型。", "TsateSbsxDownloadPlugin_8", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Wrapped in a list because the record check and batchJob take lists of task types.
            List<DynamicObject> taskTypes=new ArrayList<>(Collections.singletonList(taskType));
            //检测是否存在正在执行的下载任务
            if (checkIfExistTask(orgsFromView, taskTypes)) {
                return;
            }
            // Counts submitted jobs; it is zero when no organization has a config for the chosen
            // channel or no task type supports it.
            int count = batchJob(orgsFromView, taskTypes);
            if (count > 0) {
                this.getView().showMessage(ResManager.loadKDString("申报事项下载中，请稍后刷新界面查看下载结果，或前往报税任务监控查看进度。", "TsateSbsxDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("任务未下发，请确认是否已正确配置通道信息。", "TsateSbsxDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            }
            // The dialog closes after either message.
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
        ListShowParameter ls = (ListShowParameter) beforeF7.getFormShowParameter();
        String fieldKey = beforeF7.getProperty().getName();
        if (StringUtils.equals(fieldKey, FIELD_ORG)) {
            //统一筛选条件集合
            List<Long> ids = getValuableOrg();
            List<Long> resultIds = new ArrayList<>(12);
            TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer();
            if (ObjectUtils.isNotEmpty(listTaxResult) && listTaxResult.isSuccess() && ObjectUtils.isNotEmpty(listTaxResult.getData())) {
                List<Long> orgIds = listTaxResult.getData();
                if (ObjectUtils.isNotEmpty(ids)) {
                    for (Long id : ids) {
                        if (orgIds.contains(id)) {
                            resultIds.add(id);
                        }
                    }
                }
            }
            ls.getListFilterParameter().setFilter(new QFilter("id", "in", resultIds));
        }
        if (StringUtils.equals(fieldKey, FIELD_TYPE)) {
            // Building the filter also resets the tasktypes value and the channel combo as a side
            // effect.
            QFilter filter = buildTaskTypeAndChannel(null);
            if (filter == null) {
                // With no organization selected, an id-equals-null filter is used in place of the
                // missing one.
                filter = new QFilter("id", "=", null);
            }
            ls.getListFilterParameter().setFilter(filter);
        }
        if (StringUtils.equals(fieldKey, FIELD_TYPE_NEW)) {
            // Shares the type filter with the multi-value field, so both pickers offer the same
            // task types.
            QFilter filter= buildTaskTypeAndChannel(null);
            if (filter == null) {
                filter = new QFilter("id", "=", null);
            }
            ls.getListFilterParameter().setFilter(filter);
        }
    }


    /**
     * 获取要进行操作的组织以及可进行的任务类型
     */
    private void setOrgField() {
        // Defaults the org field to the current organization when it is valid, otherwise to the
        // first valid one. It then passes that id list explicitly, so the caches are built before
        // the org field is read back.
        List<Long> defaultOrgId = new ArrayList<>();
        List<Long> valuableOrg = getValuableOrg();
        // With no valid organization, the channel combo is hidden and the org field stays empty.
        if (CollectionUtils.isEmpty(valuableOrg)) {
            this.getView().setVisible(Boolean.FALSE, CHANNEL_KEY);
            return;
        }
        Long currentOrgId = getCurrentOrgId();
        if (valuableOrg.contains(currentOrgId)) {
            defaultOrgId.add(currentOrgId);
        } else {
            defaultOrgId.add(valuableOrg.get(0));
        }
        this.getModel().setValue("org", defaultOrgId.toArray());
        buildTaskTypeAndChannel(defaultOrgId);
    }

    /**
     * 分离组织 增加任务数据  批量提交后台任务上报
     *
     * @param orgIdList
     * @param taskTypes
     * @return
     */
    private int batchJob(List<Long> orgIdList, List<DynamicObject> taskTypes) {
        // A selected channel wins; otherwise the single-channel value cached by buildChannelValue
        // is used, rebuilt first for these organizations if it is absent.
        Object selectChannel = this.getModel().getValue(CHANNEL_KEY);
        String channel = null;
        if (EmptyCheckUtils.isNotEmpty(selectChannel)) {
            channel = selectChannel.toString();
        } else {
            if (EmptyCheckUtils.isEmpty(this.getPageCache().get(SINGLE_CACHE_KEY))) {
                buildTaskTypeAndChannel(orgIdList);
            }
            channel = this.getPageCache().get(SINGLE_CACHE_KEY);
        }
        Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIdList, true, true, true);
        int count = 0;
        for (Map<String, Object> org : maps.values()) {
            // computeIfAbsent stores an empty list for organizations without channel info, and
            // those are skipped.
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>)org.computeIfAbsent("channelinfos",key -> new ArrayList<>(2));
            if (channelConfigs.size()<=0){
                continue;
            }
            String supplier=null;
            Map<String, Object> item = new HashMap<>(16);
            // Looks for the config whose channel number equals the chosen channel; when found,
            // supplier holds that channel number.
            for (Map<String, Object> channelConfig : channelConfigs){
                supplier = (String) channelConfig.get("channelnumber");
                if (supplier != null && (EmptyCheckUtils.isNotEmpty(channel) && channel.equals(supplier))) {
                    item = channelConfig;
                    break;
                }
            }
            // item stays the empty map when no config matches, so the organization is logged and
            // skipped.
            if(CollectionUtils.isEmpty(item)){
                logger.info("tsate-申报事项下载,税号无可用通道，详细："+JSON.toJSONString(org));
                continue;
            }
            Long taxorgid = (Long) org.get("taxofficeid");
            Long orgid = (Long) org.get("id");
            Long channelId = (Long) item.get("channelid");
            String nsrsbh = (String) org.get("nsrsbh");
            for (DynamicObject taskType : taskTypes) {
                long typeId = taskType.getLong("id");
                String number = taskType.getString("number");
                // Task types whose method does not list this supplier get neither a record nor a
                // job.
                if(!MethodSupportChannelEnums.getChannelByMethod(number).contains(supplier)){
                    continue;
                }
                // The record is saved before the job is submitted, so its id can go into the job
                // parameters.
                DynamicObject record = addDeclareRecord(orgid, channelId, supplier, number,typeId);
                // JKJGXX records also carry the date type in taskcontext_tag and the period start
                // and end from the form, and are saved again.
                if ("JKJGXX".equals(number)) {
                    JSONObject requestParam=new JSONObject();
                    requestParam.put("dateType",String.valueOf(this.getModel().getValue("datetype")));
                    record.set("taskcontext_tag",requestParam.toJSONString());
                    record.set("skssqq",this.getModel().getValue("startdate"));
                    record.set("skssqz",this.getModel().getValue("enddate"));
                    SaveServiceHelper.update(new DynamicObject[] { record }) ;
                }
                Long recordId = record.getLong("id");
                Map<String, Object> paramMap = new HashMap<>(12);
                paramMap.put("taxorgid", taxorgid);
                paramMap.put("nsrsbh", nsrsbh);
                paramMap.put("org", orgid);
                paramMap.put("recordid", recordId);
                paramMap.put("key", "sbsxxz");
                paramMap.put("taskCode", number);
                paramMap.put("operatorid", getCurrentUserId());
                paramMap.put("taskId", typeId);
                paramMap.put("supplier", supplier);
                paramMap.put("operatetime", System.currentTimeMillis());
                paramMap.put("datasource", "1");
                JobUtils.submitJob(paramMap);
                // One count per submitted job, so several task types for one organization add
                // several.
                count++;
            }
        }
        logger.info("tsate-申报事项下载 ,组织数量:" + orgIdList.size()
                + " 批量执行数量：" + count);
        return count;
    }

    /**
     * 增加下载任务记录
     *
     * @param orgid
     * @param channelId
     * @param channelNumber
     * @param taskNumber
     * @param taskId
     * @return
     */
    private DynamicObject addDeclareRecord(Long orgid, Long channelId, String channelNumber, String taskNumber,long taskId){
        // The period date and the creation time are both the current moment.
        Date sbqj = new Date();
        Date createTime = new Date();
        String creatorId = getCurrentUserId() + "";
        // New records start as PROCESSING.
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        return TsateDeclareRecordBusiness
                .save(orgid, createTime, creatorId, executestatus,
                        sbqj, channelNumber, channelId, taskNumber,taskId);
    }


    /**
     * 获取已选择组织
     *
     * @return
     */
    private List<Long> getOrgsFromView() {
        // The org field is a multi-value basedata collection; each row's fbasedataid holds the
        // organization. Collecting from the ordered stream keeps row order, and no rows give an
        // empty list.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection orgs = (DynamicObjectCollection) dataEntity.get(FIELD_ORG);
        return orgs.parallelStream()
                .map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
    }


    private boolean checkIfExistTask(List<Long> orgids, List<DynamicObject> taskType) {
        // Looks up the existing records for these organizations and task types, using the
        // ten-minute window.
        List<DynamicObject> dyns = TsateDeclareRecordBusiness.checkTimeoutRecord(orgids, TASK_TIMEOUT, taskType);
        if (CollectionUtils.isEmpty(dyns)) {
            return false;
        }
        StringBuilder errorMsg = new StringBuilder();
        Map<String, String> typeNameMap = new HashMap<>(4);
        Set<String> orgNameSet = new HashSet<>(16);
        boolean singleTypeTitle=true;
        // Collects distinct organization names and a number-to-name map of the task types found.
        for (DynamicObject dyn : dyns) {
            String orgName = dyn.getString("org.name");
            orgNameSet.add(orgName);
            String typeNumber = dyn.getString("tasktype.number");
            String typeName = dyn.getString("tasktype.name");
            typeNameMap.put(typeNumber,typeName);
        }
        // Records for more than one task type switch to the generic title. For example, two
        // organizations both running one type give "2" plus that type's name.
        if(typeNameMap.size()>1){
            singleTypeTitle=false;
        }
        // typeNameMap holds at least one entry here because dyns is not empty.
        String value=typeNameMap.entrySet().stream().findFirst().get().getValue();
        // One line per distinct organization name, each on its own line.
        orgNameSet.forEach(orgName -> errorMsg.append(ResManager.loadKDString("【%s】不符合条件。", "TsateSbsxDownloadPlugin_3", "taxc-tsate-formplugin", new Object[]{orgName})).append(System.lineSeparator()));
        String title;
        if(singleTypeTitle){
            title=ResManager.loadKDString("您选中%1$s个税务组织的%2$s正在下载中，请勿重复操作。", "TsateSbsxDownloadPlugin_6", "taxc-tsate-formplugin", new Object[]{orgNameSet.size(), value});

        }else{
            title=ResManager.loadKDString("您选中%1$s个税务组织的申报清册等信息正在下载中，请勿重复操作。", "TsateSbsxDownloadPlugin_7", "taxc-tsate-formplugin", new Object[]{orgNameSet.size()});
        }
        // Shows the failure, closes the dialog and reports true, so click stops before submitting
        // anything.
        this.getView().showConfirm(title, errorMsg.toString(), null, ConfirmTypes.Fail, null);
        this.getView().close();
        return true;
    }

    private DynamicObjectCollection getTaskType() {
        return this.getModel().getDataEntity().getDynamicObjectCollection(FIELD_TYPE);
    }

    /**
     * 获取当前登录用户有权限的且申报配置了对应申报事项的组织信息
     *
     * @return
     */
    private List<Long> getValuableOrg() {
        //检测缓存是否存在有效组织
        String orgIdsFromCache = this.getPageCache().get(ORG_CACHE_KEY);
        // A cached list is returned directly; it exists only after setOrgCache has run.
        if (orgIdsFromCache != null) {
            return JSONObject.parseArray(orgIdsFromCache, Long.class);
        }
        List<Long> permOrgIds = new ArrayList<>();
        List<Long> channelOrgIds = new ArrayList<>();

        // Permitted organizations for the current user on the tsate checklist group form and the
        // download permission item.
        HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_checklist_group", SBSX_DOWNLOAD_PER, RequestContext.get().getCurrUserId());
        if (permOrgResult!=null) {
            // With permission on all organizations, every tax organization flagged istaxpayer = 1
            // is used instead of an explicit list.
            if (!permOrgResult.hasAllOrgPerm()) {
                permOrgIds.addAll(permOrgResult.getHasPermOrgs());
            } else {
                //拥有全部组织权限时，取所有纳税人税务组织
                DynamicObject[] loads = BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter[]{new QFilter("istaxpayer", "=", "1")});

                if (loads != null && loads.length > 0) {
                    permOrgIds.addAll(Arrays.stream(loads).map(o -> o.getLong("id")).collect(Collectors.toList()));
                }
            }
        }

        logger.info("gxsj 申报事项权限组织");


        logger.info(JSON.toJSONString(permOrgIds));


        Map<Long, Map<String, Object>> orgInfos = TsateChannelBusiness.getDeclareConfigByOrgId(permOrgIds, true, true, true);
        // Returns without caching when no declaration config exists, so the next call queries
        // again.
        if (CollectionUtils.isEmpty(orgInfos)) {
            return channelOrgIds;
        }

        logger.info(JSON.toJSONString(orgInfos));
        //String类型：supplier-orgid
        Set<String> supplierAndOrgInfos = new HashSet<>(64);
        for (Map.Entry<Long, Map<String, Object>> entry : orgInfos.entrySet()) {
            Long orgid = entry.getKey();
            Map<String, Object> org = entry.getValue();
            if (EmptyCheckUtils.isEmpty(orgid) || CollectionUtils.isEmpty(org)) {
                continue;
            }
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>)org.computeIfAbsent("channelinfos",key -> new ArrayList<>(2));
            if (CollectionUtils.isEmpty(channelConfigs)) {
                continue;
            }
            StringBuilder supplierAndOrgInfo = new StringBuilder();
            for (Map<String, Object> channel : channelConfigs) {
                String channelNumber = (String) channel.get("channelnumber");
                // Only channels listed for SBJC count toward a valid organization.
                if(!MethodSupportChannelEnums.SBJC.getSupportChannels().contains(channelNumber)){
                    continue;
                }
                // An organization with several qualifying channels is added once.
                if (!channelOrgIds.contains(orgid)) {
                    channelOrgIds.add(orgid);
                }
                //申报配置中配置了对应通道的，只取通道信息（供应商+组织信息）缓存到pageCache中
                supplierAndOrgInfos.add(supplierAndOrgInfo.append(channelNumber).append(SPLIT_STRING).append(orgid).toString());
                supplierAndOrgInfo.delete(0, supplierAndOrgInfo.length());
            }
        }
        //setOrgCache方法用于缓存供应商-组织的对应关系
        setOrgCache(supplierAndOrgInfos, channelOrgIds);
        return channelOrgIds;
    }

    /**
     * For each mapping, collects the org ids whose "supplier-orgid" entry carries that mapping's
     * supplier code and writes them as JSON under the mapping's cache key. For example, "C-100"
     * puts 100 under the mapping whose supplier code is C. ORG_CACHE_KEY is written last, so a
     * cache hit in getValuableOrg means every mapping key is set.
     */
    private void setOrgCache(Set<String> supplierAndOrgInfos, List<Long> ids) {
        Map<CheckListMappingEnums, List<Long>> orgCacheMap = new HashMap<>(8);
        for (CheckListMappingEnums mapping : CheckListMappingEnums.values()) {
            orgCacheMap.put(mapping, new ArrayList<>());
        }
        // Every mapping gets a cache entry, even an empty list, so buildTaskTypeAndChannel does not
        // query again for mappings that match no org.
        for (Map.Entry<CheckListMappingEnums, List<Long>> entry : orgCacheMap.entrySet()) {
            CheckListMappingEnums mappingEnum = entry.getKey();
            List<Long> orgIds = entry.getValue();
            for (String orgInfo : supplierAndOrgInfos) {
                String[] supplierOrgInfo = orgInfo.split(SPLIT_STRING);
                // The part after the separator is parsed as the org id.
                Long orgId = Long.valueOf(supplierOrgInfo[1]);
                String supplierCode = supplierOrgInfo[0];
                if (mappingEnum.getSupplier().getCode().equals(supplierCode)) {
                    orgIds.add(orgId);
                }
            }
            this.getPageCache().put(mappingEnum.getCacheKey(), JSON.toJSONString(orgIds));
        }
        this.getPageCache().put(ORG_CACHE_KEY, JSON.toJSONString(ids));
    }

    /**
     * The request's current organization, which setOrgField prefers as the default.
     */
    private Long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    private Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }


}
