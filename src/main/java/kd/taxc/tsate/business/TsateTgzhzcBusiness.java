/*
 * Provides helpers for the hosted-account registration wizard. validateRedistTgzhChannel accepts
 * only an enabled QXY channel. dispatch hands a task class such as the registration task to the
 * platform scheduler and returns the job id. setMessage shows a failed operation's errors.
 * setProcessStatus and subPageShowForm move the parent form's wizard (wizardap) and tab control
 * (tabap) forward when a child page finishes, using TAB_STEPS to turn a tab key into a step index.
 */
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 托管账号注册：通道校验、操作结果提示、注册任务调度、注册向导的步骤与页签
 */
public class TsateTgzhzcBusiness {

    private static final String WIZARD = "wizardap";

    private static final String TABAP = "tabap";

    /**
     * 向导页签与步骤序号：税局登录、添加托管账号、完成
     */
    private static final Map<String, Integer> TAB_STEPS = new HashMap<>(8);

    static {
        TAB_STEPS.put("dlsj", 0);
        TAB_STEPS.put("tjtgzh", 1);
        TAB_STEPS.put("tjyz", 2);
    }

    /**
     * 托管账号只能注册在千喜云通道，且该通道须已启用
     */
    public static TaxResult<Object> validateRedistTgzhChannel(String channel, String channelName) {
        // Uses the channel code in messages when no display name is given.
        String name = channelName == null || channelName.isEmpty() ? channel : channelName;
        // Any channel other than QXY is rejected before the database is checked.
        if (!SupplierEnum.QXY.codeEqual(channel)) {
            return TaxResult.fail(String.format(ResManager.loadKDString("【%s】通道暂不支持托管账号注册。", "TsateTgzhzcBusiness_0",
                    "taxc-tsate-business"), name));
        }
        // Checks the QXY channel record by its fixed id, and it must have enable set to "1".
        boolean enabled = QueryServiceHelper.exists("tsate_channel",
                new QFilter[]{new QFilter("id", "=", SupplierEnum.QXY.getId()).and(new QFilter("enable", "=", "1"))});
        if (!enabled) {
            return TaxResult.fail(String.format(ResManager.loadKDString("【%s】通道未启用。", "TsateTgzhzcBusiness_1",
                    "taxc-tsate-business"), name));
        }
        return TaxResult.success(null);
    }

    /**
     * 把失败的操作结果（消息及各条错误）提示给用户
     */
    public static void setMessage(IFormView view, OperationResult result) {
        StringBuilder message = new StringBuilder();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            message.append(result.getMessage());
        }
        // Each error or validation message goes on its own line after the overall message.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (message.length() > 0) {
                message.append(System.lineSeparator());
            }
            message.append(info.getMessage());
        }
        // Shows a generic failure text if the result carried no message at all.
        if (message.length() == 0) {
            message.append(ResManager.loadKDString("操作失败。", "TsateTgzhzcBusiness_2", "taxc-tsate-business"));
        }
        view.showErrorNotification(message.toString());
    }

    /**
     * 经平台调度执行一个任务，返回调度任务号（用于查询任务状态和结果）
     */
    public static String dispatch(String appId, Class<? extends AbstractTask> taskClass, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setAppId(appId);
        job.setName(taskClass.getSimpleName());
        // The scheduler creates the task from this fully qualified class name. The job name is
        // only the simple name.
        job.setTaskClassname(taskClass.getName());
        job.setParams(params);
        // Returns the job id that callers use to poll the task's state and result.
        return JobClient.dispatch(job);
    }

    /**
     * 设置向导（wizardap）的当前步骤及状态（process、error、finish）
     */
    public static void setProcessStatus(IFormView view, int currentStep, String status) {
        Wizard wizard = view.getControl(WIZARD);
        Map<String, Object> currentStepMap = new HashMap<>(4);
        currentStepMap.put("currentStep", currentStep);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * 子页面完成后转到父页面的下一页签：设置向导步骤并切换页签，父页面切换页签时在该页签嵌入其表单
     */
    public static void subPageShowForm(IFormView view, String tabKey) {
        IFormView parentView = view.getParentView();
        // An unknown tab key skips the wizard update but still switches the tab.
        Integer step = TAB_STEPS.get(tabKey);
        if (step != null) {
            // 最后一步即注册完成
            setProcessStatus(parentView, step, step == TAB_STEPS.size() - 1 ? "finish" : "process");
        }
        Tab tab = parentView.getControl(TABAP);
        tab.activeTab(tabKey);
        // The changes were made to the parent view from the child, so they are sent to the client
        // through the child view.
        view.sendFormAction(parentView);
    }
}
