/*
 * Loads and reads tcvat_nsrxx declaration forms. The query methods come in throwing and
 * non-throwing pairs, and all of them load every field through MetadataUtil.getAllFieldString. The
 * readers getDeclareTypeByModel3 and getPropertyIdFromDeclare accept both fully loaded objects,
 * where references are nested DynamicObjects, and flat query rows, where references are plain ids.
 * The private toLong lets both shapes convert to numbers.
 */
package kd.taxc.tsate.business.declare.declaremain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报主表（tcvat_nsrxx）：组织、所属期起止、申报表类型、申报状态、缴款状态、单据状态等
 */
public class DeclarationMainFormBusniess {

    private static final Log LOGGER = LogFactory.getLog(DeclarationMainFormBusniess.class);

    public static final String ENTITY = "tcvat_nsrxx";

    /**
     * 按主键查询申报表，查不到或查询出错时返回 null
     */
    public static DynamicObject queryOneByIdNotThrowEx(Long id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        try {
            // Any exception, not only a missing row, is logged and turned into null, so callers
            // cannot tell absence from a failed load.
            return BusinessDataServiceHelper.loadSingle(id, ENTITY);
        } catch (Exception e) {
            LOGGER.error("tsate 查询申报表失败，id=" + id, e);
            return null;
        }
    }

    /**
     * 按主键批量查询申报表，查询出错时返回空列表
     */
    public static List<DynamicObject> queryByIdsNotThrowEx(List<Long> ids) {
        // Delegates to the throwing variant, so null or empty ids still give an empty list.
        try {
            return queryByIdsThrowEx(ids);
        } catch (Exception e) {
            LOGGER.error("tsate 查询申报表失败，ids=" + ids, e);
            return new ArrayList<>(0);
        }
    }

    /**
     * 按主键批量查询申报表，查询出错时抛出异常
     */
    public static List<DynamicObject> queryByIdsThrowEx(List<Long> ids) {
        // Empty input returns an empty list without loading.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] declares = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY),
                new QFilter[]{new QFilter("id", "in", ids)});
        return new ArrayList<>(Arrays.asList(declares));
    }

    /**
     * 申报日期在起止日期之间、申报状态与缴款状态符合的申报表；状态列表为空时不按该状态过滤
     *
     * @param start         申报日期起
     * @param end           申报日期止
     * @param declareStatus 申报状态
     * @param payStatus     缴款状态
     * @return 申报表（可继续添加元素）
     */
    public static List<DynamicObject> queryDeclareMainBySbrqAndStatus(Date start, Date end, List<String> declareStatus, List<String> payStatus) {
        // Both date bounds are inclusive.
        QFilter filter = new QFilter("sbrq", ">=", start).and("sbrq", "<=", end);
        // The result of and is not reassigned, so the status conditions rely on and extending
        // filter itself.
        if (declareStatus != null && !declareStatus.isEmpty()) {
            filter.and("declarestatus", "in", declareStatus);
        }
        if (payStatus != null && !payStatus.isEmpty()) {
            filter.and("paystatus", "in", payStatus);
        }
        DynamicObject[] declares = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
        return new ArrayList<>(Arrays.asList(declares));
    }

    /**
     * 申报表的申报表类型编码：取申报表类型资料（templatetype）的编号，未填时取 type 字段
     */
    public static String getDeclareTypeByModel3(DynamicObject declare) {
        // templatetype may hold a loaded object, a raw id, or nothing, depending on how the form
        // was read.
        Object templateType = declare.get("templatetype");
        if (templateType instanceof DynamicObject) {
            return ((DynamicObject) templateType).getString("number");
        }
        // A raw id is looked up in bdtaxr_templatetype; an id of 0, an empty string, or a type
        // that is not found falls through to the type field.
        if (templateType != null && toLong(templateType) != 0L) {
            DynamicObject type = QueryServiceHelper.queryOne("bdtaxr_templatetype", "number",
                    new QFilter[]{new QFilter("id", "=", toLong(templateType))});
            if (type != null) {
                return type.getString("number");
            }
        }
        return declare.getString("type");
    }

    /**
     * 申报表上引用字段的主键，申报表为加载的完整数据或查询的平铺行都可；未填时返回 null
     */
    public static Long getPropertyIdFromDeclare(DynamicObject declare, String property) {
        // For a loaded form the value is the referenced object, and its primary key is used; for a
        // flat row the value is already the id.
        Object value = declare.get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Blank text counts as unset; any other text must parse as a long.
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return null;
        }
        // A numeric 0 is returned as 0, not as null.
        return toLong(value);
    }

    /**
     * Numbers convert directly; text is trimmed and parsed, blank text gives 0, and non-numeric
     * text throws NumberFormatException.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
