/*
 * Finds the declaration channel configuration that applies to a declaration. getChannel loads the
 * declaration and finds its organisation's mainland tax office through getTaxOfficeIdByOrgId. It
 * then climbs to the top tax office with getParentTaxauthorityById and looks up an enabled
 * configuration that covers that office and the declaration type. A missing link at any step ends
 * in null.
 */
package kd.taxc.tsate.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;

/**
 * 公共信息查询：税务机关的最上级税务机关、申报表适用的申报通道
 */
public class CommonInfoUtil {

    private static final String BASTAX_TAXORGAN = "bastax_taxorgan";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
    private static final String DECLARE_MAIN = "tcvat_nsrxx";

    /**
     * 税务机关的最上级税务机关：沿上级一直向上找，没有上级时即为自身
     *
     * @param taxOfficeId 税务机关 id
     * @return 最上级税务机关 id；税务机关为空或不存在时返回 null
     */
    public static Long getParentTaxauthorityById(Long taxOfficeId) {
        // An id of 0 is treated like null, as an unset id.
        if (taxOfficeId == null || taxOfficeId == 0L) {
            return null;
        }
        DynamicObject taxOffice = BusinessDataServiceHelper.loadSingle(taxOfficeId, BASTAX_TAXORGAN);
        if (taxOffice == null) {
            return null;
        }
        // The visited set stops a cycle of parents from looping forever. If A's parent is B and
        // B's parent is A, starting at A the loop moves to B, comes back to A, fails to add A
        // again, and returns A.
        Set<Long> visited = new HashSet<>(8);
        long currentId = taxOfficeId;
        // 上级为空或为 0 即到顶；遇到环时停在当前税务机关
        while (visited.add(currentId)) {
            long parentId = taxOffice.getLong("parent");
            if (parentId == 0L) {
                break;
            }
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, BASTAX_TAXORGAN);
            // A parent id that no longer loads is treated as the top, so the last office that did
            // load is returned.
            if (parent == null) {
                break;
            }
            taxOffice = parent;
            currentId = parentId;
        }
        return currentId;
    }

    /**
     * 申报表对应的申报通道配置：申报表所属组织的最上级主管税务机关、申报表类型都在其适用范围内的已启用通道配置
     *
     * @param declareId 申报表 id
     * @return 申报通道配置 tsate_declare_channel（含 declarechannel 通道），没有时返回 null
     */
    public static DynamicObject getChannel(long declareId) {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(declareId, DECLARE_MAIN);
        if (declare == null) {
            return null;
        }
        String declareType = declare.getString("type");
        // The organisation may have no mainland tax office; getParentTaxauthorityById then gets
        // null, returns null, and the method stops.
        Long topTaxOfficeId = getParentTaxauthorityById(getTaxOfficeIdByOrgId(declare.getLong("org")));
        if (topTaxOfficeId == null || EmptyCheckUtils.isEmpty(declareType)) {
            return null;
        }
        // All four conditions must hold: the top office is in the configuration's tax office list,
        // the type number matches, and both the configuration and its channel are enabled.
        QFilter filter = new QFilter("taxorgancopy.fbasedataid", "=", topTaxOfficeId)
                .and(new QFilter("taxtypecopy.fbasedataid.number", "=", declareType))
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("declarechannel.enable", "=", "1"));
        // Only the listed fields are loaded, so a caller reading any other field of the result
        // cannot rely on it.
        return BusinessDataServiceHelper.loadSingle(TSATE_DECLARE_CHANNEL, "id,billno,declarechannel,taxorgancopy,taxtypecopy",
                new QFilter[]{filter});
    }

    /**
     * 组织在中国大陆税制下的主管税务机关
     */
    private static Long getTaxOfficeIdByOrgId(long orgId) {
        // The filter is on the entry's taxation system, so only the organisation's mainland tax
        // registration row is considered.
        QFilter filter = new QFilter("id", "=", orgId)
                .and(new QFilter("taxorgentry.taxationsys", "=", TaxationSysEnum.CHAIN_MAINLAND.getId()));
        DynamicObject taxOrg = QueryServiceHelper.queryOne(BASTAX_TAXORG, "id,taxorgentry.entry_taxorgan as entry_taxorgan",
                new QFilter[]{filter});
        // No row, for example when the organisation has no mainland registration, gives null.
        return taxOrg == null ? null : taxOrg.getLong("entry_taxorgan");
    }
}
