/*
 * Works out which declaration channels and template types apply to organizations and tax
 * authorities. Every organization lookup first resolves the organization to its topmost tax
 * authority through BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId. It then reads that
 * authority's channel configurations from the TsateCommonConfig singleton. Each configuration
 * carries a declarechannel reference and a taxtypecopy multi-select of template types. getAreaInfo
 * works the other way, from a declaration to its channel and the tsate_declare_base row for that
 * authority and channel.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * 申报通道：组织、税务机关可用的通道与申报表类型，申报配置的地区
 */
public class TsateChannelBusiness {

    private static final String TSATE_DECLARE_BASE = "tsate_declare_base";
    private static final String DECLARE_MAIN = "tcvat_nsrxx";

    /**
     * 组织的纳税人信息、最上级主管税务机关与可用通道
     *
     * @param orgIds      组织 id
     * @param isTaxpayer  是否只取纳税人组织
     * @param isEnable    是否只取已启用的税务组织
     * @param withChannel 是否带出通道信息
     * @return 组织 id -> {id, nsrsbh, nsrmc, taxofficeid（最上级主管税务机关 id）, channelinfos}；
     *         channelinfos 每项为一个通道配置的一种申报表类型：{channelid, channelnumber, channelname, declaretype（申报表类型编码）}；
     *         没有税务组织信息（或被过滤掉）的组织不在结果中
     */
    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(Collection<Long> orgIds, boolean isTaxpayer,
            boolean isEnable, boolean withChannel) {
        Map<Long, Map<String, Object>> orgInfos = new LinkedHashMap<>(16);
        // Null or empty ids return the empty map at once, with no query.
        if (orgIds == null || orgIds.isEmpty()) {
            return orgInfos;
        }
        // filter stays null when neither flag is set, and getByIds then applies only the id
        // filter; with both flags set, the two conditions are joined by and.
        QFilter filter = null;
        if (isTaxpayer) {
            filter = new QFilter("istaxpayer", "=", Boolean.TRUE);
        }
        if (isEnable) {
            QFilter enableFilter = new QFilter("status", "=", "1");
            filter = filter == null ? enableFilter : filter.and(enableFilter);
        }
        Map<Long, DynamicObject> taxOrgs = new LinkedHashMap<>(16);
        // Null fields make getByIds return its default columns, which include the
        // unifiedsocialcode and taxpayer read below.
        for (DynamicObject taxOrg : BastaxTaxorgBusiness.getByIds(orgIds, null, filter)) {
            taxOrgs.put(taxOrg.getLong("id"), taxOrg);
        }
        TsateCommonConfig config = TsateCommonConfig.getInstance();
        // Iterating the caller's ids rather than the query rows keeps the caller's order. Ids with
        // no row are skipped, and containsKey keeps only the first of repeated ids.
        for (Long orgId : orgIds) {
            DynamicObject taxOrg = taxOrgs.get(orgId);
            if (taxOrg == null || orgInfos.containsKey(orgId)) {
                continue;
            }
            // One lookup per organization. A 0 result is stored as a null taxofficeid, while 0
            // itself is still passed to getChannelConfigs below.
            Long topTaxOfficeId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId);
            Map<String, Object> orgInfo = new LinkedHashMap<>(8);
            orgInfo.put("id", orgId);
            orgInfo.put("nsrsbh", taxOrg.getString("unifiedsocialcode"));
            orgInfo.put("nsrmc", taxOrg.getString("taxpayer"));
            orgInfo.put("taxofficeid", topTaxOfficeId == 0L ? null : topTaxOfficeId);
            if (withChannel) {
                List<Map<String, Object>> channelInfos = new ArrayList<>(8);
                for (DynamicObject channelConfig : config.getChannelConfigs(topTaxOfficeId)) {
                    DynamicObject channel = channelConfig.getDynamicObject("declarechannel");
                    // Each selected template type yields its own channelInfo, so one channel
                    // configured for three template types adds three entries with the same channel
                    // fields. Entries whose fbasedataid is null are skipped.
                    for (DynamicObject taxType : channelConfig.getDynamicObjectCollection("taxtypecopy")) {
                        DynamicObject templateType = taxType.getDynamicObject("fbasedataid");
                        if (templateType == null) {
                            continue;
                        }
                        Map<String, Object> channelInfo = new LinkedHashMap<>(4);
                        channelInfo.put("channelid", channel.getLong("id"));
                        channelInfo.put("channelnumber", channel.getString("number"));
                        channelInfo.put("channelname", channel.getString("name"));
                        channelInfo.put("declaretype", templateType.getString("number"));
                        channelInfos.add(channelInfo);
                    }
                }
                orgInfo.put("channelinfos", channelInfos);
            }
            orgInfos.put(orgId, orgInfo);
        }
        return orgInfos;
    }

    /**
     * 在给定通道中，为税务机关（按其最上级税务机关）配置了已启用申报通道的那些
     */
    public static Set<SupplierEnum> getChannelInfoByOrganId(Long taxOrganId, List<SupplierEnum> suppliers) {
        // EnumSet keeps the result in enum declaration order, with no duplicates when several
        // configurations point to one supplier.
        Set<SupplierEnum> result = EnumSet.noneOf(SupplierEnum.class);
        // Here the caller passes a tax authority id rather than an organization, and it is climbed
        // to its topmost parent before the configurations are read.
        Long topTaxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOrganId);
        for (DynamicObject channelConfig : TsateCommonConfig.getInstance().getChannelConfigs(topTaxOfficeId)) {
            DynamicObject channel = channelConfig.getDynamicObject("declarechannel");
            // A configuration with no channel, or whose channel number maps to no SupplierEnum, is
            // ignored. Only suppliers also in the caller's list are kept.
            SupplierEnum supplier = channel == null ? null : SupplierEnum.valueOfCode(channel.getString("number"));
            if (supplier != null && suppliers.contains(supplier)) {
                result.add(supplier);
            }
        }
        return result;
    }

    /**
     * 申报表的申报地区：其组织最上级主管税务机关、其申报通道的申报配置（tsate_declare_base）
     *
     * @param sbbid 申报表 id
     * @return 含 xzqh（行政区划代码）、isspecial，没有时返回 null
     */
    public static DynamicObject getAreaInfo(Long sbbid) {
        if (sbbid == null) {
            return null;
        }
        // Both the declaration's channel configuration and the tcvat_nsrxx row must exist; if
        // either is missing, null is returned before any further query.
        DynamicObject channelConfig = CommonInfoUtil.getChannel(sbbid);
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(sbbid, DECLARE_MAIN);
        if (channelConfig == null || declare == null) {
            return null;
        }
        // A 0 top authority still goes into the filter, so the query then matches only a
        // tsate_declare_base row whose taxorgan is 0.
        Long topTaxOfficeId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(declare.getLong("org"));
        QFilter filter = new QFilter("taxorgan", "=", topTaxOfficeId)
                .and(new QFilter("declarechannel", "=", channelConfig.getLong("declarechannel")));
        return QueryServiceHelper.queryOne(TSATE_DECLARE_BASE, "id,xzqh,isspecial", new QFilter[]{filter});
    }

    /**
     * 各组织共有的可用通道
     *
     * @return 通道 tsate_channel 的 id，按第一个组织的通道顺序；没有组织或没有共有通道时为空
     */
    public static List<Long> getCommonChannelByOrgs(List<Long> orgIds) {
        // common stays null until the first organization is seen. An empty org list and an empty
        // intersection both end as an empty list.
        Set<Long> common = null;
        for (Long orgId : orgIds) {
            Set<Long> channelIds = new LinkedHashSet<>(8);
            Long topTaxOfficeId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId);
            for (DynamicObject channelConfig : TsateCommonConfig.getInstance().getChannelConfigs(topTaxOfficeId)) {
                channelIds.add(channelConfig.getLong("declarechannel"));
            }
            if (common == null) {
                // The first organization's set becomes the working set and fixes the order;
                // retainAll then narrows it. For example, channels [1, 2, 3] then [3, 1] leave [1,
                // 3].
                common = channelIds;
            } else {
                common.retainAll(channelIds);
            }
        }
        return common == null ? new ArrayList<>(0) : new ArrayList<>(common);
    }

    /**
     * 各组织可用通道所申报的全部申报表类型
     *
     * @return 申报表类型 bdtaxr_templatetype 的 id（文本）
     */
    public static Set<String> getOrgDeclareTypeId(List<Long> orgIds) {
        // This is a union over all organizations in first-seen order. Ids are read as text from
        // the template type reference.
        Set<String> typeIds = new LinkedHashSet<>(16);
        for (Long orgId : orgIds) {
            Long topTaxOfficeId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId);
            for (DynamicObject channelConfig : TsateCommonConfig.getInstance().getChannelConfigs(topTaxOfficeId)) {
                for (DynamicObject taxType : channelConfig.getDynamicObjectCollection("taxtypecopy")) {
                    DynamicObject templateType = taxType.getDynamicObject("fbasedataid");
                    if (templateType != null) {
                        typeIds.add(templateType.getString("id"));
                    }
                }
            }
        }
        return typeIds;
    }

    /**
     * 申报配置（tsate_declare_base）中出现的全部申报表类型
     *
     * @return 申报表类型 bdtaxr_templatetype 的 id（文本）
     */
    public static Set<String> getAllDeclareTYpeIdFromBaseConfig() {
        Set<String> typeIds = new LinkedHashSet<>(16);
        // The empty filter array loads every tsate_declare_base row, with only id and the sblx
        // multi-select.
        for (DynamicObject declareBase : BusinessDataServiceHelper.load(TSATE_DECLARE_BASE, "id,sblx", new QFilter[0])) {
            for (DynamicObject sblx : declareBase.getDynamicObjectCollection("sblx")) {
                DynamicObject templateType = sblx.getDynamicObject("fbasedataid");
                if (templateType != null) {
                    typeIds.add(templateType.getString("id"));
                }
            }
        }
        return typeIds;
    }

    /**
     * 组织中可用该通道的那些，各自带上该通道信息 valueChannel：{channelid, channelnumber, channelname}
     *
     * @param orgs 组织 id -> 组织信息（至少含 id）
     */
    public static Map<Long, Map<String, Object>> getValueOrgs(Map<Long, Map<String, Object>> orgs, SupplierEnum supplier) {
        Map<Long, Map<String, Object>> valueOrgs = new LinkedHashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : orgs.entrySet()) {
            Long topTaxOfficeId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(entry.getKey());
            // The break means only the first configuration whose channel number equals the
            // supplier code is used. Organizations with no such configuration are left out of the
            // result.
            for (DynamicObject channelConfig : TsateCommonConfig.getInstance().getChannelConfigs(topTaxOfficeId)) {
                DynamicObject channel = channelConfig.getDynamicObject("declarechannel");
                if (channel == null || !supplier.getCode().equals(channel.getString("number"))) {
                    continue;
                }
                Map<String, Object> valueChannel = new LinkedHashMap<>(4);
                valueChannel.put("channelid", channel.getLong("id"));
                valueChannel.put("channelnumber", channel.getString("number"));
                valueChannel.put("channelname", channel.getString("name"));
                // The organization map is copied before valueChannel is added, so the caller's
                // inner maps are not changed.
                Map<String, Object> org = new LinkedHashMap<>(entry.getValue());
                org.put("valueChannel", valueChannel);
                valueOrgs.put(entry.getKey(), org);
                break;
            }
        }
        return valueOrgs;
    }
}
