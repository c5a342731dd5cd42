/*
 * Drives the add-hosted-account step of a wizard shown inside a parent view, through two clicks
 * that must come in order. The get-code click resolves the enterprise id from the parent's
 * taxpayer number, checks the phone number and asks QxyLoginService.addSjhmApply for an SMS code,
 * keeping the returned taskId in the page cache. The send-code click sends that taskId with the
 * entered code and hosted account to addSjhmDo. On failure it marks the parent wizard's step as
 * error; on success it shows the next sub-page, marks the parent's tgzhconfig record registered
 * and saves it.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateTgzhzcBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

public class TaxOfficeAddtgzhPlugin extends AbstractFormPlugin {
    private  static Log logger = LogFactory.getLog(TaxOfficeAddtgzhPlugin.class);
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
        // Both values come from the parent's tgzhconfig record, read without a null check, so that
        // record is expected to be set when this form opens.
        String telephone = ((DynamicObject) this.getView().getParentView().getModel().getValue("tgzhconfig")).getString("telephone");
        String tgzh = ((DynamicObject) this.getView().getParentView().getModel().getValue("tgzhconfig")).getString("tgzh");
        this.getModel().setValue("telephone",telephone);
        this.getModel().setValue("tgzh",tgzh);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        String nsrsbh = (String) this.getView().getParentView().getModel().getValue("nsrsbh");
        if (StringUtil.equals(itemKey, GETVERIFICATIONCODE)) {
            // 获取aggOrgId，没有绑定则直接返回
            String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh,SupplierEnum.QXY);
            if(StringUtil.isBlank(aggOrgId)){
                // 显示提示信息
                this.getView().showErrorNotification("aggOrgId is null!");
                return;
            }
            // 校验手机号码
            String xsjhm = (String) this.getModel().getValue("telephone");
            // A +86- prefix is removed and the rest must be exactly eleven digits, so
            // +86-13800000000 passes as 13800000000 while a ten-digit number is rejected.
            if (StringUtil.isNotBlank(xsjhm) && xsjhm.startsWith("+86-")){
                xsjhm = xsjhm.replace("+86-", "");
            }
            boolean isValid  = xsjhm != null && xsjhm.matches("^\\d{11}$");
            if(!isValid){
                String msg = ResManager.loadKDString("请输入正确的手机号。",
                        "TaxofficeLoginPlugin_1", "taxc-tsate-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            TaxResult r = (TaxResult)DispatchServiceHelper.invokeBizService("taxc", "tsate", "QxyLoginService", "addSjhmApply", new Object[]{aggOrgId, null,xsjhm});
            if (!r.isSuccess()) {
                this.getView().showErrorNotification(r.getMessage());
                return;
            }

            String msg = ResManager.loadKDString("获取验证码请求成功，请注意查看手机短信。",
                    "TaxofficeLoginPlugin_5", "taxc-tsate-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);

            if(r.getData()!=null){
                // The reply data is turned into JSON to read taskId; a blank taskId is not cached,
                // so this request leaves nothing for the send-code step.
                String taskId = JSONObject.parseObject(JSONObject.toJSONString(r.getData())).getString("taskId");
                logger.info("添加托管账号taskID："+taskId);
                // 保存taskId,后续提交添加接口校验使用；
                if (StringUtil.isNotBlank(taskId)) {
                    this.getPageCache().put("taskId", taskId);
                }
            }
        }
        if (StringUtil.equals(itemKey, SENDVERIFICATIONCODE)) {
            // 获取taskId,上一步保存
            String taskId = this.getPageCache().get("taskId");
            // 校验验证码
            String smsCode = (String) this.getModel().getValue("verificationcode");
            // If get-code has not stored a taskId, the cache gives null and that null is passed to
            // addSjhmDo once the checks pass.
            if(StringUtil.isBlank(smsCode)){
                String msg = ResManager.loadKDString("请输入验证码。",
                        "TaxofficeLoginPlugin_2", "taxc-tsate-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            // 校验托管账号
            String tgzh = (String) this.getModel().getValue("tgzh");
            if(StringUtil.isNotBlank(tgzh) && tgzh.startsWith("+86-")){
                tgzh =  tgzh.replace("+86-", "");
            }
            // The hosted account follows the phone rule: an optional +86- prefix, then exactly
            // eleven digits.
            boolean isValid  = tgzh != null && tgzh.matches("^\\d{11}$");
            if(!isValid){
                String msg = ResManager.loadKDString("请输入正确的托管账号。",
                        "TaxofficeLoginPlugin_3", "taxc-tsate-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            TaxResult r = (TaxResult)DispatchServiceHelper.invokeBizService("taxc", "tsate", "QxyLoginService", "addSjhmDo", new Object[]{taskId, smsCode,tgzh});
            if (!r.isSuccess()) {
                // Step 1 of the parent wizard is set to error, and sendFormAction pushes that
                // change to the parent's client.
                TsateTgzhzcBusiness.setProcessStatus(this.getView().getParentView(),1,"error");
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().showErrorNotification(r.getMessage());
                return;
            }
            TsateTgzhzcBusiness.subPageShowForm(this.getView(), "tjyz");
            //		执行完成后，将托管账号配置状态改为已注册
            DynamicObject tgzhObject = (DynamicObject) this.getView().getParentView().getModel().getValue("tgzhconfig");
            tgzhObject.set("registerstatus","yzc");
            SaveServiceHelper.update(tgzhObject);
        }

    }


}
