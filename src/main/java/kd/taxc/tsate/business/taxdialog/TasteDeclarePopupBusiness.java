/*
 * Reads and writes the popup records of declare forms. Every single-record lookup goes through
 * first, which loads full records newest first and takes the top one. "Current" therefore always
 * means the most recently created row that passes the filter. Submitting a choice finds the
 * channel's INIT record, stores the form data under formData in businessdata_tag, and moves the
 * record to the given status. buildPopupFromData later reads that formData back from the newest
 * SELECTED or USED record.
 */
package kd.taxc.tsate.business.taxdialog;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报弹框数据（tsate_declare_popup）：通道在申报时返回的弹框（popupdata_tag），以及用户提交的选择（businessdata_tag）。
 * 一张申报表可有多条弹框数据，以最近创建的一条为当前弹框；channel 记通道主键
 */
public class TasteDeclarePopupBusiness {

    private static final Log LOGGER = LogFactory.getLog(TasteDeclarePopupBusiness.class);

    public static final String ENTITY = "tsate_declare_popup";

    /**
     * Field name as spelled in the entity; every status filter and every status write goes through
     * this constant.
     */
    private static final String STATUS = "pupupstatus";

    private static final String ORDER_NEWEST_FIRST = "createtime desc";

    /**
     * 各申报表当前弹框的状态
     *
     * @param sbbids 申报表主键
     * @return 申报表主键 -> 状态，无弹框数据的申报表不在其中
     */
    public static Map<Long, PoppupStatusEnum> querySbPopupStatus(List<Long> sbbids) {
        // A LinkedHashMap keeps each form at the position of its first put, which is its oldest
        // recognised row, even when later rows overwrite the value.
        Map<Long, PoppupStatusEnum> statusMap = new LinkedHashMap<>(16);
        if (sbbids == null || sbbids.isEmpty()) {
            return statusMap;
        }
        // Form ids are compared as strings, the same way sbbid is filtered in the other queries
        // here.
        List<String> ids = sbbids.stream().map(String::valueOf).collect(Collectors.toList());
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,sbbid," + STATUS + ",createtime",
                new QFilter[]{new QFilter("sbbid", "in", ids)}, "createtime");
        // 按创建时间先后覆盖，留下的是每张申报表最近的一条
        for (DynamicObject row : rows) {
            // Rows for which valueOfCode gives null are skipped without overwriting, so the form
            // keeps the status of an earlier row.
            PoppupStatusEnum status = PoppupStatusEnum.valueOfCode(row.getString(STATUS));
            if (status != null) {
                statusMap.put(Long.valueOf(row.getString("sbbid")), status);
            }
        }
        return statusMap;
    }

    /**
     * 申报表当前的弹框数据（最近创建的一条），没有时为 null
     */
    public static DynamicObject queryNowPopupData(String sbbid) {
        return first(new QFilter("sbbid", "=", sbbid));
    }

    /**
     * 申报表待选择的千喜云弹框数据，没有时为 null
     */
    public static DynamicObject queryQxyInitPopupData(String sbbid) {
        return queryNowPopupDataByStatusList(sbbid, SupplierEnum.QXY, Collections.singletonList(PoppupStatusEnum.INIT));
    }

    /**
     * 申报表待选择的云帐房弹框数据，没有时为 null
     */
    public static DynamicObject queryYzfInitPopupData(String sbbid) {
        return queryNowPopupDataByStatusList(sbbid, SupplierEnum.YZF, Collections.singletonList(PoppupStatusEnum.INIT));
    }

    /**
     * 申报表某通道、状态在给定范围内的最近一条弹框数据，没有时为 null
     */
    public static DynamicObject queryNowPopupDataByStatusList(String sbbid, SupplierEnum supplier, List<PoppupStatusEnum> statuses) {
        List<String> codes = statuses.stream().map(PoppupStatusEnum::getCode).collect(Collectors.toList());
        QFilter filter = new QFilter("sbbid", "=", sbbid);
        // The channel field holds the supplier id as a string.
        filter.and("channel", "=", String.valueOf(supplier.getId()));
        filter.and(STATUS, "in", codes);
        return first(filter);
    }

    /**
     * 保存用户在千喜云弹框中提交的数据，并改为给定状态
     */
    public static void updateQxyPopupDataByFormData(String sbbid, PoppupStatusEnum status, String type, PopupFromDataVo formData) {
        // Only a record still in INIT can take the submission; if there is none, the data is
        // logged as not saved and dropped.
        updatePopupDataByFormData(queryQxyInitPopupData(sbbid), status, type, formData);
    }

    /**
     * 保存用户在云帐房弹框中提交的数据，并改为给定状态
     */
    public static void updateYzfPopupDataByFormData(String sbbid, PoppupStatusEnum status, String type, PopupFromDataVo formData) {
        updatePopupDataByFormData(queryYzfInitPopupData(sbbid), status, type, formData);
    }

    /**
     * 用户已提交的弹框数据（已选择或已使用的最近一条），没有时为 null
     */
    public static PopupFromDataVo buildPopupFromData(String sbbid, SupplierEnum supplier) {
        // Reads the newest record that is SELECTED or USED, so a newer INIT record does not hide
        // an earlier submission.
        DynamicObject popupData = queryNowPopupDataByStatusList(sbbid, supplier, java.util.Arrays.asList(PoppupStatusEnum.SELECTED, PoppupStatusEnum.USED));
        if (popupData == null) {
            return null;
        }
        String businessData = popupData.getString("businessdata_tag");
        if (businessData == null || businessData.trim().isEmpty()) {
            return null;
        }
        // formData is stored as a nested object, and getString returns it as JSON text, which the
        // second parse turns into the value object.
        String formData = JSON.parseObject(businessData).getString("formData");
        return formData == null ? null : JSON.parseObject(formData, PopupFromDataVo.class);
    }

    private static void updatePopupDataByFormData(DynamicObject popupData, PoppupStatusEnum status, String type, PopupFromDataVo formData) {
        if (popupData == null) {
            LOGGER.warn("tsate 未找到待选择的弹框数据，提交的数据未保存");
            return;
        }
        JSONObject businessData = new JSONObject();
        businessData.put("formData", JSON.toJSON(formData));
        popupData.set("businessdata_tag", businessData.toJSONString());
        popupData.set(STATUS, status.getCode());
        popupData.set("type", type);
        // Status, type and modification time are set together with the data, so they are written
        // in the same single save.
        popupData.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{popupData});
    }

    private static DynamicObject first(QFilter filter) {
        // Loads every field of the entity, so the returned object can be changed and saved back,
        // as updatePopupDataByFormData does.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter}, ORDER_NEWEST_FIRST);
        return rows.length == 0 ? null : rows[0];
    }
}
