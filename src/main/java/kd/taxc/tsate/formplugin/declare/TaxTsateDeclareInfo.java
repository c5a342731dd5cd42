/*
 * Shows one tsate_declare_record entry: it loads the entry by the primary key in the show
 * parameter, sets the picture, continue and dialogsetting buttons, and writes its log into the
 * lognew rich text editor. The log text is built from deallog, which is inline text or a FILE:
 * attachment, plus the forceDesc lines of the JSON attachment that piclog points to. Continue
 * reads that same attachment and sends its force codes to DirectDeclarePlugin. On success it marks
 * the linked tcvat_nsrxx declaration submitted, adds a new record and submits a job. Dialogsetting
 * opens a modal popup form; closing it with return data refreshes the parent list. The page cache
 * keys "channel" and "log" carry data from binding to propertyChanged and setText.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.business.taxdialog.DeclareRecordNotifyText;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogPopupVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections4.CollectionUtils;

public class TaxTsateDeclareInfo extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(TaxTsateDeclareInfo.class);
    /**
     * Appended after each log part and each forceDesc, so the line breaks in the editor follow the
     * line separator of the server JVM.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Serves both as the button key and as the close callback action id, which lets closedCallBack
     * recognise forms opened by dealSjtc.
     */
    private static final String BTN_DIALOGSETTING = "dialogsetting";


    @Override
    public void initialize() {
        // Forced to edit on every open so the vieworigin field can be toggled; propertyChanged
        // clears the data-changed flag again after each toggle.
        getView().setStatus(OperationStatus.EDIT);
        addClickListeners("viewpic", "continue", BTN_DIALOGSETTING);
    }

    /**
     * Reloads the record from the pkId of the show parameter. If the channel code matches no
     * SupplierEnum, it shows an error and returns before caching "channel", so no buttons are set
     * and no log is shown.
     */
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = ((BillView) e.getSource()).getFormShowParameter();
        // The unboxing cast assumes the form was opened with a Long primary key; any other key
        // type throws ClassCastException here.
        long pkId = (Long) ((BillShowParameter) formShowParameter).getPkId();
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");
        // 获取申报通道
        SupplierEnum channel = SupplierEnum.valueOfCode(dyn.getString("channel"));
        if (null == channel) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bb0\u5f55\u5bf9\u5e94\u901a\u9053\u672a\u627e\u5230\u3002", "TaxTsateDeclareInfo_7", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        // Cached before dealShowMessage runs, because setText reads it back to pick the supplier
        // for the notify text.
        getPageCache().put("channel",channel.getCode());
        if (null != dyn) {
            String sbbid = dyn.getString("sbbid");
            // A failure in either check, such as a non-numeric sbbid, is only logged. The buttons
            // keep whatever visibility they had, and the log below is still shown.
            try {
                // 判断权限是否显示继续申报按钮
                isShowContinue(dyn, channel.getCode());
                isShowDialogSetting(Long.parseLong(sbbid));
            } catch (Exception ex) {
                logger.error("\u4fe1\u606f\u5904\u7406\u5931\u8d25"+ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
            // The picture button is offered only for the YZF and QXY channels; every other channel
            // hides it.
            if (SupplierEnum.YZF == channel || SupplierEnum.QXY == channel) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"viewpic"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"viewpic"});
            }
            this.dealShowMessage(dyn);
        }
    }

    /**
     * Each click reloads the record instead of reusing the bound data, so it acts on the piclog
     * and sbbid as currently saved.
     */
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long pkId = (Long) ((BillShowParameter) formShowParameter).getPkId();
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");
        String sbbid = dyn.getString("sbbid");
        if ("viewpic".equals(control.getKey())) {
            if (null != dyn) {
                // An empty picture list shows an error instead of an empty picture viewer.
                List<String> imgs = TsateDeclareRecordBusiness.getPic(dyn);
                if (imgs.size() > 0) {
                    getView().showPictureView(imgs.toArray(new String[0]), 0);
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("\u56fe\u7247\u8fd4\u56de\u5185\u5bb9\u4e3a\u7a7a\u3002", "TaxTsateDeclareInfo_2", "taxc-tsate-formplugin", new Object[0]));
                }
            }
        } else if ("continue".equals(control.getKey())) {
            if (null != dyn) {
                String data = dyn.getString("piclog");
                if (StringUtils.isNotBlank(data)) {
                    // 处理返回强制申报信息--继续申报
                    // 获取图片数据--附件形式获取
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    InputStream in = fileService.getInputStream(data);
                    String log = getStringByInputStream(in);
                    // The attachment is expected to hold JSON such as
                    // {"forceCodeList":[{"forceCode":..,"forceDesc":..}]}. When the key is missing
                    // or the list is empty, nothing is called and no notification is shown.
                    Map<String, Object> dataMap = JsonUtil.fromJson(log, Map.class);
                    List<String> forceCodes = null;
                    if (dataMap != null && dataMap.containsKey("forceCodeList")) {
                        Object forceCodeData = dataMap.get("forceCodeList");
                        if (EmptyCheckUtils.isNotEmpty(forceCodeData)) {
                            List<Map<String, Object>> forceCodeList = (List<Map<String, Object>>) forceCodeData;
                            if (CollectionUtils.isNotEmpty(forceCodeList)) {
                                // Only the forceCode value of each entry is kept; two entries with
                                // codes A and B give the list [A, B].
                                forceCodes = new ArrayList<>(forceCodeList.size());
                                for (Map<String, Object> forceCode : forceCodeList) {
                                    forceCodes.add((String) forceCode.get("forceCode"));
                                }
                                Map<String, Object> paramMap = new HashMap<>();
                                // A random UUID with its hyphens removed, which leaves 32 hex
                                // characters and gives each call its own message id.
                                paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                                paramMap.put("transrc", "directdeclare");
                                paramMap.put("businessId", dyn.getString("sbbid"));
                                paramMap.put("isQuery", false);
                                paramMap.put("operationType", "qzsb");
                                paramMap.put("key", "qzsb");
                                paramMap.put("forceCodes", forceCodes);
                                // This first call is made and checked synchronously with operation
                                // qzsb and the plain codes. The declaration is changed only after
                                // it reports success.
                                ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("taxc","tsate","DirectDeclarePlugin","doCustomService",new Object[]{paramMap});
                                if(!result.getSuccess()){
                                    this.getView().showErrorNotification(ResManager.loadKDString("\u5f3a\u5236\u7533\u62a5\u914d\u7f6e\u5931\u8d25", "TaxTsateDeclareInfo_3", "taxc-tsate-formplugin", new Object[0]));
                                }else{
                                    // sbbid is the id of the tcvat_nsrxx declaration. copyData
                                    // takes a snapshot before the fields below are set, so the
                                    // status event can compare the old and the new state.
                                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(dyn.getLong("sbbid"), "tcvat_nsrxx");
                                    DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
                                    if(null != declare){
                                        // A new record of execute type ZLSB is saved, numbered and
                                        // saved again before the declaration is saved. Its id goes
                                        // to the job as recordid.
                                        DynamicObject[] recordLog = assembleDeclareRecord(declare,"ZLSB");
                                        declare.set("declarestatus" , "submitted");
                                        declare.set("declaretype" , "1");
                                        declare.set("declarer" , RequestContext.get().getUserId());
                                        declare.set("declaretype" , "1");
                                        declare.set("sbrq" , new Date());
                                        //强制申报逻辑
                                        paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                                        paramMap.put("transrc", "directdeclare");
                                        paramMap.put("businessId", dyn.getString("sbbid"));
                                        paramMap.put("isQuery", false);
                                        paramMap.put("operationType", "directdeclare");
                                        paramMap.put("recordtype", "ZLSB");
                                        paramMap.put("recordid",recordLog[0].getLong("id"));
                                        paramMap.put("key", "directdeclare");
                                        paramMap.put("forceCodes", forceCodeList);
                                        // Order matters here: the declaration is saved first, then
                                        // the event compares the snapshot with the saved object,
                                        // then the job runs asynchronously. That is why the parent
                                        // view gets an in-progress message and this form closes.
                                        SaveServiceHelper.save(new DynamicObject[]{declare});
                                        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData,declare);
                                        JobUtils.submitJob(paramMap);
                                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u7533\u62a5\u4e2d\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0\u754c\u9762\u67e5\u770b\u7533\u62a5\u7ed3\u679c\uff0c\u6216\u524d\u5f80\u62a5\u7a0e\u4efb\u52a1\u76d1\u63a7\u67e5\u770b\u8fdb\u5ea6\u3002", "TaxTsateDeclareInfo_4", "taxc-tsate-formplugin", new Object[0]));
                                        this.getView().close();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached when piclog is blank; in that case the continue action has no force
                    // codes to send.
                    getView().showErrorNotification(ResManager.loadKDString("\u56fe\u7247\u8fd4\u56de\u5185\u5bb9\u4e3a\u7a7a\u3002", "TaxTsateDeclareInfo_2", "taxc-tsate-formplugin", new Object[0]));
                }
            }
        }else if (BTN_DIALOGSETTING.equals(control.getKey())) {
            //申报表主键id，并非申报记录主键id
            Long declareId = Long.parseLong(sbbid);
            // The record's channel string picks the popup form in dealSjtc, together with the
            // popup tag.
            String channel = dyn.getString("channel");
            dealSjtc(pkId,declareId ,channel);
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        // Applied every time this form opens, whatever record it shows.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("\u65e5\u5fd7\u8be6\u60c5", "TaxTsateDeclareInfo_0", "taxc-tsate-formplugin", new Object[0]));
    }

    /**
     * Reads the whole stream in 1024-byte chunks and decodes it as UTF-8.
     * A read error is only logged, so partial or empty text is returned. A null stream also yields
     * an empty string, because both resulting exceptions are caught. The stream is always closed.
     */
    private static String getStringByInputStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // 每次读取的长度
            int n;
            byte[] b = new byte[1024];
            while ((n = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, n);
            }
        } catch (Exception e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e1) {
                logger.error(e1);
            }
        }
        // 从流中获取数据数组
        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggling vieworigin redraws the cached log, either raw or as notify text. Resetting the
        // changed flag after every property change keeps these toggles from marking the record as
        // modified.
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("vieworigin")) {
            String text = getPageCache().get("log");
            setText(text);
        }
        getModel().setDataChanged(false);
    }

    /**
     * Builds the message from deallog first, then, when the piclog JSON has a non-empty
     * forceCodeList, a header line and one line per forceDesc. For example, deallog "ok" and
     * descriptions X and Y give "ok", the header, "X" and "Y", each followed by SEPARATOR.
     */
    public void dealShowMessage(DynamicObject dyn) {
        String data = dyn.getString("deallog");
        StringBuilder message = new StringBuilder();
        if (StringUtils.isNotBlank(data)) {
            String log = null;
            // FILE:前缀表示日志按附件存储
            if(data.startsWith("FILE:")){
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                // substring(5) drops the five characters of "FILE:" and leaves the attachment
                // path.
                InputStream in = fileService.getInputStream(data.substring(5));
                log = getStringByInputStream(in);
            }else{
                log = data;
            }
            message.append(log).append(SEPARATOR);
        }
        String picData = dyn.getString("piclog");
        if(EmptyCheckUtils.isNotEmpty(picData)){
            String piclog = dyn.getString("piclog");
            if (StringUtils.isNotBlank(piclog)) {
                // 处理返回强制申报信息--继续申报
                // 获取图片数据--附件形式获取
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                InputStream in = fileService.getInputStream(piclog);
                String log = getStringByInputStream(in);
                Map<String, Object> dataMap = JsonUtil.fromJson(log, Map.class);
                if (dataMap != null && dataMap.containsKey("forceCodeList")) {
                    Object forceCodeData = dataMap.get("forceCodeList");
                    if (EmptyCheckUtils.isNotEmpty(forceCodeData)) {
                        List<Map<String, Object>> forceCodeList = (List<Map<String, Object>>) forceCodeData;
                        message.append(ResManager.loadKDString("\u7cfb\u7edf\u63d0\u793a", "TaxTsateDeclareInfo_5", "taxc-tsate-formplugin", new Object[0])).append(SEPARATOR);
                        for (Map<String, Object> forceCode:forceCodeList){
                            // String.valueOf turns a missing forceDesc into the text "null"
                            // instead of failing.
                            message.append(String.valueOf(forceCode.get("forceDesc"))).append(SEPARATOR);
                        }
                    }
                }
            }
        }
        // A non-blank message is cached under "log" for later vieworigin toggles. Otherwise an
        // error is shown and the editor keeps its current content.
        if (StringUtils.isNotBlank(message)) {
            this.getPageCache().put("log", message.toString());
            this.setText(message.toString());
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("\u65e5\u5fd7\u5185\u5bb9\u4e3a\u7a7a", "TaxTsateDeclareInfo_1", "taxc-tsate-formplugin", new Object[0]));
        }

    }
    /**
     * Copies org, the skssqq and skssqz dates, type and the declaration id into a new record with
     * processing status and billstatus C. executetype and tasktype are set only if a
     * tsate_tasktype numbered executeType exists. The channel fields are set only if
     * CommonInfoUtil finds a channel for the declaration.
     */
    private static DynamicObject[] assembleDeclareRecord(DynamicObject declare, String executeType) {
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
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype")
                , new QFilter[]{new QFilter("number", "=", executeType)});
        if (null != taskObj) {
            dynamicObject.set("executetype", executeType);
            dynamicObject.set("tasktype", taskObj.getLong("id"));
        }
        DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
        if (null != channelObj) {
            dynamicObject.set("channel", channelObj.getDynamicObject("declarechannel").getString("number"));
            dynamicObject.set("declarechannel", channelObj.getDynamicObject("declarechannel").getLong("id"));
        }
        // The record is saved once before numbering and again after billno is set. The caller
        // reads the new id from element 0 of the second save's result.
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // billno is the number getNumber takes.
        String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", billno);
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});


    }
    private void isShowContinue(DynamicObject object, String channel){
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Long orgId = object.getDynamicObject("org").getLong("id");
        String appId = AppMetadataCache.getAppInfo("tsate").getId();
        // Checks the permission item on tsate_declare_query_list for the record's org within the
        // tsate app. This code treats only a result of 1 as granted.
        int permissionResult = PermissionServiceHelper.checkPermission(userId, orgId, appId, "tsate_declare_query_list", "1Z3WJSE25I8S");
        if(permissionResult != 1){
            this.getView().setVisible(Boolean.FALSE, new String[]{"continue"});
        }
        // 获取当前记录是否包含强制申报信息
        String data = object.getString("piclog");
        boolean isContinue = Boolean.FALSE;
        if (StringUtils.isNotBlank(data)) {
            // 处理返回强制申报信息--继续申报
            // 获取图片数据--附件形式获取
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream in = fileService.getInputStream(data);
            String log = getStringByInputStream(in);
            Map<String, Object> dataMap = JsonUtil.fromJson(log, Map.class);
            if (dataMap != null && dataMap.containsKey("forceCodeList")) {
                Object forceCodeData = dataMap.get("forceCodeList");
                if (EmptyCheckUtils.isNotEmpty(forceCodeData) && SupplierEnum.YZF.getCode().equals(channel)) {
                    // 含强制码510012时不显示继续申报
                    List<Map<String, Object>> forceCodeList = (List<Map<String, Object>>) forceCodeData;
                    boolean isPresent = forceCodeList.stream().anyMatch(map -> Objects.equals(map.get("forceCode"), "510012"));
                    if (!isPresent) {
                        isContinue = Boolean.TRUE;
                    }
                }
            }
        }
        // Only a YZF record with a non-empty forceCodeList and no entry equal to 510012 gets true
        // here, and the button shows only to a user who holds the continue permission.
        this.getView().setVisible(isContinue && permissionResult == 1, new String[]{"continue"});
    }

    /**
     * Loads the declaration with a query that does not throw. A declared status always hides the
     * button; any other status shows it only while the popup status is INIT.
     */
    private void isShowDialogSetting(Long declareId){
        DynamicObject dyn = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(declareId);
        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(dyn.getString("declarestatus"));
        //只针对申报前
        if(DeclareStatusEnum.DECLARED == declareStatus){
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_DIALOGSETTING});
            return;
        }
        if(isExistDialog(declareId)){
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_DIALOGSETTING});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_DIALOGSETTING});
        }
    }

    /**
     * Returns true only for INIT. SELECTED, USED or a missing map entry all give false, although
     * dealSjtc also opens the form for SELECTED and USED.
     */
    private boolean isExistDialog(Long declareId){
        Map<Long, PoppupStatusEnum> statusMap = TasteDeclarePopupBusiness.querySbPopupStatus(Collections.singletonList(declareId));
        PoppupStatusEnum status = statusMap.get(declareId);
        if (PoppupStatusEnum.INIT == status) {
            return true;
        }
        return false;
    }

    /**
     * The popup status sets the open mode: INIT opens a new form, SELECTED or USED opens the
     * existing one for editing, and anything else, including no entry, shows a tip and stops.
     */
    public void dealSjtc(Long pkId, Long declareId, String channel) {
        Map<Long, PoppupStatusEnum> statusMap = TasteDeclarePopupBusiness.querySbPopupStatus(Collections.singletonList(declareId));
        PoppupStatusEnum status = statusMap.get(declareId);
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        if (PoppupStatusEnum.INIT == status) {
            param.setStatus(OperationStatus.ADDNEW);
        } else if (PoppupStatusEnum.SELECTED == status || PoppupStatusEnum.USED == status) {
            param.setStatus(OperationStatus.EDIT);
        }else{
            getView().showTipNotification(ResManager.loadKDString("\u8be5\u7533\u62a5\u8868\u4e0d\u5b58\u5728\u5f39\u7a97\u8bbe\u7f6e\uff0c\u8bf7\u5237\u65b0\u754c\u9762\u3002", "TaxTsateDeclareInfo_6", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_DIALOGSETTING);
        param.setCloseCallBack(closeCallBack);
        DynamicObject popupData = TasteDeclarePopupBusiness.queryNowPopupData(String.valueOf(declareId));
        // When no popup data exists the tag becomes an empty string. The contains checks then
        // fail, and the form is chosen from the channel alone.
        String popupDataTag = popupData == null ? "" : popupData.getString("popupdata_tag");
        String formId;
        // 出口业务弹框特殊处理
        if(popupDataTag.contains("ckywqksm") && popupDataTag.contains("jxse")){
            formId = "tsate_popup_ckyw_qxy";
        }else if (String.valueOf(SupplierEnum.YZF.getCode()).equals(channel)) {
            formId = "tsate_popup_yzf";
        } else {
            formId = "tsate_dynamic_popup_qxy";
        }
        logger.info("\u83b7\u53d6\u5f39\u6846\u6570\u636e{}\uff0c\u5c55\u793a\u5f39\u6846{}", popupDataTag, formId);
        //popupDataTag是json字符串
        JSONObject popJson = JSONObject.parseObject(popupDataTag);
        if(popJson != null && popJson.containsKey("taxDialogDto")){
            JSONObject dto = popJson.getJSONObject("taxDialogDto");
            TaxDialogPopupVo taxDialogPopupVo = JSON.toJavaObject(dto, TaxDialogPopupVo.class);
            if(taxDialogPopupVo != null &&
                    StringUtil.isNotEmpty(taxDialogPopupVo.getProjectName() )){
                param.setCaption(new LocaleString(taxDialogPopupVo.getProjectName()).getLocaleValue());
            }
        }
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Both ids are passed as strings, so the popup form has to parse them back itself.
        customParams.put("sbbid", declareId.toString());
        customParams.put("pkId", pkId.toString());
        param.setCustomParams(customParams);
        this.getView().showForm(param);
    }

    /**
     * Handles only forms opened by dealSjtc. Non-null return data refreshes the parent's
     * billlistap list, and sendFormAction then passes the parent's view actions along so the
     * refresh takes effect.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getActionId().equals(BTN_DIALOGSETTING)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                IFormView parentView = this.getView().getParentView();
                BillList billList = parentView.getControl("billlistap");
                billList.refresh();
                this.getView().sendFormAction(parentView);
            }
        }
    }

    public void setText(String text){
        // Cast to primitive boolean, so a null model value for vieworigin would throw here.
        boolean vieworigin = (boolean)this.getModel().getValue("vieworigin");
        RichTextEditor logEditor = this.getControl("lognew");
        String supplierCode = this.getPageCache().get("channel");
        // The supplier is null when beforeBindData returned before caching "channel"; it is passed
        // on to getNotifyText as it is.
        SupplierEnum supplier = SupplierEnum.valueOfCode(supplierCode);
        // 配置了固定显示文本时优先使用
        String textView = TsateCommonConfig.getInstance().getPramSettingValue("tsate_declare_record_view_text");
        if(StringUtils.isNotEmpty(textView)){
            text = textView;
        }
        // Raw mode shows the text unchanged; otherwise DeclareRecordNotifyText converts it for the
        // supplier.
        if(vieworigin){
            logEditor.setText(text);
        }else{
            logEditor.setText(DeclareRecordNotifyText.getNotifyText(supplier,text));
        }
    }

}
