/*
 * Retries pushing declare configs to the invoice cloud. It finds configs with sync status 2 or 3
 * that were last modified more than an hour ago, and passes their ids in one list to the QXY sync
 * process.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.datasync.declareconfig.qxy.QxyDeclareConfigSyncProcess;

/**
 * @description:
 * 直联申报数据配置同步至 发票云，同步失败的数据需要定时查询发送
 */
public class DeclareConfigSyncFpyTask extends AbstractTsateTask {

    private static Log logger = LogFactory.getLog(DeclareConfigSyncFpyTask.class);

    @Override
    void doExecute(RequestContext context, Map<String, Object> params) {
        QFilter q = new QFilter("syncstatus", "in", new String[]{"2", "3"});
        // 前一个小时还未同步成功的拿出来同步
        Date start = new Date(System.currentTimeMillis() - 60*60*1000);
        q.and("modifytime", "<", start);
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_config", "id", new QFilter[]{q});
        // Returns early so the sync process is never called with an empty id list.
        if (dyns.size() == 0) {
            return;
        }
        logger.info("DeclareConfigSyncFpyTask 同步数量{}", dyns.size());
        List<Long> ids= dyns.stream().map( dyn -> dyn.getLong("id")).collect(Collectors.toList());
        QxyDeclareConfigSyncProcess.syncToFpy(ids);
    }
}
