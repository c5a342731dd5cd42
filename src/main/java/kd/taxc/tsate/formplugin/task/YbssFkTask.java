/*
 * Runs as a scheduled task that forwards its parameter map, together with a freshly generated
 * random id, to the ybssFk method of QxyYbssFkService.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.UUID;

public class YbssFkTask extends AbstractTsateTask {

    private static final Log LOGGER = LogFactory.getLog(YbssFkTask.class);

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException{
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "QxyYbssFkService",
                "ybssFk", new Object[]{UUID.randomUUID(), map});
    }
}
