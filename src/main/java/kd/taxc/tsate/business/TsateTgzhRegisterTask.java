/*
 * Runs as a scheduled task that registers an enterprise, taken from a tax-bureau login config,
 * with the QXY channel. execute calls register, which checks the operate type, loads the config
 * and sends its taxpayer details and login credentials to TaxChannel.registerEnterprise. On
 * success it upserts the channel-side registration row and marks the config's account as created.
 * The result goes back to the scheduler through feedbackCustomdata as resultStatus "true" or
 * "false", with failureReason on failure.
 */
package kd.taxc.tsate.business;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import taxchannel.TaxChannel;

/**
 * 托管账号注册任务：把税局登录配置的企业及其个人登录账号注册到千喜云通道，
 * 记下通道侧的企业 ID，结果（resultStatus、failureReason）反馈给调度任务
 */
public class TsateTgzhRegisterTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TsateTgzhRegisterTask.class);

    /**
     * 通道侧企业注册信息
     */
    public static final String ENTITY_REGISTER = "tsate_declare_register";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = new HashMap<>(4);
        String failure = register(params);
        // A null failure means success. resultStatus is stored as the text "true" or "false", not
        // as a boolean.
        result.put("resultStatus", failure == null ? "true" : "false");
        if (failure != null) {
            result.put("failureReason", failure);
        }
        feedbackCustomdata(result);
    }

    /**
     * 注册，返回失败原因，成功返回 null
     */
    private String register(Map<String, Object> params) {
        // Only the "tgzhzc" operation is handled. Any other value fails before the config is
        // loaded.
        if (!"tgzhzc".equals(params.get("operatetype"))) {
            return String.format(ResManager.loadKDString("不支持的操作：%s", "TsateTgzhRegisterTask_0", "taxc-tsate-business"), params.get("operatetype"));
        }
        Object configId = params.get("paramsid");
        // paramsid may arrive as a number or as text, so it goes through String.valueOf before
        // Long.valueOf. Text that is not numeric throws NumberFormatException.
        DynamicObject config = configId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(configId)), "tsate_declare_config");
        if (config == null) {
            return ResManager.loadKDString("税局登录配置不存在，请先保存数据。", "TsateTgzhRegisterTask_1", "taxc-tsate-business");
        }
        String nsrsbh = config.getString("nsrsbh");
        Map<String, Object> request = new HashMap<>(8);
        request.put("nsrsbh", nsrsbh);
        request.put("nsrmc", config.getString("nsrmc"));
        request.put("account", config.getString("taxmanname"));
        request.put("password", config.getString("taxmanpassword"));
        request.put("logintype", config.getString("logintype"));
        TaxChannel.Answer answer = TaxChannel.registerEnterprise(request);
        // On failure the channel's message becomes the failure reason, and neither the config nor
        // the registration row is changed.
        if (!answer.success) {
            LOGGER.error("tsate tgzh register of config {} failed: {}", configId, answer.message);
            return answer.message;
        }
        saveRegister(config.getLong("org"), nsrsbh, String.valueOf(answer.data.get("qyId")), String.valueOf(answer.data.get("authorizationCode")));
        // 账号状态：已创建
        config.set("accountstatus", "1");
        SaveServiceHelper.update(config);
        return null;
    }

    private void saveRegister(long orgId, String nsrsbh, String qyId, String authorizationCode) {
        // Looks the row up by taxpayer number and QXY channel, so registering again updates the
        // same row. Org, qyid and authorization code are overwritten, and createtime keeps its
        // first value.
        DynamicObject register = BusinessDataServiceHelper.loadSingle(ENTITY_REGISTER, "id,org,nsrsbh,channel,qyid,authorizationcode,createtime",
                new QFilter[]{new QFilter("nsrsbh", "=", nsrsbh).and(new QFilter("channel", "=", SupplierEnum.QXY.getCode()))});
        if (register == null) {
            register = BusinessDataServiceHelper.newDynamicObject(ENTITY_REGISTER);
            register.set("nsrsbh", nsrsbh);
            register.set("channel", SupplierEnum.QXY.getCode());
            register.set("createtime", new Date());
        }
        register.set("org", orgId);
        register.set("qyid", qyId);
        register.set("authorizationcode", authorizationCode);
        SaveServiceHelper.save(new DynamicObject[]{register});
    }
}
