/*
 * Handles only the refresh action for a declare-form message. It settles which execution record to
 * refresh, taking the message's record id or else looking one up by the form id. It then delegates
 * the refresh to ChannelTaskHelper.
 */
package kd.taxc.tsate.business.process;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 新加坡通道直连申报流程：refresh 时向通道查询申报任务的状态，写回执行记录和申报表
 */
public class SingporeDeclareProcess implements IProcess {

    private static final Log LOGGER = LogFactory.getLog(SingporeDeclareProcess.class);

    @Override
    public void action(TsateDelcareTaskMsg msg) {
        // Any other action is logged and ignored.
        if (!"refresh".equals(msg.getAction())) {
            LOGGER.warn("SingporeDeclareProcess: unknown action {}", msg.getAction());
            return;
        }
        Long recordId = msg.getRecordId();
        // 消息未带执行记录时，取该申报表最近的一条直连申报记录
        if (recordId == null && msg.getSbbid() != null) {
            // Sorted newest first and limited to one row, so only the latest ZLSB record for this
            // form is read; sbbid is compared as a string.
            DynamicObjectCollection records = QueryServiceHelper.query(ChannelTaskHelper.ENTITY_RECORD, "id",
                    new QFilter[]{new QFilter("sbbid", "=", String.valueOf(msg.getSbbid()))
                            .and(new QFilter("executetype", "=", ExecuteTypeEnums.ZLSB.getExecuteType()))}, "createtime desc", 1);
            if (!records.isEmpty()) {
                recordId = records.get(0).getLong("id");
            }
        }
        // recordId is still null here when the message carried neither id, or when the lookup
        // found no record.
        ChannelTaskHelper.refresh(recordId);
    }
}
