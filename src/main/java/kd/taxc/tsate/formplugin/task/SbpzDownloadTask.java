/*
 * Schedules downloads of payment vouchers for this month's declarations that are declared and
 * paid. doExecute loads those declarations and this month's stored vouchers, then
 * filterNeedDownload asks a per-channel strategy for each declaration's download parameter maps
 * and drops any map the strategy matches to a stored voucher. Each remaining map gets a
 * processing-state monitor record, and all records are saved in one batch. The billno written into
 * each map links it to its record, so sendTask must run after the save; it makes one remote
 * service call per map.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.task.sbpz.ISbpzChannelStrategy;
import kd.taxc.tsate.formplugin.task.sbpz.SbpzChannelStrategyAnnotationBaseFactory;

/**
 * 申报凭证下载
 */
public class SbpzDownloadTask extends AbstractTsateTask {


    Log LOGGER = LogFactory.getLog(SbpzDownloadTask.class);
    /**
     * Entity numbers queried below: stored vouchers, task types looked up by number, and tax
     * categories used to turn tax type codes into ids.
     */
    private static final String TSATESBPZ = "tsate_sbpz_admin";
    private static final String TSATETASKTYPE = "tsate_tasktype";
    private static final String BDTAXTYPE = "bd_taxcategory";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("申报凭证下载任务开始启动(SbpzDownloadTask)...");
        //查询申报成功的数据
        List<DynamicObject> declareMains = queryPaidRecord();
        LOGGER.info("当月申报已缴款数量："+declareMains.size());
        if(declareMains.isEmpty()){
            LOGGER.info("申报凭证下载任务完成");
        }
        //查询凭证已下载的数据
        DynamicObjectCollection sbpzs = queryAlreadyDownloadRecord();
        LOGGER.info("当月已下载凭证数量："+sbpzs.size());
        //查询要下载的凭证记录
        List<Map<String,Object>> tobeDownloads = filterNeedDownload(declareMains,sbpzs);
        LOGGER.info("当月需要继续下载凭证数量（过滤后）："+tobeDownloads.size());
        if(tobeDownloads.isEmpty()){
            LOGGER.info("申报凭证下载任务完成");
            return;
        }
        //按组织通道批量创建申报监控记录
        Map<String,DynamicObject>  declareRecordsMap = saveDeclareRecordBatch(tobeDownloads);
        LOGGER.info("创建申报监控数量："+declareRecordsMap.size());
        //发送下载申报凭证任务
        sendTask(declareRecordsMap,tobeDownloads);
        LOGGER.info("申报凭证下载任务完成");

    }


    /**
     * 发送任务
     * @param declareRecordsMap
     * @param tobeDownloads
     */
    private void sendTask(Map<String,DynamicObject>  declareRecordsMap,List<Map<String,Object>> tobeDownloads){
        for(Map<String,Object> tobeDownload:tobeDownloads){
            String recordBillno  = (String) tobeDownload.get("declarerecordbillno");
            // Maps that received the same billno all get the one record kept under that billno, so
            // they send the same recordid.
            DynamicObject recordDyn = declareRecordsMap.get(recordBillno);
            Long recordId = recordDyn.getLong("id");
            Map<String,Object> map = getSbpzParams(recordId,tobeDownload);
            doSend(map);
        }
    }


    /**
     * 发送任务
     *
     * @param map route key
     */
    private boolean doSend(Map<String, Object> map) {
        if (map == null) {
            return false;
        }
        // An absent flag or key is read as an empty string, which matches neither prefix nor any
        // direct-declare key and falls through to MessageSendPlugin.
        String flagValue = map.getOrDefault("flag", "").toString();
        String keyValue = map.getOrDefault("key", "").toString();
        // Maps from getSbpzParams set no flag and use key wspz, which is not a direct-declare key,
        // so every call from sendTask reaches MessageSendPlugin.
        if (flagValue.startsWith("syn_user")) {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "UserMessageSendPlugin",
                    "doCustomService",
                    new Object[]{map});
        } else if (flagValue.startsWith("syn_sh")) {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "ShMessageSendPlugin",
                    "doCustomService",
                    new Object[]{map});
        } else if (isDirectDeclareOrRelatedTask(keyValue)) {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "DirectDeclarePlugin",
                    "doCustomService",
                    new Object[]{map});
        } else {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "MessageSendPlugin",
                    "doCustomService",
                    new Object[]{map});
        }

        return true;
    }


    private boolean isDirectDeclareOrRelatedTask(String key) {
        // An exact, case-sensitive match against five keys; a null key gives false because equals
        // is called on the literals.
        return "directdeclare".equals(key)||
                "fastpay".equals(key)||
                "yyjk".equals(key)||
                "undo".equals(key)||
                "qzsb".equals(key);
    }

    /**
     * 查询当月已申报&已缴款数据
     *
     * @return
     */
    public List<DynamicObject> queryPaidRecord() {
        // Both bounds come from the current date at call time, so the window is the calendar month
        // the task runs in; the two single-value lists pass declared and paid to the query.
        return DeclarationMainFormBusniess.queryDeclareMainBySbrqAndStatus(
                DateUtils.getFirstDateOfMonth(new Date())
                , DateUtils.getLastDateOfMonth(new Date())
                , Collections.singletonList("declared")
                , Collections.singletonList("paid"));

    }

    /**
     * 查询当月已下载的凭证记录
     *
     * @return
     */
    private DynamicObjectCollection queryAlreadyDownloadRecord() {

        // Vouchers created in earlier months fall outside this window and are not treated as
        // already downloaded.
        QFilter createTimeFilter = new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date()))
                .and("createtime", "<=", DateUtils.getLastDateOfMonth(new Date()));
        QFilter filter = new QFilter("datasource", "=", "1").and(createTimeFilter);

        // All voucher fields plus the numbers of the tax type and declare type references are
        // fetched, and each row is handed to strategy.match.
        String fields = MetadataUtil.getAllFieldString(TSATESBPZ) + ",taxtype.number,declaretype.number";

        // Restricts to vouchers whose name is the one SbpzHelper gives for WSPZ, the same name
        // getSbpzParams sends under key wspz.
        filter.and("name", "=", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.WSPZ));
        return QueryServiceHelper.query(TSATESBPZ, fields, new QFilter[]{filter});

    }


    /**
     * 过滤凭证已下载的申报记录
     *
     * @param declaremains
     * @param sbpzs
     * @return
     */
    private List<Map<String, Object>> filterNeedDownload(List<DynamicObject> declaremains, DynamicObjectCollection sbpzs) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        //自主申报组织关联通道信息
        List<Long> orgIds = declaremains.stream().map(dyn -> DeclarationMainFormBusniess.getPropertyIdFromDeclare(dyn, "org")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> channelConfig = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
        for (DynamicObject declareMain : declaremains) {
            Long orgId = DeclarationMainFormBusniess.getPropertyIdFromDeclare(declareMain, "org");
            //根据申报主表的申报类型匹配调用接口通道
            Map<String, Object> channelInfo = getChannelByDeclareMain(declareMain, channelConfig);
            // Null when the org has no configuration or none of its channels is set up for this
            // declaration's type.
            if (channelInfo == null) {
                LOGGER.info(orgId + "-跳过（通道配置为空）");
                continue;
            }
            Long channelId = (Long) channelInfo.get("channelid");
            String channelNumber = (String) channelInfo.get("channelnumber");

            ISbpzChannelStrategy strategy = SbpzChannelStrategyAnnotationBaseFactory.getStrategy(channelId, channelNumber);
            //检查通道是否支持
            if (!strategy.checkSupport()) {
                LOGGER.info(orgId + "-跳过（通道不支持）");
                continue;
            }

            //生成申报凭证下载的参数，一条申报记录可能需要下载1个或者多个凭证
            List<Map<String, Object>> listParams = strategy.genDownloadSbpzParams(declareMain);
            LOGGER.info(orgId + "-生成参数：" + listParams.size());
            // Every stored voucher is tested against every map still in the list, and a matched
            // map is removed through the iterator, which avoids ConcurrentModificationException;
            // the work grows as vouchers times maps.
            for (DynamicObject sbpz : sbpzs) {
                Iterator<Map<String, Object>> it = listParams.iterator();
                while (it.hasNext()) {
                    Map params = it.next();
                    //匹配是否有可以直接复用的已下载凭证数量，按照不同通道规则进行组织、信息匹配，有可以直接复用的就不需要再下载
                    if (strategy.match(params, sbpz)) {
                        LOGGER.info(orgId + "-跳过（凭证已下载）");
                        it.remove();
                    }
                }
            }
            // The maps kept here are the same objects the strategy returned;
            // saveDeclareRecordBatch later adds declarerecordbillno to them.
            list.addAll(listParams);
        }
        return list;
    }

    /**
     * 获取远程调用参数
     *
     * @param recordId
     * @return
     */
    private Map getSbpzParams(Long recordId, Map<String, Object> info) {
        // Entry keys are renamed for the remote side: orgid becomes org, channelnumber becomes
        // supplier, and declaretype becomes declareTypeNumber; absent entries are stored as null
        // values.
        Map<String, Object> map = new HashMap<>();
        map.put("recordid", recordId);
        map.put("nsrsbh", info.get("nsrsbh"));
        map.put("org", info.get("orgid"));
        map.put("skssqq", info.get("skssqq"));
        map.put("skssqz", info.get("skssqz"));
        map.put("supplier", info.get("channelnumber"));
        map.put("declareTypeNumber", info.get("declaretype"));
        map.put("sbqj", info.get("sbqj"));
        map.put("typeNumber", info.get("typeNumber"));
        String executeType = "WSPZ";
        String key = "wspz";
        // key names the entry that holds the voucher name, so the receiver finds the name under
        // wspz.
        map.put("key", key);
        map.put(key, SbpzHelper.getPznameByExecuteType(executeType));
        map.put("taxtype", info.get("taxtype"));
        map.put("msgsource", "schtask");
        map.put("voucherType",info.get("voucherType"));

        return map;
    }

    /**
     * 保存申报凭证监控记录
     *
     * @return
     */
    private Map<String, DynamicObject> saveDeclareRecordBatch(List<Map<String, Object>> infos) {

        List<String> taxtypeCodes = infos.stream().map(item -> (String) item.get("taxtype")).collect(Collectors.toList());
        QFilter taxtypeQuery = new QFilter("number", "in",taxtypeCodes);
        DynamicObjectCollection taxtypes = QueryServiceHelper.query(BDTAXTYPE, "id,number,name", new QFilter[]{taxtypeQuery});

        // Collectors.toMap throws IllegalStateException if two returned categories share a number.
        Map<String,Long> taxtypeNumberToIds = taxtypes.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item.getLong("id")));

        //业务主键重复了，批量插入会导致主键重复，使用map判断，重复的只插入一次
        Map<String, DynamicObject> map = new HashMap<>(8);
        QFilter filter = new QFilter("number", "=", "WSPZ");
        // Task type WSPZ is read once and shared by every record in the batch.
        DynamicObject taskTypeDyn = QueryServiceHelper.queryOne(TSATETASKTYPE, MetadataUtil.getAllFieldString(TSATETASKTYPE), new QFilter[]{filter});
        //保存监控
        for (Map<String, Object> info : infos) {
            Long orgid = (Long) info.get("orgid");
            Date createTime = new Date();
            ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
            Date skssqq  = (Date) info.get("skssqq");
            Date skssqz  = (Date) info.get("skssqz");
            Date sbqj = (Date) info.get("sbqj");
            String channel= (String) info.get("channelnumber");
            Long declarechannel = (Long) info.get("channelid");
            String executetype = "WSPZ";
            Long tasktype = taskTypeDyn.getLong("id");
            String declaretype = (String) info.get("declaretype");
            String taxtype = (String) info.get("taxtype");


            Map<String, Object> objParams = new HashMap<>(16);
            objParams.put("orgid", orgid);
            objParams.put("createtime", createTime);
            objParams.put("creatorid", null);
            objParams.put("executestatus", executestatus.getCode());
            objParams.put("sbqj", sbqj);
            objParams.put("skssqq", skssqq);
            objParams.put("skssqz", skssqz);
            objParams.put("channelnumber", channel);
            objParams.put("channelid", declarechannel);
            objParams.put("executetype", executetype);
            objParams.put("tasktypeid", tasktype);
            objParams.put("tasktypenumber", taskTypeDyn.getString("number"));
            objParams.put("declaretype",declaretype);
            // A tax type code with no matching category is stored as 0L instead of an id.
            objParams.put("taxtype",taxtypeNumberToIds.getOrDefault(taxtype,0L));
            DynamicObject recordDyn = TsateDeclareRecordBusiness.newObject(objParams);
            String billno = recordDyn.getString("billno");
            // The billno is written back into the caller's map so sendTask can find the record; a
            // repeated billno replaces the earlier record here, so only one record per billno is
            // saved.
            info.put("declarerecordbillno",billno);
            map.put(billno, recordDyn);
        }

        // One save call covers all distinct records; sendTask reads id from the objects in the
        // returned map.
        SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));

        return map;
    }

    /**
     * 获取申报主表中申报类型对应区间的通道
     *
     * @param declaremainRecord
     * @param channelConfig
     * @return
     */
    private Map<String, Object> getChannelByDeclareMain(DynamicObject declaremainRecord, Map<Long, Map<String, Object>> channelConfig) {
        // Returns the first channel, in configured order, whose declaretype equals the
        // declaration's type from getDeclareTypeByModel3; items without declaretype are compared
        // as none. An unknown org or missing channelinfos gives an empty list, and so null.
        Map<String, Object> channel = new HashMap<>();
        Long orgId = DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremainRecord, "org");
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremainRecord);

        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));
        for (Map<String, Object> channelItem : channelInfos) {
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }
        return null;
    }


}
