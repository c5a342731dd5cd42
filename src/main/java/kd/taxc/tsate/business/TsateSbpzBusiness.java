/*
 * Queries declaration-voucher records and keeps the links between a voucher and declaration forms
 * up to date. getRecord builds a filter from whichever arguments are set. zdSbb uses
 * queryPzIdBySbbid to find other vouchers of the same type that hold the forms being replaced,
 * removes those forms from them, and then appends the new forms to the target voucher. unzdSbb
 * clears all of a voucher's links. Every write goes through saveWithBillno, which rebuilds
 * sbb_billno from the current links so the two fields always match.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.sbpz.SbpzZdConfigHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

/**
 * 申报凭证（tsate_sbpz_admin）：查询凭证记录，凭证与申报表（tpo_declare_base）的指定与取消指定。
 * 凭证的 sbb 为关联的申报表（多选），sbb_billno 为关联申报表的单据编号（逗号分隔）。
 */
public class TsateSbpzBusiness {

    private static final String TSATE_SBPZ_ADMIN = "tsate_sbpz_admin";

    private static final String TPO_DECLARE_BASE = "tpo_declare_base";

    private static final String SBB = "sbb";

    private static final String SBB_BILLNO = "sbb_billno";

    /**
     * 组织在所属税期内的凭证记录（所属期起止都在给定期间内）
     *
     * @param orgId          税务组织
     * @param skssqq         所属期起
     * @param skssqz         所属期止
     * @param sbqj           申报期间，为空时不限，否则限该月
     * @param pzNames        凭证名称，为空时不限
     * @param declareTypeIds 申报表类型主键，为空时不限
     * @param taxtypeIds     税种主键，为空时不限
     */
    public static DynamicObjectCollection getRecord(Long orgId, Date skssqq, Date skssqz, Date sbqj, List<String> pzNames,
                                                    List<String> declareTypeIds, List<Long> taxtypeIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (skssqq != null) {
            // The lower bound is compared against the date after a DateUtils format-and-parse
            // round trip, not against the raw value passed in.
            filter.and("skssqq", ">=", DateUtils.stringToDate(DateUtils.format(skssqq)));
        }
        if (skssqz != null) {
            // The upper bound is exclusive and set to the following day, so a record whose end
            // falls at any time on day D still matches when skssqz is D.
            filter.and("skssqz", "<", DateUtils.addDay(DateUtils.stringToDate(DateUtils.format(skssqz)), 1));
        }
        if (sbqj != null) {
            // Together with the next condition this gives a half-open range, from the first day of
            // sbqj's month up to but not including the first day of the next month.
            filter.and("sbqj", ">=", DateUtils.getFirstDateOfMonth(sbqj))
                    .and("sbqj", "<", DateUtils.addMonth(DateUtils.getFirstDateOfMonth(sbqj), 1));
        }
        // A null or empty list adds no condition, so that filter is simply not applied.
        if (EmptyCheckUtils.isNotEmpty(pzNames)) {
            filter.and("name", "in", pzNames);
        }
        if (EmptyCheckUtils.isNotEmpty(declareTypeIds)) {
            filter.and("declaretype", "in", declareTypeIds);
        }
        if (EmptyCheckUtils.isNotEmpty(taxtypeIds)) {
            filter.and("taxtype", "in", taxtypeIds);
        }
        // Returns flat query rows rather than loaded entities, so the rows cannot be saved back
        // directly.
        return QueryServiceHelper.query(TSATE_SBPZ_ADMIN, "id,name,org,pztype,skssqq,skssqz,sbqj,isarchive,datasource,declaretype,taxtype",
                new QFilter[]{filter});
    }

    /**
     * 关联了这些申报表的某类凭证的主键（可修改的列表）
     *
     * @param sbbIds 申报表主键
     * @param pztype 凭证文件类型编码
     */
    public static List<Long> queryPzIdBySbbid(List<Long> sbbIds, String pztype) {
        // Returns a mutable list because zdSbb removes the target voucher's id from it.
        List<Long> pzIds = new ArrayList<>(8);
        if (EmptyCheckUtils.isEmpty(sbbIds)) {
            return pzIds;
        }
        // sbb is a multi-select base-data field and fbasedataid holds the linked form's id. A
        // voucher linked to several matching forms comes back once per match.
        QFilter filter = new QFilter("sbb.fbasedataid", "in", sbbIds).and("pztype", "=", pztype);
        for (DynamicObject pz : QueryServiceHelper.query(TSATE_SBPZ_ADMIN, "id", new QFilter[]{filter})) {
            // Drops repeated ids caused by that multi-match, keeping the order in which they first
            // appear.
            if (!pzIds.contains(pz.getLong("id"))) {
                pzIds.add(pz.getLong("id"));
            }
        }
        return pzIds;
    }

    /**
     * 凭证指定申报表：凭证关联这些申报表；不是追加关联的申报表（见 SbpzZdConfigHelper.zdSbbZjMode），
     * 先解除其与其他同类凭证的关联
     *
     * @param pzDyn   申报凭证
     * @param sbbDyns 申报表
     */
    public static void zdSbb(DynamicObject pzDyn, List<DynamicObject> sbbDyns) {
        // With no forms the method returns before anything is loaded or saved.
        if (EmptyCheckUtils.isEmpty(sbbDyns)) {
            return;
        }
        Long pzId = pzDyn.getLong("id");
        // Only forms that are not in append mode are taken away from other vouchers. Append-mode
        // forms can stay linked to several vouchers of the same type.
        List<Long> replaceSbbIds = sbbDyns.stream().filter(sbb -> !SbpzZdConfigHelper.zdSbbZjMode(pzDyn, sbb))
                .map(sbb -> sbb.getLong("id")).collect(Collectors.toList());
        List<Long> otherPzIds = queryPzIdBySbbid(replaceSbbIds, pzDyn.getString("pztype"));
        // Keeps the target voucher out of the detach loop, so its existing links are not removed
        // and then added again.
        otherPzIds.remove(pzId);
        for (Long otherPzId : otherPzIds) {
            DynamicObject otherPz = loadPz(otherPzId);
            // Removes only the replaced forms. Any other links on that voucher stay, and its bill
            // numbers are rewritten when it is saved.
            otherPz.getDynamicObjectCollection(SBB).removeIf(item -> replaceSbbIds.contains(sbbId(item)));
            saveWithBillno(otherPz);
        }
        // Loads the target again after the other vouchers are saved, so the links and save use a
        // fully loaded entity rather than the passed-in pzDyn.
        DynamicObject pz = loadPz(pzId);
        DynamicObjectCollection sbbs = pz.getDynamicObjectCollection(SBB);
        // Set.add returns false for an id that is already linked. A form that is already attached,
        // or that appears twice in sbbDyns, therefore never gets a second row.
        Set<Long> linkedIds = sbbs.stream().map(TsateSbpzBusiness::sbbId).collect(Collectors.toSet());
        for (DynamicObject sbbDyn : sbbDyns) {
            if (linkedIds.add(sbbDyn.getLong("id"))) {
                DynamicObject item = sbbs.addNew();
                item.set("fbasedataid", sbbDyn);
            }
        }
        saveWithBillno(pz);
    }

    /**
     * 取消凭证与申报表的关联
     *
     * @param pzId 申报凭证主键
     */
    public static void unzdSbb(Long pzId) {
        DynamicObject pz = loadPz(pzId);
        // An id with no stored voucher is ignored.
        if (pz == null) {
            return;
        }
        // With no links left, saveWithBillno sets sbb_billno to null.
        pz.getDynamicObjectCollection(SBB).clear();
        saveWithBillno(pz);
    }

    private static DynamicObject loadPz(Long pzId) {
        return BusinessDataServiceHelper.loadSingle(pzId, MetadataServiceHelper.getDataEntityType(TSATE_SBPZ_ADMIN));
    }

    /**
     * Reads the linked form's id from a row of the sbb collection.
     */
    private static long sbbId(DynamicObject item) {
        return item.getLong("fbasedataid.id");
    }

    /**
     * 按关联的申报表重写 sbb_billno 后保存凭证
     */
    private static void saveWithBillno(DynamicObject pz) {
        // Collection order sets the order of the bill numbers written below.
        List<Long> sbbIds = pz.getDynamicObjectCollection(SBB).stream().map(TsateSbpzBusiness::sbbId).collect(Collectors.toList());
        String billnos = null;
        if (!sbbIds.isEmpty()) {
            // The merge function keeps the first entry if an id is returned twice.
            Map<Long, String> billnoMap = QueryServiceHelper.query(TPO_DECLARE_BASE, "id,billno", new QFilter[]{new QFilter("id", "in", sbbIds)})
                    .stream().collect(Collectors.toMap(sbb -> sbb.getLong("id"), sbb -> String.valueOf(sbb.getString("billno")), (a, b) -> a));
            // Linked forms that no longer exist have no map entry and are dropped. For example,
            // links to form A (bill X) and a deleted form B give "X".
            billnos = sbbIds.stream().map(billnoMap::get).filter(EmptyCheckUtils::isNotEmpty).collect(Collectors.joining(","));
        }
        pz.set(SBB_BILLNO, billnos);
        SaveServiceHelper.save(new DynamicObject[]{pz});
    }
}
