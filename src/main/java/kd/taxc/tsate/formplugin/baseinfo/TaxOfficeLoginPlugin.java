/*
 * Drives the tax bureau login step of the same wizard. The get-code click checks the phone number,
 * resolves the enterprise id from the parent's taxpayer number and calls
 * QxyLoginService.etaxcookie; the send-code click passes the cached taskId and entered SMS code to
 * pushsms. When etaxcookie returns no taskId, no SMS is needed and the form moves on at once.
 * Moving on goes through showForm, which sets the parent wizard to step 1 in process and activates
 * the tjtgzh tab, so both paths end on the hosted account tab.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateTgzhzcBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

public class TaxOfficeLoginPlugin extends AbstractFormPlugin {
    private  static Log logger = LogFactory.getLog(TaxOfficeLoginPlugin.class);

    public static final String GETVERIFICATIONCODE = "getverificationcode";//获取验证码
    public static final String SENDVERIFICATIONCODE = "sendverificationcode";//发送验证码

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加监听
        addItemClickListeners("tbmain");
        addClickListeners(
                GETVERIFICATIONCODE,SENDVERIFICATIONCODE
        );
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // The phone field is prefilled from the parent's taxmanname value.
        String telephone = (String) this.getView().getParentView().getModel().getValue("taxmanname");
        this.getModel().setValue("telephone",telephone);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String type = (String) customParams.get("type");
        if (StringUtil.equals(itemKey, GETVERIFICATIONCODE)) {
            // 校验手机号码
            String telephone = (String) this.getModel().getValue("telephone");
            if (StringUtil.isNotBlank(telephone) && telephone.startsWith("+86-")){
                telephone = telephone.replace("+86-", "");
            }
            // Same phone rule as the account form: an optional +86- prefix is dropped, then
            // exactly eleven digits are required, so +86-13800000000 becomes 13800000000.
            boolean isValid  = telephone != null && telephone.matches("^\\d{11}$");
            if(!isValid){
                String msg = ResManager.loadKDString("请输入正确的手机号。",
                        "TaxofficeLoginPlugin_1", "taxc-tsate-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            String nsrsbh = (String) this.getView().getParentView().getModel().getValue("nsrsbh");
            // 获取aggOrgId，没有绑定则直接返回
            String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh,SupplierEnum.QXY);
            if(StringUtil.isBlank(aggOrgId)){
                // 显示提示信息
                this.getView().showErrorNotification("aggOrgId is null!");
                return;
            }
            // The enterprise id is parsed with Long.valueOf here, so a non-numeric id throws
            // NumberFormatException before the service is reached.
            TaxResult r = (TaxResult)DispatchServiceHelper.invokeBizService("taxc", "tsate", "QxyLoginService", "etaxcookie", new Object[]{Long.valueOf(aggOrgId), null});
            if (!r.isSuccess()) {
                this.getView().showErrorNotification(r.getMessage());
                return;
            }

            String msg = ResManager.loadKDString("获取验证码请求成功，请注意查看手机短信。",
                    "TaxofficeLoginPlugin_5", "taxc-tsate-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);

            if(r.getData()!=null){
                // The generic success notice is followed by the service's own message when the
                // reply carries one.
                String successMsg = JSONObject.parseObject(JSONObject.toJSONString(r.getData())).getString("message");
                if(StringUtil.isNotBlank(successMsg)){
                    this.getView().showSuccessNotification(successMsg);
                }
                // A taskId means an SMS code was sent and the send-code step will need it; without
                // one the login is already complete.
                String taskId = JSONObject.parseObject(JSONObject.toJSONString(r.getData())).getString("taskId");
                logger.info("税局登录taskID："+taskId);
                // 保存taskId,后续提交添加接口校验使用；
                if (StringUtil.isNotBlank(taskId)) {
                    this.getPageCache().put("taskId", taskId);
                } else {
                    logger.info("税局登录成功，跳转下一步。"); // 无需验证码，直接跳转到下一页
                    this.showForm("tsate_add_tgzh", "tjtgzh");
                }

            }
        }
        if (StringUtil.equals(itemKey, SENDVERIFICATIONCODE)) {
            // 获取taskId,上一步保存
            String taskId = this.getPageCache().get("taskId");
            // 校验验证码
            String smsCode = (String) this.getModel().getValue("verificationcode");
            // An empty code stops here before any call; the cached taskId may still be null if
            // get-code never stored one.
            if(StringUtil.isBlank(smsCode)){
                String msg = ResManager.loadKDString("请输入验证码。",
                        "TaxofficeLoginPlugin_2", "taxc-tsate-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            TaxResult r = (TaxResult)DispatchServiceHelper.invokeBizService("taxc", "tsate", "QxyLoginService", "pushsms", new Object[]{taskId, smsCode});
            if (!r.isSuccess()) {
                // Failure marks step 0, the login step, as error on the parent wizard, whereas the
                // account form marks step 1.
                TsateTgzhzcBusiness.setProcessStatus(this.getView().getParentView(),0,"error");
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().showErrorNotification(r.getMessage());
                return;
            }

            // 跳转到下一步
            this.showForm("tsate_add_tgzh", "tjtgzh");
        }

    }

    private void showForm(String pageName, String tbName) {
        LocaleString saveMsg = new LocaleString(ResManager.loadKDString("验证成功，将自动跳转至下一步。",
                "TaxofficeLoginPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        // The success text is shown as a loading notice with the value 500 before the wizard and
        // tab change.
        this.getView().showLoading(saveMsg, 500);

        // 设置向导步骤
        this.setProcessStatus(1, "process");

        // 跳转到下一个页签
        Tab tab = this.getView().getParentView().getControl("tabap");
        tab.activeTab(tbName);
        // sendFormAction is needed because the step and tab changes were made on the parent view
        // from this child form.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private void setProcessStatus(int currentStep, String processStatus) {
        // Builds the currentStep and currentStatus map for the parent's wizardap control, such as
        // step 1 with status process after a successful login.
        Wizard wizard = this.getView().getParentView().getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", currentStep);
        currentStepMap.put("currentStatus", processStatus);
        wizard.setWizardCurrentStep(currentStepMap);
    }

}
