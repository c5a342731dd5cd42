/*
 * Reads task-type rows (id, number, name, enable) either by a list of numbers packed into one
 * string or by a single id.
 */
package kd.taxc.tsate.business;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务类型（tsate_tasktype）
 */
public class TsateTaskTypeBusiness {

    private static final String TSATE_TASKTYPE = "tsate_tasktype";
    private static final String FIELDS = "id,number,name,enable";

    /**
     * 按编号查询任务类型
     *
     * @param numbers   多个编号拼成的文本，如 "SBSXXZ,YQXX"
     * @param separator 分隔符
     */
    public static DynamicObjectCollection getByTakeNumber(String numbers, String separator) {
        // Pattern.quote makes the separator literal, so "." or "|" are not read as regex symbols.
        // "SBSXXZ,YQXX" with "," gives two numbers. A null string gives an empty array.
        String[] numberArray = numbers == null ? new String[0] : numbers.split(Pattern.quote(separator));
        return QueryServiceHelper.query(TSATE_TASKTYPE, FIELDS, new QFilter[]{new QFilter("number", "in", numberArray)});
    }

    /**
     * 按 id 查询任务类型，没有时返回 null
     */
    public static DynamicObject getByTaskId(Long taskId) {
        return QueryServiceHelper.queryOne(TSATE_TASKTYPE, FIELDS, new QFilter[]{new QFilter("id", "=", taskId)});
    }
}
