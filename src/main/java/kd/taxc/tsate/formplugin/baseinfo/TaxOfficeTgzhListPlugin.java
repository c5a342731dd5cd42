/*
 * Runs the tgzhbd (bind) and tgzhjb (unbind) list operations on tsate_tgzhpz rows, only after the
 * platform operation itself has succeeded. afterDoOperation reloads the selected rows, checks each
 * row's channel and bind status, strips a "+86-" from account and phone, and calls QxyLoginService
 * bindXh or unbindXh through DispatchServiceHelper. Each result is written back to bandstatus
 * (and, on unbind, registerstatus), the changed rows are saved in one batch, and the per-row
 * messages are passed to showMessage, which chooses a notification or a modal result list.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateTgzhzcBusiness;

public class TaxOfficeTgzhListPlugin extends AbstractListPlugin {

    /**
     * Operation keys compared with getOperateKey in afterDoOperation: tgzhbd starts the bind loop,
     * tgzhjb the unbind loop.
     */
    public static final String TGZHBD = "tgzhbd";
    public static final String TGZHJB = "tgzhjb";
    /**
     * Joins the per-row messages, and showMessage splits on it again to count how many rows
     * reported.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only the toolbar click listener is registered here; the bind and unbind work runs in
        // afterDoOperation.
        this.addItemClickListeners("tbmain");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();
        String itemKey = ((AbstractOperate) source).getOperateKey();
        // Any other operation key leaves before the selection is read.
        if (!Arrays.asList(TGZHBD,TGZHJB).contains(itemKey)) {
            return;
        }
        //获取分页列表
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // The selection is checked before the operation result, so an empty selection shows the
        // tip even when the operation failed.
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "DeclareInfoConfigListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        //根据选中的行查询托管账号
        if(!args.getOperationResult().isSuccess())
        {
            return;
        }
        // Reached only when the operation succeeded; full tsate_tgzhpz objects are loaded by the
        // selected primary keys so the loop reads stored field values.
        DynamicObject[] collection = BusinessDataServiceHelper.load(list.getPrimaryKeyValues(),
                MetadataServiceHelper.getDataEntityType("tsate_tgzhpz"));
        // Rows to save after the loop, sized to the selection.
        List<DynamicObject> updateCollection =  new ArrayList<>(collection.length);
        StringBuilder msg = new StringBuilder();
        // 0 shows an error, 1 a tip and 2 a success notification. Each row that adds a message
        // overwrites this value, so the row of a single message decides the type shown.
        String successCode = "2";
        // 签约绑定
        if(StringUtil.equals(itemKey, TGZHBD)){
            // Checks run in order (channel, phone, status); the first one that fails records a
            // message and skips the service call for that row.
            for (DynamicObject obj : collection) {
                String tgzh = obj.getString("tgzh");
                String channel = obj.getString("channel");
                String telephone = obj.getString("telephone");
                String bandstatus = obj.getString("bandstatus");
                String channelName = "";
                // The property type is checked before the cast; when channel is not a combo,
                // channelName stays empty and is passed on as such.
                if (obj.getDataEntityType() != null && obj.getDataEntityType().getProperties() != null && obj.getDataEntityType().getProperties().get("channel") instanceof ComboProp) {
                    channelName = ((ComboProp)obj.getDataEntityType().getProperties().get("channel")).getItemByName(channel);
                }
                // A rejected channel leaves the row unchanged and unsaved, with an error code.
                TaxResult validateRedistTgzhChannel = TsateTgzhzcBusiness.validateRedistTgzhChannel(channel, channelName);
                if (!validateRedistTgzhChannel.isSuccess()) {
                    msg.append(validateRedistTgzhChannel.getMessage()).append(SEPARATOR);
                    successCode = "0";
                    continue;
                }else if (StringUtil.isBlank(telephone)){
                    // A blank phone is the only check that saves the row, marked bdsb, and it sets
                    // the tip code 1, not an error.
                    String failMsg = String.format(ResManager.loadKDString("【%s】托管账号还未绑定个人手机号，若需绑定，需将个人手机号维护完整。",
                                    "TaxOfficeTgzhInfoPlugin_2",
                                    "taxc-tsate-formplugin"), tgzh);
                    msg.append(failMsg).append(SEPARATOR);
                    successCode = "1";
                    // 更新绑定状态为绑定失败
                    obj.set("bandstatus", "bdsb");
                    updateCollection.add(obj);
                    continue;
                }  else if ("ybd".equals(bandstatus)){
                    // Rows already ybd are rejected without saving; rows in any other status go on
                    // to the bind call.
                    String failMsg = String.format(ResManager.loadKDString("仅支持绑定状态为“未绑定”或“绑定失败”的托管账号执行绑定，【%1$s】托管账号不满足条件。",
                            "TaxOfficeTgzhListPlugin_5",
                            "taxc-tsate-formplugin"), tgzh);
                    msg.append(failMsg).append(SEPARATOR);
                    successCode = "0";
                    continue;
                }

                // 如果手机号以"+86-"开头，则去除这个前缀
                if (StringUtil.isNotBlank(telephone)) {
                    // replace removes every "+86-" in the string, not only the leading one:
                    // "+86-123" becomes "123".
                    if (telephone.startsWith("+86-")) {
                        telephone = telephone.replace("+86-", "");
                    }
                }
                // The account gets the same treatment before it is sent to the service.
                if (StringUtil.isNotBlank(tgzh)) {
                    if (tgzh.startsWith("+86-")) {
                        tgzh = tgzh.replace("+86-", "");
                    }
                }


                // 调用签约绑定手机号接口
                TaxResult result = (TaxResult) DispatchServiceHelper.invokeBizService(
                        "taxc", "tsate", "QxyLoginService", "bindXh",
                        new Object[]{tgzh, telephone});
                // Set from each called row's result, so the last message-producing row decides the
                // code for a single message.
                successCode = result.isSuccess() ? "2" : "0";
                if (!result.isSuccess()){
                    //更新绑定状态
                    obj.set("bandstatus", "bdsb");
                    String returnMsg = result.getMessage();
                    // The marker is removed before the text is stored in log and shown to the
                    // user.
                    if (returnMsg.startsWith("parameterFormatError#@@#")) {
                        returnMsg = returnMsg.replace("parameterFormatError#@@#", "");
                    }
                    obj.set("log", returnMsg);
                    String failMsg = String.format(ResManager.loadKDString("【%1$s】托管账号【%2$s】通道商绑定个人手机号【%3$s】失败，原因：【%4$s】。",
                            "TaxOfficeTgzhListPlugin_2",
                            "taxc-tsate-formplugin"), tgzh,  channelName, telephone,returnMsg);
                    msg.append(failMsg).append(SEPARATOR);
                } else {
                    //更新绑定状态
                    obj.set("bandstatus", "ybd");
                    String successMsg = String.format(ResManager.loadKDString("【%1$s】托管账号【%2$s】通道商绑定个人手机号【%3$s】成功。",
                            "TaxOfficeTgzhListPlugin_3",
                            "taxc-tsate-formplugin"), tgzh,  channelName, telephone);
                    msg.append(successMsg).append(SEPARATOR);
                }
                // Saved whether the call succeeded (ybd) or failed (bdsb with the reason in log).
                updateCollection.add(obj);

            }
            // One batch save for all collected rows; the list is empty when every row failed a
            // check.
            SaveServiceHelper.update(updateCollection.toArray(new DynamicObject[0]));
            showMessage(msg.toString(), successCode);
        }

        //解除绑定
        if(StringUtil.equals(itemKey, TGZHJB)) {
            // A fresh list for unbinding; msg and successCode carry over, but only one branch runs
            // since itemKey equals only one of the two keys.
            updateCollection =  new ArrayList<>(collection.length);
            for(DynamicObject obj : collection) {
                String bandstatus = obj.getString("bandstatus");
                // Only ybd rows can be unbound; any other status gets an error message and is
                // skipped.
                if (!"ybd".equals(bandstatus)){
                    String failMsg = String.format(ResManager.loadKDString("【%s】托管账号无法解绑，仅支持绑定状态为‘已绑定’的数据解绑。",
                                    "TaxOfficeTgzhListPlugin_4",
                                    "taxc-tsate-formplugin"), obj.getString("tgzh"));
                    msg.append(failMsg).append(SEPARATOR);
                    successCode = "0";
                    continue;
                }
                String tgzh = obj.getString("tgzh");
                String channel = obj.getString("channel");
                String telephone = obj.getString("telephone");
                // Unlike the bind loop, the channel property is cast to ComboProp without a type
                // check.
                String channelName = ((ComboProp)obj.getDataEntityType().getProperties().get("channel")).getItemByName(channel);

                TaxResult validateRedistTgzhChannel = TsateTgzhzcBusiness.validateRedistTgzhChannel(channel, channelName);
                if (!validateRedistTgzhChannel.isSuccess()) {
                    msg.append(validateRedistTgzhChannel.getMessage()).append(SEPARATOR);
                    successCode = "0";
                    continue;
                }

                // 如果手机号以"+86-"开头，则去除这个前缀
                if (StringUtil.isNotBlank(telephone)) {
                    if (telephone.startsWith("+86-")) {
                        telephone = telephone.replace("+86-", "");
                    }
                }
                if (StringUtil.isNotBlank(tgzh)) {
                    if (tgzh.startsWith("+86-")) {
                        tgzh = tgzh.replace("+86-", "");
                    }
                }

                // 调用解除绑定手机号接口
                TaxResult result = (TaxResult) DispatchServiceHelper.invokeBizService(
                        "taxc", "tsate", "QxyLoginService", "unbindXh",
                        new Object[]{tgzh, telephone});

                // A failed unbind is not saved, so the stored status stays ybd. Blank service
                // messages are dropped. A successful unbind adds no message, so it keeps the code
                // an earlier row set.
                if (!result.isSuccess()){
                    successCode = "0";
                    if(StringUtil.isNotBlank(result.getMessage())) {
                        msg.append(result.getMessage()).append(SEPARATOR);
                    }
                }
                else
                {
                    //更新绑定状态和注册状态
                    obj.set("bandstatus", "wbd");
                    // A successful unbind resets both bandstatus to wbd and registerstatus to wzc.
                    obj.set("registerstatus","wzc");
                    updateCollection.add(obj);
                }
            }
            SaveServiceHelper.update(updateCollection.toArray(new DynamicObject[0]));
            // A message appears only when some row failed; a fully successful unbind shows
            // nothing.
            if(StringUtil.isNotBlank(msg)) {
                showMessage(msg.toString(),successCode);
            }
            return;
        }

    }

    private void showMessage(String errorMsg,String successCode) {
        // String.split drops trailing empty strings, so "A" + SEPARATOR gives one element and two
        // row messages give two.
        String[] messages = errorMsg.split(SEPARATOR);
        // With one message the code picks error (0), tip (1) or success (2); any other code shows
        // nothing.
        if (messages.length == 1) {
            if("0".equals(successCode)) {
                getView().showErrorNotification(errorMsg);
            }
            if("1".equals(successCode)) {
                getView().showTipNotification(errorMsg);
            }
            if("2".equals(successCode)) {
                getView().showSuccessNotification(errorMsg);
            }

        } else {
            // Several messages are shown together in a modal operation-result view marked failed,
            // whatever successCode holds.
            getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(errorMsg);
            getView().showOperationResult(operationResult);
        }
    }
}
