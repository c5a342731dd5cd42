/*
 * Starts a direct declaration for one declaration form. It saves a ZLSB declare record, moves the
 * form to SUBMITTED with a status-changed event, and then dispatches the task to
 * DirectDeclarePlugin. The record is saved before the dispatch because its id travels in the
 * message. If the dispatch is rejected, the record becomes FAIL and the form DECLAREFAILED, which
 * raises a second status event starting from SUBMITTED.
 */
package kd.taxc.tsate.business.declare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 直连申报：用户在申报弹框中提交选择后，按弹框所属的通道为申报表新建直连申报记录、把申报表置为申报中，
 * 并把申报任务交给直连申报服务（DirectDeclarePlugin）
 */
public class DirectDeclareServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(DirectDeclareServiceImpl.class);

    /**
     * 发起一张申报表的直连申报
     *
     * @param sbbid 申报表主键
     */
    public static void sendTaskBusines(String sbbid) {
        // Long.valueOf throws for a non-numeric sbbid; a missing form is only logged, and the
        // method returns.
        DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(sbbid));
        if (declare == null) {
            LOGGER.warn("tsate 直连申报未找到申报表，sbbid={}", sbbid);
            return;
        }
        // The type code is the template type's number, falling back to the form's type field.
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        // 申报沿用弹出弹框的通道
        DynamicObject popupData = TasteDeclarePopupBusiness.queryNowPopupData(sbbid);
        // With no popup data or a blank channel, supplier is null: the record is built without a
        // channel and no supplier parameter is sent.
        SupplierEnum supplier = popupData == null ? null : SupplierEnum.valueOfId(toLong(popupData.getString("channel")));
        Long orgId = DeclarationMainFormBusniess.getPropertyIdFromDeclare(declare, "org");
        DynamicObject record = TsateDeclareRecordBusiness.assembleDeclareRecordNoSave(orgId, declare.getDate("skssqq"), declare.getDate("skssqz"),
                declareType, supplier, ExecuteTypeEnums.ZLSB);
        // Set after assembly so that the saved record links back to the form.
        record.set("sbbid", sbbid);
        SaveServiceHelper.save(new DynamicObject[]{record});

        // The snapshot must be taken before the status fields change, or the event could not
        // report the old statuses.
        DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
        declare.set("declarestatus", DeclareStatusEnum.SUBMITTED.getCode());
        declare.set("declaretype", "1");
        declare.set("declarer", RequestContext.get().getUserId());
        declare.set("sbrq", new Date());
        SaveServiceHelper.save(new DynamicObject[]{declare});
        // Writes an event only when declarestatus or paystatus differs from the snapshot; a form
        // that was already SUBMITTED produces no event here.
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData, declare);

        Map<String, Object> paramMap = new HashMap<>(16);
        // A fresh random id for each call: a UUID with its dashes removed, leaving 32 hex
        // characters.
        paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
        paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
        paramMap.put("businessId", sbbid);
        paramMap.put("isQuery", false);
        paramMap.put("operationType", ExecuteTypeEnums.ZLSB.getKey());
        paramMap.put("recordtype", ExecuteTypeEnums.ZLSB.getExecuteType());
        paramMap.put("recordid", record.getLong("id"));
        paramMap.put("key", ExecuteTypeEnums.ZLSB.getKey());
        paramMap.put("org", orgId);
        paramMap.put("nsrsbh", declare.getString("nsrsbh"));
        paramMap.put("type", declareType);
        paramMap.put("skssqq", DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYY_MM_DD));
        paramMap.put("skssqz", DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYY_MM_DD));
        if (supplier != null) {
            paramMap.put("supplier", supplier.getCode());
        }
        // A null result counts as accepted and leaves the record and the form as submitted.
        ApiResult result = DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", paramMap);
        if (result != null && !result.getSuccess()) {
            // 通道未受理：记录置为失败并记下原因，申报表置为申报失败
            LOGGER.warn("tsate 直连申报发送失败，sbbid={}，原因：{}", sbbid, result.getMessage());
            record.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
            record.set("deallog", result.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{record});
            // This second snapshot is taken in the SUBMITTED state, so the failure event reports
            // SUBMITTED to DECLAREFAILED.
            DynamicObject submitted = DeclareMainStatusChangedEventBusiness.copyData(declare);
            declare.set("declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode());
            SaveServiceHelper.save(new DynamicObject[]{declare});
            DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(submitted, declare);
        }
    }

    /**
     * Null or blank text gives null; other text is trimmed before parsing, and non-numeric text
     * throws NumberFormatException.
     */
    private static Long toLong(String value) {
        return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
    }
}
