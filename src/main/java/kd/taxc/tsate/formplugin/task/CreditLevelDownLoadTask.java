/*
 * Queues credit-level downloads for every organization the current user may download for. It
 * filters tax organizations by the user's permission on the credit-level list, then keeps those
 * whose channel uses the GXSJ supplier. It builds a list of year strings. For each organization
 * with a taxpayer number, it saves a processing declare record and dispatches the years and the
 * record id to the MessageSendPlugin service. The number of years comes from the optional
 * downloadyears parameter and defaults to ten.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 电子税局-信用等级下载定时任务
 *
 * 
 */
public class CreditLevelDownLoadTask extends AbstractTsateTask {
    private static Log logger = LogFactory.getLog(CreditLevelDownLoadTask.class);


    private static final String ENTITY_ID = "tsate_credit_level_list";
    /**
     * Permission checked for the current user when doExecute filters organizations.
     */
    private static final String ZLXZ_DOWNLOAD_PER = "2RG4L2631EU3";
    private static final Integer DOWNLOAD_YEARS = 10;
    private static final String DATE_FORMAT = "yyyy";
    private static final String TASKTYPE_XYDJXZ = "XYDJXZ";

    /**
     * 任务执行
     */
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long userId = requestContext.getCurrUserId();
        Integer downLoadYears = DOWNLOAD_YEARS;
        // The parameter map must not be null. A present value must be a String, because any other
        // type fails the cast with a ClassCastException instead of the KDException below.
        Object yearsParam = map.get("downloadyears");
        if (yearsParam != null) {
            try {
                downLoadYears = Integer.valueOf((String) yearsParam);
            } catch (NumberFormatException e) {
                logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDException(new ErrorCode("0099", ResManager.loadKDString("处理失败，类型转换有误，请输入参数类型为整数。", "CreditLevelDownLoadTask_0", "taxc-tsate-formplugin", new Object[0])));
            }
        }
        // Zero or negative years queues nothing and saves no records.
        if (downLoadYears < 1) {
            return;
        }
        // 根据用户权限过滤
        Map<Long, Map<String, Object>> values = BastaxTaxorgBusiness.getHasPremOrgIds(ENTITY_ID, userId, ZLXZ_DOWNLOAD_PER);
        Map<Long, Map<String, Object>> valueOrgs = TsateChannelBusiness.getValueOrgs(values, SupplierEnum.GXSJ);
        this.batchJob(valueOrgs, userId.toString(), downLoadYears);
    }

    /**
     * 提交任务
     */
    private int batchJob(Map<Long, Map<String, Object>> maps, String userId, Integer downLoadYears) {
        Long taskTypeId = this.getTaskType();
        int count = 0;
        // 根据设置的年份要求，取数据
        Date endYear = DateUtils.addYear(new Date(), -1);
        List<String> years = new ArrayList<>(downLoadYears);
        for (int i = 0; i < downLoadYears; i++) {
            years.add(DateUtils.format(endYear, DATE_FORMAT));
            endYear = DateUtils.addYear(endYear, -1);
        }
        Long channelId = null;
        for (Map<String, Object> org : maps.values()) {
            Map<String, Object> params = new HashMap<>(8);
            Long orgId = (Long) org.get("id");
            String nsrsbh = (String) org.get("nsrsbh");
            if (StringUtils.isBlank(nsrsbh)) {
                logger.info("tsate-信用等级下载组织信息异常，不存在纳税人识别号,orgId={}", orgId);
                continue;
            }
            // The channel id is taken from the first organization in map order that has a taxpayer
            // number, then reused for every later one, so all records in one run carry the same
            // channel.
            if (channelId == null) {
                Map<String, Object> valueChannel = (Map<String, Object>) org.get("valueChannel");
                channelId = (Long) valueChannel.get("channelid");
            }
            // The record is saved before dispatch so its id can travel in the parameters. If
            // dispatch throws, the saved record stays PROCESSING and the remaining organizations
            // are not sent.
            DynamicObject record = this.assembleDeclareRecord(orgId, userId, channelId, taskTypeId);
            params.put("org", orgId);
            params.put("nsrsbh", nsrsbh);
            params.put("recordid", record.getLong("id"));
            params.put("downLoadYears", years);
            params.put("key", "xydjxz");
            params.put("supplier", SupplierEnum.GXSJ.getCode());
            this.sendTask(params);
            count += 1;
        }
        // maps.size() counts every permitted organization, while count covers only the dispatched
        // ones. The difference is the organizations skipped for a blank taxpayer number.
        logger.info("tsate-信用等级下载执行成功 ,组织数量={},批量执行数量={},下载年度范围={},userId={}", maps.size(), count, downLoadYears, userId);
        return count;
    }

    private void sendTask(Map<String, Object> params) {
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
    }


    private DynamicObject assembleDeclareRecord(Long orgId, String userId, Long channelId, Long taskTypeId) {
        Date createTime = new Date();
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        return TsateDeclareRecordBusiness.save(orgId, createTime, userId, executestatus, null, SupplierEnum.GXSJ.getCode(), channelId, TASKTYPE_XYDJXZ, taskTypeId);
    }

    /**
     * Looked up once per batch rather than per organization. It expects a tsate_tasktype row
     * numbered XYDJXZ.
     */
    private Long getTaskType() {
        QFilter filter = new QFilter("number", "=", TASKTYPE_XYDJXZ);
        DynamicObject object = QueryServiceHelper.queryOne("tsate_tasktype", "id", new QFilter[]{filter});
        return object.getLong("id");
    }

}
