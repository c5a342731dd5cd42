/*
 * Edits a hosted-account record stored as tsate_tgzhpz and links its account to a personal phone
 * through the QxyLoginService business service before each save. New records call bindXh, and
 * existing records call updateXh with the phone last stored for that id. Each path writes its
 * outcome into the registerstatus, bandstatus and log fields. The handler never cancels the
 * operation, so the save still runs and stores those values. The tgzh field is disabled after a
 * bind attempt and enabled again in afterDoOperation if the save fails.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateTgzhzcBusiness;

public class TaxOfficeTgzhInfoPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TaxOfficeTgzhInfoPlugin.class);

    public static final String GETVERIFICATIONCODE = "getverificationcode";
    public static final String SENDVERIFICATIONCODE = "sendverificationcode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addClickListeners(GETVERIFICATIONCODE, SENDVERIFICATIONCODE);
    }

    public void loadData(LoadDataEventArgs e) {
        // Channel and account fields are read-only whenever data is loaded into the form.
        this.getView().setEnable(false, "channel", "tgzh");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record starts with reset status codes; log is set to a single space rather than
        // left with the source's text.
        this.getModel().setValue("registerstatus", "wzc");
        this.getModel().setValue("bandstatus", "wbd");
        this.getModel().setValue("log", " ");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String itemKey = ((AbstractOperate) source).getOperateKey();
        Long id = (Long) this.getModel().getValue("id");
        // An id of 0 marks an unsaved record, for example a freshly created form, which takes the
        // "add" path to bindXh; any other id takes the "edit" path to updateXh.
        String operation = id.equals(0L) ? "add" : "edit";
        if (StringUtil.equals(itemKey, "save")) {
            String tgzh = (String) this.getModel().getValue("tgzh");
            String channel = (String) this.getModel().getValue("channel");
            String channelName = "";
            // The channel's display name is looked up only when "channel" is a combo property;
            // otherwise an empty name is passed to validation.
            if(this.getModel().getDataEntityType() != null && this.getModel().getDataEntityType().getProperty("channel") instanceof ComboProp){
                channelName = ((ComboProp)this.getModel().getDataEntityType().getProperty("channel")).getItemByName(channel);
            }
            TaxResult validateRedistTgzhChannel = TsateTgzhzcBusiness.validateRedistTgzhChannel(channel, channelName);
            // A failed channel check shows a tip and leaves every status field unchanged.
            if (!validateRedistTgzhChannel.isSuccess()) {
                this.getView().showTipNotification(validateRedistTgzhChannel.getMessage());
                return;
            }
            String telephone = (String)this.getModel().getValue("telephone");
            if(StringUtil.equals(operation, "edit")){
                // Editing with a blank phone resets bandstatus to "wbd" and registerstatus to
                // "wzc" without calling the service.
                if (StringUtil.isBlank(telephone)) {
                    this.getModel().setValue("bandstatus", "wbd");
                    this.getModel().setValue("registerstatus", "wzc");
                    String msg = String.format(ResManager.loadKDString("【%s】托管账号还未绑定个人手机号，若需绑定，需将个人手机号维护完整。",
                            "TaxOfficeTgzhInfoPlugin_2", "taxc-tsate-formplugin",new Object[0]), tgzh);
                    this.getView().showTipNotification(msg);
                    return;
                }
                // Reads the phone still stored in the database, before this save writes the new
                // one, so updateXh receives both the old and the new number.
                DynamicObject oldObj = QueryServiceHelper.queryOne("tsate_tgzhpz", "telephone", new QFilter[]{new QFilter("id", "=", id)});
                String oldtelephone = oldObj.getString("telephone");
                if (StringUtil.isNotBlank(telephone) && telephone.startsWith("+86-")) {
                    // replace removes every "+86-" occurrence, not just the leading one; for
                    // example "+86-123" becomes "123".
                    telephone = telephone.replace("+86-", "");
                }
                if (StringUtil.isNotBlank(tgzh) && tgzh.startsWith("+86-")) {
                    tgzh = tgzh.replace("+86-", "");
                }
                TaxResult r = (TaxResult) DispatchServiceHelper.invokeBizService("taxc", "tsate",
                        "QxyLoginService", "updateXh", new Object[]{oldtelephone, telephone, tgzh});
                // Both outcomes set registerstatus to "wzc"; only bandstatus differs, and log is
                // written only on failure.
                if (!r.isSuccess()) {
                    this.getModel().setValue("registerstatus", "wzc");
                    this.getModel().setValue("bandstatus", "bdsb");
                    this.getModel().setValue("log", r.getMessage());
                } else {
                    this.getModel().setValue("registerstatus", "wzc");
                    this.getModel().setValue("bandstatus", "ybd");
                }
                return;
            }
            // On the add path a blank phone shows a tip and locks tgzh but leaves the status
            // fields untouched.
            if (StringUtil.isBlank(telephone)) {
                String msg = String.format(ResManager.loadKDString("【%s】托管账号还未绑定个人手机号，若需绑定，需将个人手机号维护完整。",
                        "TaxOfficeTgzhInfoPlugin_2", "taxc-tsate-formplugin",new Object[0]), tgzh);
                this.getView().showTipNotification(msg);
                this.getView().setEnable(false, "tgzh");
                return;
            }
            if (StringUtil.isNotBlank(telephone) && telephone.startsWith("+86-")) {
                telephone = telephone.replace("+86-", "");
            }
            if (StringUtil.isNotBlank(tgzh) && tgzh.startsWith("+86-")) {
                tgzh = tgzh.replace("+86-", "");
            }
            // bindXh takes the account first and the phone second, the reverse of the
            // phone-then-account order passed to updateXh.
            TaxResult r = (TaxResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "QxyLoginService", "bindXh", new Object[]{tgzh, telephone});
            if (!r.isSuccess()) {
                this.getModel().setValue("bandstatus", "bdsb");
                this.getModel().setValue("log", r.getMessage());
                String returnMsg = r.getMessage();
                // The marker prefix is stripped only from the displayed text; log keeps the
                // service message unchanged.
                if(returnMsg.startsWith("parameterFormatError#@@#")){
                    returnMsg = returnMsg.replace("parameterFormatError#@@#","");
                }
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%1$s】托管账号【%2$s】通道商绑定个人手机号【%3$s】失败，原因：【%4$s】。",
                        "TaxOfficeTgzhListPlugin_2", "taxc-tsate-formplugin",new Object[0]), tgzh, channelName, telephone, returnMsg));
            } else {
                this.getModel().setValue("bandstatus", "ybd");
            }
            // The account is locked after any bind attempt, successful or not.
            this.getView().setEnable(false, "tgzh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        // tgzh is re-enabled only when the save itself failed, so the account can be corrected and
        // saved again.
        if(StringUtil.equals(itemKey, "save") && !e.getOperationResult().isSuccess()){
            this.getView().setEnable(true,"tgzh");
        }
    }
}
