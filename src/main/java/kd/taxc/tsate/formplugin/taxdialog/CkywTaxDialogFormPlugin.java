/*
 * Drives a dialog where the user fills export-business input-tax rows (ckywqksm) before a direct
 * declaration is sent for the declaration record named by the custom param sbbid. On new data the
 * grid is filled from stored popup data, or from previously saved form data when the form opens in
 * EDIT status. Clicking OK checks permission, gathers the grid into a PopupFromDataVo, validates
 * it and shows a confirm box that carries the data as JSON. On Yes, confirmCallBack stores the
 * data with SELECTED status, sends the declaration task, notifies the parent view and closes.
 * hasJzjt reads the stored popup data to pick which amount columns show and whether the first
 * row's amount is required.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.declare.DirectDeclareServiceImpl;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.CkywqksmVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogPopupVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 出口业务填报弹框
 */
public class CkywTaxDialogFormPlugin extends AbstractFormPlugin {

    protected static final String BUTTON_KEY = "btnok";
    /**
     * This is the field of the popup record holding the supplier JSON, whose tcData.ckywqksm lists
     * the rows.
     */
    private static final String POPUPDATA_TAG = "popupdata_tag";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * This callback id links the confirm box shown in confirmRisk to the handling in
     * confirmCallBack.
     */
    private static final String CONFIRM_ID = "formSettingConfirm";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BUTTON_KEY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Without custom params there is no sbbid to look anything up, so the grid keeps its
        // default state.
        if (EmptyCheckUtils.isEmpty(customParams)) {
            return;
        }
        TaxDialogPopupVo popupVo = null;
        // EDIT status reloads what the user saved earlier; any other status starts from the
        // supplier's popup data. Both builders may return null, which buildView treats as an empty
        // grid.
        if (OperationStatus.EDIT == parameter.getStatus()) {
            popupVo = buildPopupVoFromHistoryData(customParams);
        } else {
            popupVo = buildPopupVoWhenInit(customParams);
        }
        buildView(popupVo);
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (BUTTON_KEY.equals(source.getKey())) {
            //校验权限（只有一键报税的直连申报权限才可以操作）
            if (!checkPermission("tsate", (String) this.getModel().getValue("entirynumber"), (String) this.getModel().getValue("preid"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“一键报税”的“直连申报”权限，请联系管理员。", "CkywTaxDialogFormPlugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            PopupFromDataVo formData = buildFormSelectData();
            doBusiness(formData);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Other confirm boxes on this view share this callback, so anything but this dialog's id
        // is ignored.
        if (!CONFIRM_ID.equals(callBackId)) {
            return;
        }
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The custom value is the JSON built in confirmRisk, and its formData key is parsed back
        // into a PopupFromDataVo.
        String customValue = event.getCustomVaule();
        JSONObject jsonObject = JSONObject.parseObject(customValue);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbid = (String) customParams.get("sbbid");
        PopupFromDataVo popupFromDataVo = JSON.parseObject(jsonObject.getString("formData"), PopupFromDataVo.class);
        // The popup data is looked up again before saving, because it may have changed between the
        // confirm box opening and the user answering.
        DynamicObject qxyInitPopupData = TasteDeclarePopupBusiness.queryQxyInitPopupData(sbbid);
        if (qxyInitPopupData == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到需要配置的弹窗数据，请刷新后重试。", "CkywTaxDialogFormPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            return;

        }
        //申报表
        DynamicObject sbData = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(sbbid));
        // A missing declaration record is passed on as an empty declare type instead of stopping
        // the save.
        String type = sbData == null ? "" : DeclarationMainFormBusniess.getDeclareTypeByModel3(sbData);
        // The form data is stored with SELECTED status before the task is sent, and sbbid is then
        // returned to the parent view.
        TasteDeclarePopupBusiness.updateQxyPopupDataByFormData(sbbid, PoppupStatusEnum.SELECTED, type, popupFromDataVo);

        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("sbbid", sbbid);
        DirectDeclareServiceImpl.sendTaskBusines(sbbid);
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发起成功", "CkywTaxDialogFormPlugin_3", "taxc-tsate-formplugin", new Object[0]));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();

    }

    //创建界面保存数据
    private PopupFromDataVo buildFormSelectData() {
        // Every amount is read as a string, so a blank cell reaches the VO as null or empty text.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        PopupFromDataVo popupFromDataVo = new PopupFromDataVo();
        popupFromDataVo.setMomo((String) this.getModel().getValue("momo"));
        List<CkywqksmVo> ckywqksmVos = new ArrayList<>(8);
        for (DynamicObject entry : entryEntity) {
            CkywqksmVo ckywqksmVo = new CkywqksmVo();
            ckywqksmVo.setEwbhxh(entry.getString("ewbhxh"));
            ckywqksmVo.setSsqq(entry.getString("ssqq"));
            ckywqksmVo.setSsqz(entry.getString("ssqz"));
            ckywqksmVo.setJxse(entry.getString("jxse"));
            ckywqksmVo.setCkywdyjxse(entry.getString("ckywdyjxse"));
            ckywqksmVo.setYbxmjxse(entry.getString("ybxmjxse"));
            ckywqksmVo.setYbxmckywdyjxse(entry.getString("ybxmckywdyjxse"));
            ckywqksmVo.setJzjtxmjxse(entry.getString("jzjtxmjxse"));
            ckywqksmVo.setJzjtxmckywdyjxse(entry.getString("jzjtxmckywdyjxse"));
            ckywqksmVos.add(ckywqksmVo);

        }
        popupFromDataVo.setCkywqksm(ckywqksmVos);
        return popupFromDataVo;
    }
    //直连申报业务处理
    protected void doBusiness(PopupFromDataVo popupFromDataVo) {
        // A grid with no rows does nothing and shows no message.
        if (CollectionUtils.isEmpty(popupFromDataVo.getCkywqksm())){
            return;
        }
        // When no stored row has jzjt values, only the first row's ckywdyjxse is required and
        // later rows are not checked. For example, a first row with a blank ckywdyjxse stops the
        // flow with an error even if the second row is filled.
        boolean anyMatch = hasJzjt();
        if (!anyMatch){
            String ckywdyjxse = popupFromDataVo.getCkywqksm().get(0).getCkywdyjxse();
            if (ckywdyjxse == null || StringUtil.isEmpty(ckywdyjxse)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入第一行出口业务对应的进项税额。", "CkywTaxDialogFormPlugin_4", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
        }
        this.confirmRisk(popupFromDataVo);
    }

    //直连申报风险提示
    private void confirmRisk(PopupFromDataVo popupFromDataVo) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ID, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Cancel and Yes get custom captions, and only Yes is acted on in confirmCallBack.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CkywTaxDialogFormPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "CkywTaxDialogFormPlugin_6", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        Map<String, Object> customValueMap = new HashMap<>();
        // The VO is serialized to a JSON string with the confirm box and read back under the same
        // formData key.
        customValueMap.put("formData", popupFromDataVo);
        this.getView().showConfirm(ResManager.loadKDString("发送申报后无法撤销，请确认是否提交申报？", "CkywTaxDialogFormPlugin_7", "taxc-tsate-formplugin", new Object[0]), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
    }

    //校验权限
    protected Boolean checkPermission(String appNumber, String entityName, String permItemId) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbid = (String) customParams.get("sbbid");
        // The organization comes from the tsate_multideclare_list record with this id. A missing
        // record yields orgId 0, and a non-numeric sbbid makes parseLong throw.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tsate_multideclare_list", "org.id", new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid))});
        long orgId = dynamicObject == null ? 0 : dynamicObject.getLong("org.id");
        return PermissionUtils.checkPermission(orgId, appNumber, entityName, permItemId);
    }

    private void buildView(TaxDialogPopupVo popupVo) {
        // Old rows are cleared first so that a rebuild never adds duplicate rows. An empty VO
        // leaves the grid empty and column visibility unchanged.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (EmptyCheckUtils.isEmpty(popupVo) || CollectionUtils.isEmpty(popupVo.getCkywqksm())) {
            return;
        }
        List<CkywqksmVo> ckywqksmVos = popupVo.getCkywqksm();
        // The memo and row values are set while the model is between beginInit and endInit.
        this.getModel().beginInit();
        this.getModel().setValue("momo", popupVo.getMemo());
        boolean anyMatch = hasJzjt();
        // Each returned row index is also used as the position in the VO list. This relies on the
        // rows starting at 0 after the grid was cleared.
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, ckywqksmVos.size());
        for (int row : rows) {
            CkywqksmVo ckywqksmVo = ckywqksmVos.get(row);
            this.getModel().setValue("ewbhxh", ckywqksmVo.getEwbhxh(), row);
            this.getModel().setValue("ssqq", ckywqksmVo.getSsqq(), row);
            this.getModel().setValue("ssqz", ckywqksmVo.getSsqz(), row);
            // Amount strings are converted to BigDecimal through BigDecimalUtil before they go
            // into the numeric fields.
            this.getModel().setValue("jxse", BigDecimalUtil.getBigDecimalValue(ckywqksmVo.getJxse()), row);
            this.getModel().setValue("ckywdyjxse", BigDecimalUtil.getBigDecimalValue(ckywqksmVo.getCkywdyjxse()), row);
            this.getModel().setValue("ybxmjxse", BigDecimalUtil.getBigDecimalValue(ckywqksmVo.getYbxmjxse()), row);
            this.getModel().setValue("ybxmckywdyjxse", BigDecimalUtil.getBigDecimalValue(ckywqksmVo.getYbxmckywdyjxse()), row);
            this.getModel().setValue("jzjtxmjxse", BigDecimalUtil.getBigDecimalValue(ckywqksmVo.getJzjtxmjxse()), row);
            this.getModel().setValue("jzjtxmckywdyjxse", BigDecimalUtil.getBigDecimalValue(ckywqksmVo.getJzjtxmckywdyjxse()), row);

        }
        this.getModel().endInit();
        // With jzjt data the general-item and jzjt columns show and the single ckywdyjxse column
        // hides; without it the reverse applies.
        this.getView().setVisible(anyMatch, "ybxmjxse", "ybxmckywdyjxse", "jzjtxmjxse", "jzjtxmckywdyjxse");
        this.getView().setVisible(!anyMatch, "ckywdyjxse");
        this.getView().updateView(ENTRYENTITY);

    }

    /**
     * Reads the stored popup data in INIT, SELECTED or USED status, not the current grid, and
     * parses tcData.ckywqksm from popupdata_tag. It returns true when any row has a non-null
     * jzjtxmjxse or jzjtxmckywdyjxse, so an empty string still counts as present.
     */
    private boolean hasJzjt() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbid = (String) customParams.get("sbbid");
        DynamicObject selectPopupData = TasteDeclarePopupBusiness.queryNowPopupDataByStatusList(sbbid, SupplierEnum.QXY, Arrays.asList(PoppupStatusEnum.INIT, PoppupStatusEnum.SELECTED, PoppupStatusEnum.USED));
        String businessDataStr = selectPopupData.getString(POPUPDATA_TAG);
        JSONObject detail = JSONObject.parseObject(businessDataStr);
        JSONObject tcData = detail.getJSONObject("tcData");
        String ckywqksm = tcData.getString("ckywqksm");
        List<CkywqksmVo> ckywqksmVos = JSONObject.parseArray(ckywqksm, CkywqksmVo.class);
        return ckywqksmVos.stream().anyMatch(m -> m.getJzjtxmjxse() != null ||  m.getJzjtxmckywdyjxse() != null);
    }

    /**
     * The edit path accepts only SELECTED or USED records and reads businessdata_tag instead of
     * popupdata_tag. A blank sbbid, a missing record or blank data returns null.
     */
    protected TaxDialogPopupVo buildPopupVoFromHistoryData(Map<String, Object> customParams) {
        String sbbid = (String) customParams.get("sbbid");
        if (kd.taxc.tsate.common.util.EmptyCheckUtils.isEmpty(sbbid)) {
            return null;
        }
        DynamicObject selectPopupData = TasteDeclarePopupBusiness.queryNowPopupDataByStatusList(sbbid, SupplierEnum.QXY,  Arrays.asList(PoppupStatusEnum.SELECTED,PoppupStatusEnum.USED));
        if (selectPopupData == null) {
            return null;
        }
        String businessDataStr = selectPopupData.getString("businessdata_tag");
        if (StringUtils.isBlank(businessDataStr)) {
            return null;
        }
        JSONObject detail = JSONObject.parseObject(businessDataStr);
        TaxDialogPopupVo taxDialogPopupVo = new TaxDialogPopupVo();
        String formData =  detail.getString("formData");
        // Without formData the VO has no rows, so buildView leaves the grid empty.
        if(StringUtil.isNotEmpty(formData)){
            JSONObject jsonObject = JSONObject.parseObject(formData);
            taxDialogPopupVo.setMemo(jsonObject.getString("momo"));
            String ckywqksm = jsonObject.getString("ckywqksm");
            List<CkywqksmVo> ckywqksmVos = JSONObject.parseArray(ckywqksm, CkywqksmVo.class);
            taxDialogPopupVo.setCkywqksm(ckywqksmVos);
        }
        return taxDialogPopupVo;




    }

    /**
     * The first-time path takes the memo from the supplier's message and the rows from
     * tcData.ckywqksm. Missing or blank popup data shows an error and returns null.
     */
    protected TaxDialogPopupVo buildPopupVoWhenInit(Map<String, Object> customParams) {
        String sbbid = (String) customParams.get("sbbid");
        DynamicObject popupData = TasteDeclarePopupBusiness.queryQxyInitPopupData(sbbid);
        if (popupData == null || StringUtil.isBlank(popupData.getString(POPUPDATA_TAG))) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到需要配置的弹窗数据，请刷新后重试。", "CkywTaxDialogFormPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            return null;
        }
        String jsonStr = popupData.getString(POPUPDATA_TAG);
        JSONObject detail = JSONObject.parseObject(jsonStr);
        TaxDialogPopupVo taxDialogPopupVo = new TaxDialogPopupVo();
        String message = detail.getString("message");
        taxDialogPopupVo.setMemo(message);
        JSONObject tcData = detail.getJSONObject("tcData");
        String ckywqksm = tcData.getString("ckywqksm");
        List<CkywqksmVo> ckywqksmVos = JSONObject.parseArray(ckywqksm, CkywqksmVo.class);
        taxDialogPopupVo.setCkywqksm(ckywqksmVos);

        return taxDialogPopupVo;


    }
}
