/*
 * Drives an upgrade task whose implementation is named by a class path typed into the form. The
 * upgrade button creates that class as an ITsateUpgradService by reflection and shows its
 * explanation in a confirm box. confirmCallBack then starts the upgrade under a fresh task id,
 * which is kept in the page cache and in the taskid field. The result button later creates the
 * service again and asks it for the result of the task id in the field.
 */
package kd.taxc.tsate.formplugin.upgrade;

import java.util.EventObject;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.upgrade.UpgradeResult;

public class TsateUpgradePlugin extends AbstractFormPlugin implements IConfirmCallBack {

    private Log logger = LogFactory.getLog(TsateUpgradePlugin.class);

    private static final String TXT_EXPLAIN = "explain";
    private static final String TXT_CLASSPATH = "path";
    private static final String TXT_ID = "taskid";

    private static final String BTN_UPGRADE = "upgrade";
    private static final String BTN_RESULT = "result";

    // 暂存到前端上，如果任务id丢失，无法获取结果信息
    private static final String CACHE_KEY_TASKID = "tsate_dataupgrade_id";

    private static final String CONFIRM_CALLBACK_ID = "upgrade_confirm";

    @Override
    public void beforeBindData(EventObject e) {
        StringBuilder explain = new StringBuilder(ResManager.loadKDString("升级任务需要实现kd.taxc.tsate.common.upgrade.ITsateUpgradService。", "TsateUpgradePlugin_0", "taxc-tsate-formplugin", new Object[0]));
        this.getModel().setValue(TXT_EXPLAIN, explain);
        // Restoring the last task id from the page cache into the field before binding means the
        // result button still has an id after the form data is rebound.
        String taskId = this.getPageCache().get(CACHE_KEY_TASKID);
        if (taskId != null) {
            this.getModel().setValue(TXT_ID, taskId);
        }
        super.beforeBindData(e);
    }

    @Override
    public void initialize() {
        this.addClickListeners(BTN_UPGRADE, BTN_RESULT);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();

        // 触发升级
        if (btnKey.equals(BTN_UPGRADE)) {
            // checkService has already shown an error notification when it returns null, so
            // returning is enough here.
            ITsateUpgradService service = checkService();
            if (service == null) {
                return;
            }
            String explain = service.getExplain();
            // The upgrade does not run here; it runs in confirmCallBack, matched by
            // CONFIRM_CALLBACK_ID.
            this.getView().showConfirm(explain, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALLBACK_ID));
        }
        // 查看升级结果
        else if (btnKey.equals(BTN_RESULT)) {
            // 根据taskid获取异步任务的结果
            String taskId = getIdFromView();
            // The id is read from the field rather than the cache, so an id typed in by hand is
            // also queried.
            if (StringUtils.isEmpty(taskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在升级任务，请先发起升级。", "TsateUpgradePlugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            ITsateUpgradService service = checkService();
            if (service == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            UpgradeResult result = service.getResult(taskId);
            if (result.getMsg() != null) {
                sb.append(result.getMsg());
                this.getView().showMessage(sb.toString());
            } else {
                this.getView().showMessage(ResManager.loadKDString("未获取到结果信息", "TsateUpgradePlugin_2", "taxc-tsate-formplugin", new Object[0]));
            }
        }
    }

    @Override // 二次确认触发动作
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callbackId = messageBoxClosedEvent.getCallBackId();
        String resultValue = messageBoxClosedEvent.getResultValue();
        // 是升级确认并且用户选择的结果是确认
        if (CONFIRM_CALLBACK_ID.equals(callbackId) && !"Cancel".equals(resultValue)) {
            // The class path is read again when the box closes, so whatever the field holds at
            // that moment is used. getService only logs its failures, so a null here ends without
            // any notification.
            ITsateUpgradService service = getService(getPathFromView());
            if (service == null) {
                return;
            }
            UUID id = UUID.randomUUID();
            // A random UUID with its dashes removed gives a 32-character hex task id.
            String taskId = id.toString().replace("-", "");
            try {
                service.upgrade(taskId);
            } catch (Exception e) {
                this.getView().showTipNotification("update error :" + e.getMessage());
                return;
            }
            // The id is stored only after upgrade returns without throwing; after an exception,
            // the previous id stays in both the cache and the field.
            this.getPageCache().put(CACHE_KEY_TASKID, taskId);
            this.getModel().setValue(TXT_ID, taskId);
        }
    }

    private String getPathFromView() {
        Object value = this.getModel().getValue(TXT_CLASSPATH);
        return value == null ? null : value.toString();
    }

    private String getIdFromView() {
        Object value = this.getModel().getValue(TXT_ID);
        return value == null ? null : value.toString();
    }

    private ITsateUpgradService getService(String path) {
        StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("获取升级服务失败原因，类路径：", "TsateUpgradePlugin_9", "taxc-tsate-formplugin", new Object[0])).append(path).append(";");
        try {
            // Loads the class without running its static initializers, using this plugin's class
            // loader. It then checks that the class implements ITsateUpgradService before creating
            // an instance through its no-argument constructor.
            Class<?> clazz = Class.forName(path, false, TsateUpgradePlugin.class.getClassLoader());
            if (!ITsateUpgradService.class.isAssignableFrom(clazz)) {
                logger.error(errorMsg.append(ITsateUpgradService.class.getName()).toString());
                return null;
            }
            return clazz.asSubclass(ITsateUpgradService.class).newInstance();
        } catch (ClassNotFoundException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            errorMsg.append(ResManager.loadKDString("类不存在", "TsateUpgradePlugin_10", "taxc-tsate-formplugin", new Object[0]));
        } catch (IllegalAccessException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            errorMsg.append(ResManager.loadKDString("无权限访问该类", "TsateUpgradePlugin_11", "taxc-tsate-formplugin", new Object[0]));
        } catch (InstantiationException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            errorMsg.append(ResManager.loadKDString("无空参构造函数", "TsateUpgradePlugin_12", "taxc-tsate-formplugin", new Object[0]));
        }
        logger.error(errorMsg.toString());
        return null;
    }

    /**
     * Returns null after showing an error notification when the path field is empty or the class
     * cannot be loaded as a service, so callers only need to stop.
     */
    private ITsateUpgradService checkService() {
        String path = getPathFromView();
        if (StringUtils.isEmpty(path)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一个升级任务", "TsateUpgradePlugin_7", "taxc-tsate-formplugin", new Object[0]));
            return null;
        }
        ITsateUpgradService service = getService(path);
        if (service == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务获取失败，请联系开发人员（查看后台日志信息）。", "TsateUpgradePlugin_8", "taxc-tsate-formplugin", new Object[0]));
            return null;
        }
        return service;
    }

}
