/*
 * Pushes declare login configs to the QXY channel through TaxChannel.syncAccount and records the
 * outcome on each config. The configs are loaded in one batch, and each is sent separately with
 * its taxpayer number and login credentials. All of them are written back in a single update at
 * the end, so an unsuccessful answer for one config does not stop the others.
 */
package kd.taxc.tsate.business.datasync.declareconfig.qxy;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import taxchannel.TaxChannel;

/**
 * 税局登录配置同步到千喜云通道（发票云）：把配置的纳税人识别号与个人登录账号发给通道，记下同步状态
 */
public class QxyDeclareConfigSyncProcess {

    private static final Log LOGGER = LogFactory.getLog(QxyDeclareConfigSyncProcess.class);

    /**
     * 同步状态：成功
     */
    public static final String SYNC_SUCCESS = "1";

    /**
     * 同步状态：失败（定时任务会再次同步）
     */
    public static final String SYNC_FAIL = "2";

    /**
     * 逐条同步这些登录配置，成功记 1，失败记 2
     */
    public static void syncToFpy(List<Long> configIds) {
        // Null or empty input returns without loading anything.
        if (configIds == null || configIds.isEmpty()) {
            return;
        }
        // Ids with no matching config are simply absent from the loaded array.
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_config",
                "id,org,nsrsbh,taxmanname,taxmanpassword,logintype,syncstatus,modifytime", new QFilter[]{new QFilter("id", "in", configIds)});
        for (DynamicObject config : configs) {
            Map<String, Object> request = new HashMap<>(8);
            // 导入的配置没有纳税人识别号字段，取其组织的纳税人识别号
            String nsrsbh = config.getString("nsrsbh");
            request.put("nsrsbh", nsrsbh == null || nsrsbh.isEmpty() ? ChannelTaskHelper.getNsrsbh(config.getLong("org.id")) : nsrsbh);
            request.put("account", config.getString("taxmanname"));
            request.put("password", config.getString("taxmanpassword"));
            request.put("logintype", config.getString("logintype"));
            // One synchronous channel call per config.
            TaxChannel.Answer answer = TaxChannel.syncAccount(request);
            if (!answer.success) {
                LOGGER.error("tsate sync declare config {} to qxy failed: {}", config.getLong("id"), answer.message);
            }
            // Every processed config gets a status and a new modifytime, whether the sync
            // succeeded or not.
            config.set("syncstatus", answer.success ? SYNC_SUCCESS : SYNC_FAIL);
            config.set("modifytime", new Date());
        }
        // Saved only after the whole loop, so an exception thrown mid-loop leaves every config of
        // this batch unsaved.
        SaveServiceHelper.update(configs);
    }
}
