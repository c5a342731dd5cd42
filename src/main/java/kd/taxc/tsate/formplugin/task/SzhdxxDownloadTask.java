/*
 * Runs as a scheduled task that sends one download request, keyed "sfzhdxx", for each organization
 * that has a declaration channel numbered 3, 5 or 8. doExecute first collects the organizations
 * the current user may see through buildOrgs, then filters them by channel in getValuableOrg, then
 * hands them to batchJob. For each organization, batchJob saves a PROCESSING declare record under
 * the "SFZHDXX" task type and then dispatches the request to MessageSendPlugin. The request
 * carries that record's id, so the record must be saved before the request is sent.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

public class SzhdxxDownloadTask extends AbstractTsateTask {
    private static Log logger = LogFactory.getLog(SzhdxxDownloadTask.class);
    private static final String TASKTYPE_SFZHDXX = "SFZHDXX";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //新建税费执行记录，批量任务
        List<Long> list = getValuableOrg();
        batchJob(list);
    }


    /**
     * Returns the permitted org ids when the permission result exists and is limited to some orgs.
     * Otherwise, when there is no result or the user has all-org permission, it returns every org
     * from OrgServiceHelper. The list is empty when neither source yields any org.
     */
    private List<Long> buildOrgs() {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(
                "tsate",
                "tsate_taxtype_verify",
                "2VX/+C7KENM+");
        List<Long> orgList = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()){
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            // 无权限结果或有全组织权限  取组织下所有的id
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)){
                orgList = objs.stream().map(v->v.getLong("id")).collect(Collectors.toList());
            }
        }
        return orgList;
    }

    private List<Long> getValuableOrg() {
        List<Long> validOrgIds = new ArrayList<>();
        List<Long> ids = buildOrgs();
        // Fetches the declare configuration for all candidate orgs in one call, keyed by org id;
        // orgs missing from the result are skipped.
        Map<Long, Map<String, Object>> map = TsateChannelBusiness.getDeclareConfigByOrgId(ids, true, true, true);
        for (Long orgid : ids) {
            Map<String, Object> orgEntry = map.get(orgid);
            if (orgEntry == null) {
                continue;
            }
            // computeIfAbsent stores an empty list into the config entry when "channelinfos" is
            // absent, so that the size check below covers both the missing and the empty case.
            List<Map<String, Object>> items = (List<Map<String, Object>>) orgEntry.computeIfAbsent("channelinfos", key -> new ArrayList<>());
            if (items.size() < 1) {
                continue;
            }
            for (Map<String, Object> item : items) {
                String supplier = (String) item.get("channelnumber");
                // 仅通道编号为 3、5、8 时才执行此定时任务
                if ("3".equals(supplier) || "5".equals(supplier) || "8".equals(supplier)) {
                    // An org with two matching channels is added twice. batchJob still sends only
                    // one request per org, because it iterates the config map, which is keyed by
                    // org id.
                    validOrgIds.add(orgid);
                }
            }
        }
        return validOrgIds;
    }

    /**
     * 为各组织新建执行记录并发送下载请求，返回发送数量
     *
     * @param ids
     */
    private int batchJob(List<Long> ids) {
        // Reloads the configuration for the filtered ids rather than reusing the map built in
        // getValuableOrg.
        Map<Long, Map<String, Object>> map = TsateChannelBusiness.getDeclareConfigByOrgId(ids, true, true, true);
        int count = 0;
        DynamicObject taskObj = getTaskType();
        for (Map<String, Object> org : map.values()) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", key -> new ArrayList<>(2));
            if (items.size() <= 0) {
                continue;
            }
            // Only the first channel numbered 3, 5 or 8 of each org is used for both the record
            // and the request.
            Map<String, Object> item = items.stream().filter(channel -> Arrays.asList("3", "5", "8").contains(channel.get("channelnumber")))
                    .findFirst().orElse(Collections.emptyMap());
            // A null number means no channel matched: the empty map from orElse yields null here,
            // so the org is logged and skipped without creating a record.
            String supplier = (String) item.get("channelnumber");
            if (supplier == null) {
                logger.warn("tsate-税费种核定信息,税号无可用通道，详细：" + JSON.toJSONString(item));
                continue;
            }
            Long orgid = (Long) org.get("id");
            Long channelId = (Long) item.get("channelid");
            String channelNumber = (String) item.get("channelnumber");
            DynamicObject record = addDeclareRecord(orgid, channelId, channelNumber, taskObj.getLong("id"));
            String nsrsbh = (String) org.get("nsrsbh");
            Long recordId = record.getLong("id");

            Map<String, Object> paramMap = new HashMap<>(12);
            paramMap.put("nsrsbh", nsrsbh);
            paramMap.put("org", orgid);
            paramMap.put("recordid", recordId);
            paramMap.put("key", "sfzhdxx");
            paramMap.put("supplier", channelNumber);

            doMsg("taxc", "tsate", "MessageSendPlugin", "doCustomService", paramMap);
            // Counts dispatched requests, not confirmed downloads; the result is only logged by
            // doExecute.
            count++;
        }
        logger.info("tsate-税费种核定信息下载,组织数量:" + ids.size() + " 批量执行数量：" + count);
        return count;
    }

    private DynamicObject addDeclareRecord(Long orgid, Long channelId, String channelNumber, Long taskTypeId) {
        // Both the period date and the creation time are the moment the task runs, and the creator
        // is the current request user.
        Date sbqj = new Date();
        Date createTime = new Date();
        Long creatorId = RequestContext.get().getCurrUserId();
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        return TsateDeclareRecordBusiness.save(orgid, createTime, creatorId.toString(), executestatus,
                sbqj, channelNumber, channelId, TASKTYPE_SFZHDXX, taskTypeId);
    }

    /**
     * 得到任务类型
     *
     * @return
     */
    private DynamicObject getTaskType() {
        QFilter filter = new QFilter("number", "=", TASKTYPE_SFZHDXX);
        return QueryServiceHelper.queryOne("tsate_tasktype", "id", new QFilter[]{filter});
    }

    private void doMsg(String cloudId, String appId, String servicename, String methodname, Object... para) {
        // Because of the varargs, paramMap reaches the service as the single element of the
        // argument array.
        DispatchServiceHelper.invokeBizService(cloudId, appId, servicename, methodname, para);
    }
}
