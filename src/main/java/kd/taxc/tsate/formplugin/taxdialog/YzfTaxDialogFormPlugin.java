/*
 * Drives a forced-declaration confirmation dialog for one declaration, identified by the custom
 * parameter sbbid. Before binding, it fills the memo from stored popup data, or, in edit status,
 * shows the stored selections read-only with the button hidden. Clicking the button checks
 * permission and a non-blank reason, then asks for a second confirmation. On Yes, confirmCallBack
 * stores the reason and remark as popup form data, then sendQzsbTask reads force codes from the
 * attached log of the tsate_declare_record given by pkId and calls the DirectDeclarePlugin
 * service. When that call succeeds, a new declaration record is saved, the declaration is marked
 * submitted, a status event is sent and a direct-declare job is submitted.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogPopupVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 一键报税表单插件
 * 
 */
public class YzfTaxDialogFormPlugin extends AbstractFormPlugin {

    /**
     * Written to only by getStringByInputStream, for read and close failures.
     */
    private static Log logger = LogFactory.getLog(YzfTaxDialogFormPlugin.class);

    /**
     * Key of the confirm button. It is the only control given a click listener, and it is hidden
     * in edit status and disabled once the user confirms.
     */
    private static final String BUTTON_KEY = "btnok";
    /**
     * Field on the popup data record holding a JSON string whose taxDialogDto object supplies the
     * memo, project name and dialog code.
     */
    private static final String POPUPDATA_TAG = "popupdata_tag";
    private static final String MOMO = "momo";

    /**
     * The dropdown and text keys are also stored as the field keys of the saved options, so
     * buildHistoryData can write the stored values back into these same fields.
     */
    private static final String DROPDOWN_KEY = "dropdown_1";
    private static final String TEXT_KEY = "text_2";

    /**
     * Callback id that links the box opened by showConfirmTip to the branch in confirmCallBack.
     */
    private static final String CONFIRM_KEY = "confirm_yzf";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BUTTON_KEY);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Permission is checked before the reason text, and either failure returns before the
        // confirm box opens, so nothing is stored. Only the text field is checked here; the
        // dropdown value is not.
        if (BUTTON_KEY.equals(key)) {
            if (!checkPermission()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无“一键报税”的“直连申报”权限，请联系管理员。",
                                "YzfTaxDialogFormPlugin_0", "taxc-tsate-formplugin",
                                new Object[0]));
                return;
            }
            // 校验填写完整
            String optionDes = (String) getModel().getValue(TEXT_KEY);
            if (StringUtils.isBlank(optionDes)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请填写强制申报原因说明。", "YzfTaxDialogFormPlugin_1",
                                "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // 二次确认
            showConfirmTip();
        }
    }

    /**
     * Relabels the Cancel and Yes buttons of an OK/Cancel box. The user's choice comes back
     * through confirmCallBack under CONFIRM_KEY.
     */
    private void showConfirmTip() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "YzfTaxDialogFormPlugin_2",
                        "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "YzfTaxDialogFormPlugin_3",
                        "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String message = ResManager.loadKDString(
                "您已选择【其他】发送申报后无法撤销，请确认是否提交申报？", "YzfTaxDialogFormPlugin_4",
                "taxc-tsate-formplugin", new Object[0]);
        this.getView().showConfirm(message, "", options, ConfirmTypes.Save, confirmCallBacks,
                btnNameMaps);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // With no custom parameters, the form is left unbound.
        if (EmptyCheckUtils.isEmpty(customParams))
            return;
        // 修改状态为历史数据
        if (OperationStatus.EDIT == parameter.getStatus()) {
            // Edit status shows earlier choices only and stops here, so the memo from the popup
            // data is not loaded in that case.
            buildHistoryData(buildFormData(customParams));
            return;
        }
        // 构建页面的选择项
        TaxDialogPopupVo popupVo = buildPopupVo(customParams);
        // buildPopupVo has already shown an error when it returns null.
        if (popupVo == null)
            return;
        // 页面表体的备注信息塞入
        getModel().setValue(MOMO, popupVo.getMemo());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only Yes on this dialog's own box goes on; Cancel leaves the controls as they were.
        if (CONFIRM_KEY.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {

            // 变更状态，防重复点击
            this.getView().setEnable(false, DROPDOWN_KEY);
            this.getView().setEnable(false, TEXT_KEY);
            this.getView().setEnable(false, BUTTON_KEY);

            Map<String, Object> customParams = this.getView().getFormShowParameter()
                    .getCustomParams();

            // 申报明细ID
            String sbbid = (String) customParams.get("sbbid");
            String pkId = (String) customParams.get("pkId");

            // 页面的选择项
            TaxDialogPopupVo popupVo = buildPopupVo(customParams);
            if (popupVo == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("未找到需要配置的弹窗数据，请刷新后重试。",
                                "YzfTaxDialogFormPlugin_5", "taxc-tsate-formplugin",
                                new Object[0]));
                return;
            }

            // 页面的选择项
            PopupFromDataVo fromData = new PopupFromDataVo();
            fromData.setMomo((String) getModel().getValue(MOMO));
            fromData.setProjectName(popupVo.getProjectName());
            fromData.setNumber(popupVo.getDialogCode());

            List<SelectOptionVo> selectOptions = new ArrayList<>(8);

            String reasonSelected = (String) getModel().getValue(DROPDOWN_KEY);
            String remark = (String) getModel().getValue(TEXT_KEY);

            // Each option records its form field key, a property name, the chosen value and a
            // display label.
            SelectOptionVo reasonOption = new SelectOptionVo(DROPDOWN_KEY, "reasonSelected",
                    reasonSelected,
                    ResManager.loadKDString("其他", "YzfTaxDialogFormPlugin_6",
                            "taxc-tsate-formplugin", new Object[0]));
            SelectOptionVo remarkOption = new SelectOptionVo(TEXT_KEY, "remark", remark,
                    ResManager.loadKDString("备注", "YzfTaxDialogFormPlugin_7",
                            "taxc-tsate-formplugin", new Object[0]));

            selectOptions.add(reasonOption);
            selectOptions.add(remarkOption);

            fromData.setSelectOptions(selectOptions);

            // sbbid must be a numeric string here, or Long.valueOf throws. A missing declaration
            // gives an empty type instead of an error.
            DynamicObject sbData = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long
                    .valueOf(sbbid));
            String type = sbData == null ? "" : DeclarationMainFormBusniess
                    .getDeclareTypeByModel3(sbData);

            // 数据更新
            TasteDeclarePopupBusiness.updateYzfPopupDataByFormData(sbbid, PoppupStatusEnum.SELECTED,
                    type, fromData);

            // 返回给父级
            Map<String, String> returnMap = new HashMap<>();
            returnMap.put("sbbid", sbbid);

            // On success, sendQzsbTask already notifies the parent and closes this view. The
            // return data and close below still run afterwards.
            sendQzsbTask(pkId);

            // 页面关闭
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * Each missing input returns silently: a blank pkId, no record, a blank piclog, no
     * forceCodeList key, or an empty list.
     */
    private void sendQzsbTask(String pkId) {
        if (StringUtils.isBlank(pkId)) {
            return;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(
                Long.parseLong(pkId),
                "tsate_declare_record");
        if (dyn == null) {
            return;
        }
        // piclog holds the file service path of an attachment whose content is read as UTF-8 and
        // parsed as JSON.
        String data = dyn.getString("piclog");
        if (StringUtils.isNotBlank(data)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream in = fileService.getInputStream(data);
            String log = getStringByInputStream(in);
            // Expected shape: {"forceCodeList":[{"forceCode":"A"},{"forceCode":"B"}]} yields
            // forceCodes ["A","B"].
            Map<String, Object> dataMap = JsonUtil.fromJson(log, Map.class);
            if (dataMap != null && dataMap.containsKey("forceCodeList")) {
                Object forceCodeData = dataMap.get("forceCodeList");
                if (EmptyCheckUtils.isNotEmpty(forceCodeData)) {
                    List<Map<String, Object>> forceCodeList = (List<Map<String, Object>>) forceCodeData;
                    if (CollectionUtils.isNotEmpty(forceCodeList)) {
                        List<String> forceCodes = new ArrayList<>(forceCodeList.size());
                        for (Map<String, Object> forceCode : forceCodeList) {
                            forceCodes.add((String) forceCode.get("forceCode"));
                        }

                        Map<String, Object> paramMap = new HashMap<>();
                        // messageId is a random UUID with its dashes removed, giving 32 hex
                        // characters.
                        paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                        paramMap.put("transrc", "directdeclare");
                        paramMap.put("businessId", dyn.getString("sbbid"));
                        paramMap.put("isQuery", false);
                        paramMap.put("operationType", "qzsb");
                        paramMap.put("key", "qzsb");
                        paramMap.put("forceCodes", forceCodes);
                        // The ApiResult's success flag decides between showing a failure on the
                        // parent view and going on to submit the declaration.
                        ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("taxc",
                                "tsate", "DirectDeclarePlugin", "doCustomService",
                                new Object[] { paramMap });
                        if (!result.getSuccess()) {
                            // Shown on the parent view because this view closes next.
                            this.getView().getParentView().showErrorNotification(
                                    ResManager.loadKDString("强制申报配置失败",
                                            "YzfTaxDialogFormPlugin_9",
                                            "taxc-tsate-formplugin", new Object[0]));
                            return;
                        } else {
                            // The declaration is loaded from tcvat_nsrxx by the record's sbbid. If
                            // it is not found, nothing more happens and no message is shown.
                            DynamicObject declare = BusinessDataServiceHelper.loadSingle(
                                    dyn.getLong("sbbid"), "tcvat_nsrxx");
                            // The snapshot is taken before any field changes so the status-changed
                            // event below can compare the before and after states.
                            DynamicObject oldData = DeclareMainStatusChangedEventBusiness
                                    .copyData(declare);
                            if (declare != null) {
                                // The declare record is saved inside assembleDeclareRecord before
                                // declare itself is saved, so its generated id is ready for
                                // recordid below.
                                DynamicObject[] recordLog = assembleDeclareRecord(declare, "ZLSB");
                                declare.set("declarestatus", "submitted");
                                declare.set("declaretype", "1");
                                declare.set("declarer", RequestContext.get().getUserId());
                                declare.set("declaretype", "1");
                                declare.set("sbrq", new Date());
                                // paramMap is reused for the job. It gets a new messageId,
                                // operationType and key change to directdeclare, recordtype and
                                // recordid are added, and forceCodes becomes the raw list of maps
                                // instead of the code strings.
                                paramMap.put("messageId", UUID.randomUUID().toString()
                                        .replaceAll("-", ""));
                                paramMap.put("transrc", "directdeclare");
                                paramMap.put("businessId", dyn.getString("sbbid"));
                                paramMap.put("isQuery", false);
                                paramMap.put("operationType", "directdeclare");
                                paramMap.put("recordtype", "ZLSB");
                                paramMap.put("recordid", recordLog[0].getLong("id"));
                                paramMap.put("key", "directdeclare");
                                paramMap.put("forceCodes", forceCodeList);
                                // Order matters here: the declaration is saved, the event then
                                // compares the snapshot with the saved object, and only after that
                                // is the job submitted.
                                SaveServiceHelper.save(new DynamicObject[] { declare });
                                DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(
                                        oldData, declare);

                                JobUtils.submitJob(paramMap);

                                // The success notice asks the user to refresh later, because the
                                // declaration result is not known at this point.
                                this.getView().getParentView()
                                        .showSuccessNotification(
                                                ResManager.loadKDString("申报中，请稍后刷新界面查看申报结果，或前往报税任务监控查看进度。",
                                                        "YzfTaxDialogFormPlugin_10",
                                                        "taxc-tsate-formplugin",
                                                        new Object[0]));
                                this.getView().close();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成并保存申报记录，返回保存后的申报记录
     */
    private static DynamicObject[] assembleDeclareRecord(DynamicObject declare, String executeType) {
        // org must be set on the declaration, since its id is read without a null check. The new
        // record starts as PROCESSING with billstatus C and carries the declaration's period
        // dates, type and id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        DynamicObject org = declare.getDynamicObject("org");
        dynamicObject.set("org", org.getLong("id"));
        dynamicObject.set("skssqq", declare.getDate("skssqq"));
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        dynamicObject.set("skssqz", declare.getDate("skssqz"));
        dynamicObject.set("type", declare.getString("type"));
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("sbbid", declare.getString("id"));
        // The task type is found by number equal to executeType (ZLSB from sendQzsbTask). If none
        // matches, executetype and tasktype stay unset.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype",
                MetadataUtil.getAllFieldString("tsate_tasktype"),
                new QFilter[] { new QFilter("number", "=", executeType) });
        if (taskObj != null) {
            dynamicObject.set("executetype", executeType);
            dynamicObject.set("tasktype", taskObj.getLong("id"));
        }
        // Both the channel number and its id come from the declarechannel reference of the channel
        // found for this declaration.
        DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
        if (channelObj != null) {
            dynamicObject.set("channel",
                    channelObj.getDynamicObject("declarechannel").getString("number"));
            dynamicObject.set("declarechannel",
                    channelObj.getDynamicObject("declarechannel").getLong("id"));
        }
        // The first save gives the record its id before the code rule numbers it. The second save
        // stores billno, and its result is returned so the caller can read the id.
        DynamicObject[] objs = SaveServiceHelper
                .save(new DynamicObject[] {
                        dynamicObject });
        dynamicObject = objs[0];
        ICodeRuleService codeRuleService = ServiceFactory
                .getService(ICodeRuleService.class);
        // billno takes the number that getNumber issues for this record.
        String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", billno);
        return SaveServiceHelper
                .save(new DynamicObject[] {
                        dynamicObject });
    }

    // 历史数据展示
    private void buildHistoryData(PopupFromDataVo fromData) {
        // A null form data leaves the form unchanged. Otherwise getSelectOptions must return a
        // list, since it is iterated directly.
        if (fromData == null)
            return;

        // 备注
        getModel().setValue(MOMO, fromData.getMomo());

        List<SelectOptionVo> selectOptions = fromData.getSelectOptions();
        for (SelectOptionVo option : selectOptions) {
            String filedKey = option.getFiledKey();
            // Each option's field key names the form field it fills, such as dropdown_1 or text_2
            // as saved by confirmCallBack.
            getModel().setValue(filedKey, option.getOptionValue());
            // 只读
            this.getView().setEnable(false, filedKey);
        }

        // 不可点击确定
        this.getView().setVisible(false, BUTTON_KEY);
    }

    /**
     * @Description 构建页面的填充参数
     * @return
     */
    private TaxDialogPopupVo buildPopupVo(Map<String, Object> customParams) {
        String sbbid = (String) customParams.get("sbbid");
        // 申报明细ID
        DynamicObject popupData = TasteDeclarePopupBusiness.queryYzfInitPopupData(sbbid);
        // A missing record and a blank tag give the same error and the same null result, which
        // both callers treat as a stop.
        if (popupData == null || StringUtil.isBlank(popupData.getString(POPUPDATA_TAG))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("未找到需要配置的弹窗数据，请刷新后重试。",
                            "YzfTaxDialogFormPlugin_11", "taxc-tsate-formplugin", new Object[0]));
            return null;
        }
        JSONObject jsonObject = JSON.parseObject(popupData.getString(POPUPDATA_TAG));
        JSONObject dialogDto = jsonObject.getJSONObject("taxDialogDto");
        return JSON.toJavaObject(dialogDto, TaxDialogPopupVo.class);
    }

    /**
     * @Description 检查按钮操作权限
     * @return
     */
    private Boolean checkPermission() {
        // Permission is checked against the entirynumber and preid values held on this form's
        // model.
        return PermissionUtils.checkPermission("tsate",
                (String) getModel().getValue("entirynumber"), (String) getModel().getValue("preid"));
    }

    // 构建视图的的defaultData
    private PopupFromDataVo buildFormData(Map<String, Object> customParams) {
        String sbbid = (String) customParams.get("sbbid");
        // Edit status reads back the form data stored for supplier YZF, which is the data
        // confirmCallBack writes.
        return TasteDeclarePopupBusiness.buildPopupFromData(sbbid, SupplierEnum.YZF);
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1. A read failure is only logged,
     * so partial content can be returned. Both streams are closed in finally, and the bytes are
     * decoded as UTF-8.
     */
    private static String getStringByInputStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[1024];
            int n;
            while ((n = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, n);
            }
        } catch (Exception e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                inputStream.close();
                // If closing the input stream throws, the output stream's close is skipped. That
                // has no effect on the result, because closing a ByteArrayOutputStream does
                // nothing.
                outputStream.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }

}
