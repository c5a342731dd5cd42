/*
 * Reads rows of bastax_taxorg, whose primary key equals the organization id, so organization ids
 * are used directly as row ids. getByIds is the shared list query that the other classes build on.
 * The permission and taxpayer-check methods add istaxpayer and status filters. The top-authority
 * lookups go through the private single-row query on the taxorgentry entries of one taxation
 * system, then climb to the topmost authority through CommonInfoUtil. All members are static and
 * no state is kept between calls.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.PermissionUtils;

/**
 * 税务组织（纳税人信息 bastax_taxorg）查询，税务组织的主键与组织相同
 */
public class BastaxTaxorgBusiness {

    private static final String BASTAX_TAXORG = "bastax_taxorg";
    /**
     * Columns used when getByIds gets blank fields, and by getHasPremOrgIds; callers passing null
     * fields can rely on id, unifiedsocialcode and taxpayer being present.
     */
    private static final String DEFAULT_FIELDS = "id,org,taxpayer,unifiedsocialcode,istaxpayer,status";
    private static final String APP_ID = "tsate";

    /**
     * 按组织 id 查询税务组织
     *
     * @param orgIds       组织 id
     * @param selectFields 查询字段，为空时取 id,org,taxpayer,unifiedsocialcode,istaxpayer,status
     * @param filter       附加过滤，可为空
     */
    public static DynamicObjectCollection getByIds(Collection<Long> orgIds, String selectFields, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(2);
        // The ids are copied into a new ArrayList for the in filter, so any Collection type the
        // caller holds is accepted.
        filters.add(new QFilter("id", "in", new ArrayList<>(orgIds)));
        if (filter != null) {
            filters.add(filter);
        }
        // A whitespace-only field list counts as absent: for example "  " falls back to
        // DEFAULT_FIELDS.
        String fields = selectFields == null || selectFields.trim().isEmpty() ? DEFAULT_FIELDS : selectFields;
        return QueryServiceHelper.query(BASTAX_TAXORG, fields, filters.toArray(new QFilter[0]));
    }

    /**
     * 用户在实体权限项上有权限的、已启用的纳税人组织
     *
     * @return 组织 id -> {id, nsrsbh（纳税人识别号）, nsrmc（纳税人名称）}
     */
    public static Map<Long, Map<String, Object>> getHasPremOrgIds(String entityId, Long userId, String permItemId) {
        HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgsByUserId(APP_ID, entityId, permItemId, userId);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("istaxpayer", "=", Boolean.TRUE));
        filters.add(new QFilter("status", "=", "1"));
        // When the user has permission on all organizations, no id filter is added, so every
        // enabled taxpayer row is returned.
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
        }
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query(BASTAX_TAXORG, DEFAULT_FIELDS, filters.toArray(new QFilter[0]));
        Map<Long, Map<String, Object>> orgs = new LinkedHashMap<>(taxOrgs.size());
        for (DynamicObject taxOrg : taxOrgs) {
            Map<String, Object> org = new LinkedHashMap<>(4);
            org.put("id", taxOrg.getLong("id"));
            org.put("nsrsbh", taxOrg.getString("unifiedsocialcode"));
            org.put("nsrmc", taxOrg.getString("taxpayer"));
            orgs.put(taxOrg.getLong("id"), org);
        }
        return orgs;
    }

    /**
     * 组织中是纳税人、且税务组织已启用的那些，保持传入顺序
     */
    public static List<Long> queryIsTaxpayerAndCheckedOrgIds(List<Long> orgIds) {
        // Null or empty input returns a fresh empty list without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection taxOrgs = getByIds(orgIds, "id",
                new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1")));
        Set<Long> taxpayerIds = taxOrgs.stream().map(taxOrg -> taxOrg.getLong("id")).collect(Collectors.toSet());
        // Order and duplicates come from the caller's list, not from the query rows. For example,
        // input [5, 3, 5, 9] with 3 and 5 qualifying gives [5, 3].
        return orgIds.stream().filter(taxpayerIds::contains).distinct().collect(Collectors.toList());
    }

    /**
     * 组织在中国大陆税制下的纳税人信息
     *
     * @return 含 entry_taxpayer（纳税人名称）、entry_unifiedsocialcode（纳税人识别号）、entry_taxorgan（主管税务机关 id），
     *         没有时返回 null
     */
    public static DynamicObject queryTaxcOrgInfoByOrgId(Long orgId) {
        return queryTaxcOrgInfoByOrgId(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
    }

    /**
     * 组织在中国大陆税制下主管税务机关的最上级税务机关
     *
     * @return 最上级税务机关 id，组织没有主管税务机关时返回 0
     */
    public static Long queryTopTaxauthorityByOrgId(Long orgId) {
        return queryTopTaxauthorityByOrgId(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
    }

    /**
     * 组织在指定税制下主管税务机关的最上级税务机关
     *
     * @return 最上级税务机关 id，组织没有主管税务机关时返回 0
     */
    public static Long queryTopTaxauthorityByOrgId(Long orgId, Long taxationSys) {
        // Returns 0 rather than null when the organization has no entry for this taxation system,
        // and likewise when no parent authority is found.
        DynamicObject taxOrgInfo = queryTaxcOrgInfoByOrgId(orgId, taxationSys);
        if (taxOrgInfo == null) {
            return 0L;
        }
        Long topTaxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOrgInfo.getLong("entry_taxorgan"));
        return topTaxOfficeId == null ? 0L : topTaxOfficeId;
    }

    /**
     * A row matches only if one of its taxorgentry rows has the given taxationsys. queryOne gives
     * one flat row with the entry fields aliased as entry_*, or null when nothing matches or orgId
     * is null.
     */
    private static DynamicObject queryTaxcOrgInfoByOrgId(Long orgId, Long taxationSys) {
        if (orgId == null) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", orgId)
                .and(new QFilter("taxorgentry.taxationsys", "=", taxationSys));
        return QueryServiceHelper.queryOne(BASTAX_TAXORG,
                "id,org,taxpayer,unifiedsocialcode,taxorgentry.entry_taxpayer as entry_taxpayer,"
                        + "taxorgentry.entry_unifiedsocialcode as entry_unifiedsocialcode,"
                        + "taxorgentry.entry_taxorgan as entry_taxorgan",
                new QFilter[]{filter});
    }
}
