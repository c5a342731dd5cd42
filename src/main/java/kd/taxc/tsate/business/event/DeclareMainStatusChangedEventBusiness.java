/*
 * Records a tsate_declaremain_event row whenever a declaration form's declarestatus or paystatus
 * changes. Callers take a header snapshot with copyData before editing the form, then pass that
 * snapshot and the edited form to convertDataAndSendEvent. That method compares the two statuses
 * and saves an event with the old and new values plus the form's identifying fields.
 */
package kd.taxc.tsate.business.event;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;

/**
 * 申报主表状态变更事件：申报状态或缴款状态变化时，把变更前后的状态作为事件发出（记入 tsate_declaremain_event）
 */
public class DeclareMainStatusChangedEventBusiness {

    private static final Log LOGGER = LogFactory.getLog(DeclareMainStatusChangedEventBusiness.class);

    public static final String EVENT_ENTITY = "tsate_declaremain_event";

    private static final String DECLARE_STATUS = "declarestatus";

    private static final String PAY_STATUS = "paystatus";

    /**
     * 变更前的申报表副本（表头字段），申报表为 null 时返回 null
     */
    public static DynamicObject copyData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        // Creates an object of the same type and copies the primary key, so the snapshot still
        // identifies the form.
        DynamicObject copy = new DynamicObject(declare.getDynamicObjectType());
        copy.setPkValue(declare.getPkValue());
        for (IDataEntityProperty property : declare.getDynamicObjectType().getProperties()) {
            // Entry collections are skipped; only header properties are copied, and these include
            // the two status fields compared later.
            if (!(property instanceof EntryProp)) {
                copy.set(property.getName(), declare.get(property.getName()));
            }
        }
        return copy;
    }

    /**
     * 比较变更前后的申报表，申报状态或缴款状态有变化时发出状态变更事件
     *
     * @param oldData 变更前的副本（copyData 的结果）
     * @param newData 变更后的申报表
     */
    public static void convertDataAndSendEvent(DynamicObject oldData, DynamicObject newData) {
        // Without an edited form there is nothing to report, so no event is written.
        if (newData == null) {
            return;
        }
        // A null snapshot makes both old statuses null, so any non-null new status produces an
        // event.
        String oldDeclareStatus = oldData == null ? null : oldData.getString(DECLARE_STATUS);
        String oldPayStatus = oldData == null ? null : oldData.getString(PAY_STATUS);
        String declareStatus = newData.getString(DECLARE_STATUS);
        String payStatus = newData.getString(PAY_STATUS);
        // Objects.equals treats two nulls as equal, so a form whose statuses stay unset writes
        // nothing.
        if (Objects.equals(oldDeclareStatus, declareStatus) && Objects.equals(oldPayStatus, payStatus)) {
            return;
        }
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject(EVENT_ENTITY);
        // The form id is stored as text.
        event.set("sbbid", newData.getString("id"));
        // Both helpers accept either loaded forms or flat rows, so either kind of form can be
        // passed in.
        event.set("org", DeclarationMainFormBusniess.getPropertyIdFromDeclare(newData, "org"));
        event.set("type", DeclarationMainFormBusniess.getDeclareTypeByModel3(newData));
        event.set("skssqq", newData.getDate("skssqq"));
        event.set("skssqz", newData.getDate("skssqz"));
        event.set("olddeclarestatus", oldDeclareStatus);
        event.set(DECLARE_STATUS, declareStatus);
        event.set("oldpaystatus", oldPayStatus);
        event.set(PAY_STATUS, payStatus);
        event.set("createtime", new Date());
        // Saves one event per call; the caller's form is not saved here.
        SaveServiceHelper.save(new DynamicObject[]{event});
        LOGGER.info("tsate 申报表状态变更 sbbid={} 申报状态 {} -> {}，缴款状态 {} -> {}", newData.getString("id"),
                oldDeclareStatus, declareStatus, oldPayStatus, payStatus);
    }
}
