/*
 * Gates the scheduled jobs of this package behind a license check. execute asks the license helper
 * whether the tsdcs perform group is licensed. If it is, execute hands the request context and job
 * parameters to the subclass's doExecute. If not, it logs a warning and returns without doing any
 * work and without throwing.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tsate.common.helper.LicenseCheckServiceHelper;

/**
 * 平台调度任务通用基类，执行前校验tsdcs许可
 *
 *
 */
public abstract class AbstractTsateTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(AbstractTsateTask.class);


    /***
     * 通用方法tsdcs
     * @param requestContext
     * @param map
     * @throws KDException
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LicenseCheckResult licenseCheckResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tsdcs");
        if (licenseCheckResult.getHasLicense()) {
            doExecute(requestContext, map);
        } else {
            LOGGER.warn(ResManager.loadKDString("tsate-税企直连许可校验不通过，请提醒客户。", "AbstractTsateTask_0", "taxc-tsate-formplugin", new Object[0]));
        }
    }


    /**
     * Called only after the license check passes. It is package-private, so subclasses must sit in
     * this package to implement it.
     */
    abstract void doExecute(RequestContext requestContext, Map<String, Object> map);
}
