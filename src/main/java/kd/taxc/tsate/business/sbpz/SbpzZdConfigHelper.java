/*
 * Decides how a certificate may be attached to declare forms. It answers three questions: whether
 * the certificate may be attached now, which forms the selection list may offer, and whether
 * attaching adds to or replaces the form's existing certificates of the same kind. The candidate
 * list is built by querying tpo_declare_base once and wrapping the matching ids in an id-in
 * filter. Callers therefore get a plain id filter rather than the search conditions themselves.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报凭证指定申报表的规则：可否指定、可选的申报表、是否追加关联。
 * 申报表类型对应多个税种时（见 TemplateTaxtypeMappingBusiness），一份申报表可关联多份同类凭证（每个税种一份），
 * 指定为追加关联；否则一份申报表只关联一份同类凭证，再次指定时取代原来的凭证。
 */
public class SbpzZdConfigHelper {

    private static final String TPO_DECLARE_BASE = "tpo_declare_base";

    /**
     * 凭证可否指定申报表：已关联申报表的凭证须先取消指定
     *
     * @param sbpzDyn 申报凭证
     */
    public static boolean zdCheck(DynamicObject sbpzDyn) {
        DynamicObjectCollection sbbs = sbpzDyn.getDynamicObjectCollection("sbb");
        // A certificate with a null or empty sbb collection counts as not yet attached.
        return sbbs == null || sbbs.isEmpty();
    }

    /**
     * 凭证指定到该申报表时是否追加关联（保留申报表已关联的同类凭证）：申报表类型对应多个税种时追加
     *
     * @param sbpzDyn 申报凭证
     * @param sbbDyn  申报表（tpo_declare_base）
     */
    public static boolean zdSbbZjMode(DynamicObject sbpzDyn, DynamicObject sbbDyn) {
        // A form without a template type always takes the replace mode.
        DynamicObject templateType = sbbDyn.getDynamicObject("templatetype");
        if (templateType == null) {
            return false;
        }
        DynamicObject mapping = TemplateTaxtypeMappingBusiness.getMappingObjByTepType(templateType.getString("number"));
        // Example: a template type mapped to two tax types gives true. A mapping with one tax
        // type, or no mapping at all, gives false.
        return mapping != null && mapping.getDynamicObjectCollection("taxtype").size() > 1;
    }

    /**
     * 凭证可指定的申报表：同一税务组织、同一所属税期、申报成功，且凭证有申报表类型时为该类型，
     * 否则凭证有税种时为对应该税种的申报表类型。过滤条件为 id in 可选申报表的主键（List&lt;Long&gt;）
     *
     * @param sbpzDyn 申报凭证
     */
    public static QFilter zdSbbF7Qfilter(DynamicObject sbpzDyn) {
        List<Long> sbbIds = new ArrayList<>(8);
        DynamicObject org = sbpzDyn.getDynamicObject("org");
        Date skssqq = sbpzDyn.getDate("skssqq");
        Date skssqz = sbpzDyn.getDate("skssqz");
        // A missing organisation or either missing period date returns an id-in filter over an
        // empty id list.
        if (org == null || skssqq == null || skssqz == null) {
            return new QFilter("id", "in", sbbIds);
        }
        // The period dates are matched by calendar day, so a difference in time of day on either
        // side does not block a match.
        QFilter filter = new QFilter("org", "=", org.getPkValue())
                .and(dayFilter("skssqq", skssqq))
                .and(dayFilter("skssqz", skssqz))
                .and("declarestatus", "=", DeclareStatusEnum.DECLARED.getCode());
        DynamicObject declareType = sbpzDyn.getDynamicObject("declaretype");
        DynamicObject taxType = sbpzDyn.getDynamicObject("taxtype");
        // The certificate's own declare type takes precedence, and the tax type is consulted only
        // when no declare type is set. With neither set, forms of every template type qualify.
        if (declareType != null) {
            filter.and("templatetype", "=", declareType.getPkValue());
        } else if (taxType != null) {
            DynamicObjectCollection mappings = QueryServiceHelper.query(TemplateTaxtypeMappingBusiness.TSATE_TEMPLATETAXTYPE, "templatetype",
                    new QFilter[]{new QFilter("taxtype.fbasedataid", "=", taxType.getPkValue())});
            // Template types are collected from every mapping row that lists this tax type; when
            // no row does, the in-list is empty.
            filter.and("templatetype", "in", mappings.stream().map(item -> item.getString("templatetype")).collect(Collectors.toList()));
        }
        DynamicObjectCollection sbbs = QueryServiceHelper.query(TPO_DECLARE_BASE, "id", new QFilter[]{filter});
        sbbs.forEach(sbb -> sbbIds.add(sbb.getLong("id")));
        return new QFilter("id", "in", sbbIds);
    }

    /**
     * 日期字段落在 date 当天
     */
    private static QFilter dayFilter(String field, Date date) {
        // The date is formatted and parsed back to get the start of its day, and the range ends
        // just before the start of the next day. For example, 15:30 on a given day matches
        // everything from that day's midnight up to, but not including, the following midnight.
        Date day = DateUtils.stringToDate(DateUtils.format(date));
        return new QFilter(field, ">=", day).and(field, "<", DateUtils.addDay(day, 1));
    }
}
