/*
 * Runs the "registe" operation for the parent declare-config form in four steps. It checks that
 * the current user may act on the parent's org, saves the parent entity, and dispatches a
 * TsateTgzhRegisterTask with the saved id. It then polls that scheduled task through repeated
 * client callbacks until the task ends. afterDoOperation and clientCallBack share the task id
 * through the page cache under "dispatchTaskId". On success the parent's wizard is shown and reset
 * to step 0 on the "dlsj" tab; a failure hides the loading mask and throws a KDBizException.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateTgzhRegisterTask;
import kd.taxc.tsate.business.TsateTgzhzcBusiness;

public class TaxOfficeRegisterPlugin extends AbstractFormPlugin {

    /**
     * Operate key matched in afterDoOperation, and also registered below as both an item-click and
     * a click listener key.
     */
    public static final String REGISTE = "registe";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(REGISTE);
        this.addItemClickListeners("flexpanelap");
        this.addClickListeners(REGISTE);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        if(StringUtil.equals(itemKey, REGISTE)){
            long currUserId = RequestContext.get().getCurrUserId();
            // The org comes from the parent view's model, so this plugin expects to be opened from
            // a form that holds a non-null "org" value.
            DynamicObject org = (DynamicObject)this.getView().getParentView().getModel().getValue("org");
            long orgId = org.getLong("id");
            HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_declare_config", "47156aff000000ac", currUserId);
            // Blocks only when every part is true: a result exists, it lacks all-org permission,
            // and its permitted org set exists without orgId. For example, a set {1, 2} with orgId
            // 3 shows the error and stops; a null result or a null set lets the save go ahead.
            if (allPermOrgsByUserId != null && !allPermOrgsByUserId.hasAllOrgPerm()
                    && allPermOrgsByUserId.getHasPermOrgs() != null && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)) {
                String msg = String.format(
                        ResManager.loadKDString("当前用户无组织“%s”的“新增”权限，请联系管理员。",
                                "TaxOfficeRegisterPlugin_14", "taxc-tsate-formplugin",new Object[0]),
                        org.getString("name"));
                this.getView().showErrorNotification(msg);
                return;
            }
            // Saves the parent entity through the "save" operation so the background task can look
            // it up by id; if the save fails, its messages are shown and nothing is dispatched.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "tsate_declare_config", new DynamicObject[]{this.getView().getParentView().getModel().getDataEntity()}, OperateOption.create());
            if(!operationResult.isSuccess()){
                TsateTgzhzcBusiness.setMessage(this.getView(), operationResult);
                return;
            }
            Long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            // A null or zero id means the entity still has no persisted key, so no task is
            // dispatched.
            if (id == null || id.longValue() == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先保存数据。","TaxOfficeRegisterPlugin_1", "taxc-tsate-formplugin",new Object[0]));
                return;
            }
            // The task receives only the operation type and the record id as a string, for example
            // id 123 is passed as "123".
            Map<String, Object> params = new HashMap<>(16);
            params.put("operatetype","tgzhzc");
            params.put("paramsid", String.valueOf(id));
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // The returned task id is the only handle used later to query progress.
            String dispatchTaskId = TsateTgzhzcBusiness.dispatch(appId, TsateTgzhRegisterTask.class, params);
            // 进度条轮询
            this.getPageCache().put("dispatchTaskId", dispatchTaskId);
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......", "TaxDeclarePlugin_31", "taxc-bdtaxr",new Object[0])));
            // The first poll fires after 200 ms; later polls in clientCallBack use 100 ms.
            this.getView().addClientCallBack("taskcloseback", 200);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if (StringUtil.equals(name, "taskcloseback")) {
            // 查询调度任务
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(getPageCache().get("dispatchTaskId"));
            // A task that is missing or still running schedules another callback below, so polling
            // repeats until the scheduler reports the task as ended.
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                if (taskInfo.isFailure()) {
                    // The loading mask is hidden before each throw; otherwise it would stay over
                    // the page after the error.
                    getView().hideLoading(true);
                    throw new KDBizException(taskInfo.getFailureReason());
                }
                // 根据任务执行结果获取最后业务数据
                if (StringUtil.isNotBlank(taskInfo.getData())) {
                    Map<String, String> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                    if (data == null || data.isEmpty()) {
                        getView().hideLoading(true);
                        throw new KDBizException("Data Error!");
                    }
                    // Only the exact string "false" counts as failure; a missing key defaults to
                    // "" and, like any other value, takes the success branch.
                    String resultStatus = data.getOrDefault("resultStatus", "");
                    if ("false".equals(resultStatus)) {
                        String failureReason = data.get("failureReason");
                        getView().hideLoading(true);
                        if (StringUtil.isBlank(failureReason)) {
                            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员查日志分析。", "DeclarePayHelper_0", "taxc-bdtaxr",new Object[0]));
                        } else {
                            throw new KDBizException(failureReason);
                        }
                    } else {
                        // The wizard is made visible on the parent before showForm moves it to the
                        // first step.
                        this.getView().getParentView().setVisible(true, "wizardap");
                        showForm("", "dlsj");
                    }
                }
                getView().hideLoading(true);
            } else {
                this.getView().addClientCallBack("taskcloseback", 100);
            }
        }
    }

    /**
     * Resets the parent's wizard to step 0 with status "process" and activates tab tbName.
     * pageName is not read. sendFormAction pushes these parent-view changes to the client, because
     * they are made from this child view.
     */
    private void showForm(String pageName, String tbName) {
        Wizard wizard = this.getView().getParentView().getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap();
        currentStepMap.put("currentStep", 0);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
        Tab tab = this.getView().getParentView().getControl("tabap");
        tab.activeTab(tbName);
        this.getView().sendFormAction(this.getView().getParentView());
    }
}
