/*
 * Finds declare-check tasks still running for the organizations that own the chosen checklist
 * entries, so a new comparison can be held back while one is in progress. The entries are first
 * mapped to the org of their checklist group. Those org ids then filter tsate_declare_record by
 * task type and processing status.
 */
package kd.taxc.tsate.business;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

/**
 * 申报清册比对（申报检查）
 */
public class CheckListCompareBusiness {

    private static final String TSATE_CHECKLIST_GROUP = "tsate_checklist_group";

    private static final String TSATE_DECLARE_RECORD = "tsate_declare_record";

    /**
     * 比对前检查：所选申报清册分录所属的税务组织中，正在比对（有执行中的申报检查任务）的任务记录，
     * 含 org.name；没有时为空
     *
     * @param entryIds 申报清册分录（checklist）主键
     */
    public static DynamicObjectCollection checkBeforCompare(List<Long> entryIds) {
        // Null or empty entry ids give an empty org set. The set holds each org once, even when
        // many entries share one org.
        Set<Long> orgIds = EmptyCheckUtils.isEmpty(entryIds) ? Collections.emptySet()
                : QueryServiceHelper.query(TSATE_CHECKLIST_GROUP, "org", new QFilter[]{new QFilter("checklist.id", "in", entryIds)})
                .stream().map(row -> row.getLong("org")).collect(Collectors.toSet());
        QFilter filter = new QFilter("org", "in", orgIds)
                .and("tasktype", "=", ExecuteTypeEnums.SBJC.getId())
                .and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        return QueryServiceHelper.query(TSATE_DECLARE_RECORD, "id,org,org.name", new QFilter[]{filter});
    }
}
