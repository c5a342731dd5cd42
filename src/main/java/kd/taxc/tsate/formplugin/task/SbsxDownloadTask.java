/*
 * Sends one declaration-item download request to each eligible organization. buildOrgs starts from
 * the orgs the current user may access under a fixed permission on tsate_declare_checklist, or
 * from all orgs, then narrows them to mainland taxpayer main data. getValuableOrg keeps orgs that
 * have a configured channel in the SBSXZX support list. batchJob reloads their configuration,
 * picks the first supported channel, saves a processing monitor record and dispatches the request.
 * The routing in send matches the voucher task, so these requests reach MessageSendPlugin.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.MethodSupportChannelEnums;

import org.apache.commons.collections.CollectionUtils;

/**
 * @ClassName kd.taxc.tsate.formplugin.task.SbsxDownloadTask
 * @Description 申报事项下载定时任务
 */
public class SbsxDownloadTask extends AbstractTsateTask {

    private static Log logger = LogFactory.getLog(SbsxDownloadTask.class);
    private static final String TASKTYPE_SBSXXZ = "SBSXXZ";
    /**
     * The permission item checked in buildOrgs; SBSXXZ_ID is sent unchanged as taskId and is
     * separate from the task type id read from tsate_tasktype.
     */
    private static final String SBSX_DOWNLOAD_PER = "28T/ALUDR3RZ";
    private static final Long SBSXXZ_ID = 1513647653735701504L;

    /**
     * @param requestContext 这次事务请求的上下文信息，包括用户信息以及计费信息
     * @param map            保存了所有参数的map集合
     * @throws KDException
     */
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 按照规则 筛选组织（有效组织）
        List<Long> list = getValuableOrg();

        // 申报事项下载 按组织分发
        batchJob(list);
    }

    /**
     * 获取有效的组织列表
     * @return 有效组织ID列表
     */
    private List<Long> getValuableOrg() {
        List<Long> validOrgIds = new ArrayList<>();
        List<Long> ids = buildOrgs();

        // 获取通道配置信息
        Map<Long, Map<String, Object>> channelInfos =
                TsateChannelBusiness.getDeclareConfigByOrgId(ids, true, true, true);

        for (Long orgid : ids) {
            // Orgs with no configuration are skipped; computeIfAbsent stores an empty list in the
            // returned config map when channelinfos is absent.
            Map<String, Object> orgChannelInfo = channelInfos.get(orgid);
            if (orgChannelInfo != null) {
                List<Map<String, Object>> channelList = (List<Map<String, Object>>) orgChannelInfo.computeIfAbsent("channelinfos", key -> new ArrayList<>());
                if (CollectionUtils.isNotEmpty(channelList)) {
                    for (Map<String, Object> channel : channelList) {
                        String channelNumber = (String) channel.get("channelnumber");
                        // One supported channel is enough to keep the org, and break stops the
                        // same org being added twice.
                        if (MethodSupportChannelEnums.SBSXZX.getSupportChannels().contains(channelNumber)) {
                            validOrgIds.add(orgid);
                            break;
                        }
                    }
                }
            }
        }

        return validOrgIds;
    }

    /**
     * 申报事项下载 ,按照组织来进行拆分分发
     * @param orgIdList 符合要求的组织列表
     * @return 执行的任务数量
     */
    private int batchJob(List<Long> orgIdList) {
        // Configuration is fetched again for the filtered ids, and the loop runs over the returned
        // values, so an id with no entry gets no request.
        Map<Long, Map<String, Object>> maps =
                TsateChannelBusiness.getDeclareConfigByOrgId(orgIdList, true, true, true);

        int count = 0;
        for (Map<String, Object> orgInfo : maps.values()) {
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>) orgInfo.computeIfAbsent("channelinfos", key -> new ArrayList<>(2));
            if (CollectionUtils.isEmpty(channelConfigs)) {
                continue;
            }

            // 查找申报事项总局支持的的通道
            Map<String, Object> item = new HashMap<>(8);
            for (Map<String, Object> channel : channelConfigs) {
                String channelNumber = (String) channel.get("channelnumber");
                if (MethodSupportChannelEnums.SBSXZX.getSupportChannels().contains(channelNumber)) {
                    item = channel;
                    break;
                }
            }

            if (item.get("channelid") != null) {
                // The tax office, org id and taxpayer number come from the org's configuration
                // entry, not from the id list.
                Long taxorgid = (Long) orgInfo.get("taxofficeid");
                Long orgid = (Long) orgInfo.get("id");
                Long channelId = (Long) item.get("channelid");
                String channelNumber = (String) item.get("channelnumber");

                // The record is saved before sending so that its id can travel as recordid.
                DynamicObject record = addDeclareRecord(orgid, channelId, channelNumber);

                String nsrsbh = (String) orgInfo.get("nsrsbh");
                Long recordId = record.getLong("id");

                Map<String, Object> paramMap = new HashMap<>(12);
                paramMap.put("taxorgid", taxorgid);
                paramMap.put("nsrsbh", nsrsbh);
                paramMap.put("org", orgid);
                paramMap.put("recordid", recordId);
                // Key sbsxxz is not a direct-declare key and no flag is set, so send routes this
                // map to MessageSendPlugin.
                paramMap.put("key", "sbsxxz");
                paramMap.put("taskCode", TASKTYPE_SBSXXZ);
                paramMap.put("operatorid", RequestContext.get().getCurrUserId());
                paramMap.put("taskId", SBSXXZ_ID);
                paramMap.put("supplier", channelNumber);
                paramMap.put("operatetime", System.currentTimeMillis());
                paramMap.put("datasource", "1"); // 发送区别

                send(paramMap);
                // Counts only orgs that were actually dispatched, which can be fewer than
                // orgIdList.size().
                count++;
            }
        }

        logger.info("tsate-申报事项下载 ,组织数量:" + orgIdList.size() + " 批量执行数量：" + count);
        return count;
    }

    /**
     * 构建组织范围
     * @return 可用的组织ID列表
     */
    private List<Long> buildOrgs() {
        HasPermOrgResult hasPermOrgResult =
                PermissionUtils.getAllPermOrgsByUserId("tsate",
                        "tsate_declare_checklist", SBSX_DOWNLOAD_PER,
                        RequestContext.get().getCurrUserId());

        List<Long> orgList = new ArrayList<>();
        // A null or empty permission result, or all-org permission, falls back to every org from
        // getOrgLists; otherwise only the permitted orgs are used.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }

        // 过滤出有效组织ID
        try {
            TaxResult<List<DynamicObject>> listResult =
                    TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayer(orgList,
                            TaxationSysEnum.CHAIN_MAINLAND.getId());

            // If the main-data query fails or throws, the unfiltered list is returned so the task
            // still runs. On success the ids come from each row's taxorg.id, so orgs with no
            // taxpayer data drop out.
            if (!listResult.isSuccess()) {
                return orgList;
            }

            return listResult.getData().stream()
                    .map(dyn -> dyn.getLong("taxorg.id"))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("组织过滤异常，使用原始逻辑", e);
            return orgList;
        }
    }

    /**
     * 申报事项下载 - 添加 监控记录
     * @param orgid         申报组织
     * @param channelId     通道ID
     * @param channelNumber 通道编码
     * @return 申报事项下载监控记录业务实体
     */
    private DynamicObject addDeclareRecord(Long orgid, Long channelId, String channelNumber) {
        DynamicObject taskObj = getTaskType();

        // sbqj is the moment the task runs, and the creator is the user running it; tsate_tasktype
        // is queried again for each org.
        Date sbqj = new Date();  // 申报区间
        Date createTime = new Date();
        Long creatorId = RequestContext.get().getCurrUserId();
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        Long taskId = taskObj.getLong("id");

        return TsateDeclareRecordBusiness.save(
                orgid,
                createTime,
                creatorId.toString(),
                executestatus,
                sbqj,
                channelNumber,
                channelId,
                TASKTYPE_SBSXXZ,
                taskId);
    }

    /**
     * 获取任务类型
     */
    private DynamicObject getTaskType() {
        QFilter filter = new QFilter("number", "=", TASKTYPE_SBSXXZ);
        return QueryServiceHelper.queryOne("tsate_tasktype",
                MetadataUtil.getAllFieldString("tsate_tasktype"),
                new QFilter[]{filter});
    }

    /**
     * 发送消息
     * @param map 消息参数
     */
    private void send(Map<String, Object> map) {
        // A null map is logged and nothing is dispatched. Otherwise the flag prefixes syn_user and
        // syn_sh are checked first, then the direct-declare keys, and anything else goes to
        // MessageSendPlugin.
        if (map == null) {
            logger.info("SbsxDownloadTask.send map is null");
            return;
        }

        String flag = map.getOrDefault("flag", "").toString();
        String key = map.getOrDefault("key", "").toString();

        if (flag.startsWith("syn_user")) {
            invokeService("UserMessageSendPlugin", map);
        } else if (flag.startsWith("syn_sh")) {
            invokeService("ShMessageSendPlugin", map);
        } else if (isDirectDeclareOrRelatedTask(key)) {
            invokeService("DirectDeclarePlugin", map);
        } else {
            invokeService("MessageSendPlugin", map);
        }
    }

    /**
     * 调用业务服务
     * @param pluginName 插件名称
     * @param map        消息参数
     */
    private void invokeService(String pluginName, Map<String, Object> map) {
        // Each route calls doCustomService on the named plugin in app taxc, tsate, passing the map
        // as the only argument.
        DispatchServiceHelper.invokeBizService(
                "taxc",
                "tsate",
                pluginName,
                "doCustomService",
                new Object[]{map});
    }

    /**
     * 判断是否为直接申报或相关任务
     * @param key 任务键值
     * @return 是否为直接申报或相关任务
     */
    private boolean isDirectDeclareOrRelatedTask(String key) {
        return "directdeclare".equals(key) ||
                "fastpay".equals(key) ||
                "yyjk".equals(key) ||
                "undo".equals(key) ||
                "qzsb".equals(key);
    }
}
