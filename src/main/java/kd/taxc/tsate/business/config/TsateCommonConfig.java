/*
 * Answers channel questions for an organization. It resolves the organization's top tax authority
 * through BastaxTaxorgBusiness and loads that authority's enabled tsate_declare_channel configs
 * with getChannelConfigs. Each config names one supplier through declarechannel's number
 * (getSupplierOfConfig) and the declare types it serves through taxtypecopy (servesDeclareType).
 * getAllSupplier, getSupplier and checkSupplierExist combine these two tests in different ways.
 * The single eagerly created instance holds no state, so every call reads current data.
 */
package kd.taxc.tsate.business.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * 税企直连公共配置：组织的最上级税务机关、为其申报的通道（申报通道配置 tsate_declare_channel）、地区与税务机关的对应、应用参数。
 * 每次调用都从数据中读取，不做缓存
 */
public class TsateCommonConfig {

    private static final TsateCommonConfig INSTANCE = new TsateCommonConfig();

    private static final String APP_ID = "tsate";
    private static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";

    private TsateCommonConfig() {
    }

    public static TsateCommonConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 组织（中国大陆税制）可用的全部通道
     */
    public Set<SupplierEnum> getAllSupplier(Long orgId) {
        return getAllSupplier(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
    }

    /**
     * 组织在指定税制下可用的全部通道：最上级主管税务机关的已启用申报通道配置所属的通道
     */
    public Set<SupplierEnum> getAllSupplier(Long orgId, Long taxationSys) {
        // EnumSet drops duplicates when several configs name the same supplier, and it iterates in
        // enum declaration order.
        Set<SupplierEnum> suppliers = EnumSet.noneOf(SupplierEnum.class);
        // A null or 0 top authority gives an empty config list, so the result is an empty set.
        for (DynamicObject channelConfig : getChannelConfigs(BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId, taxationSys))) {
            SupplierEnum supplier = getSupplierOfConfig(channelConfig);
            if (supplier != null) {
                suppliers.add(supplier);
            }
        }
        return suppliers;
    }

    /**
     * 为组织（中国大陆税制）申报该申报表类型的通道，没有时返回 null
     */
    public SupplierEnum getSupplier(Long orgId, DeclareTypeEnum declareType) {
        if (declareType == null) {
            return null;
        }
        // Uses the one-argument authority lookup. Configs come sorted by billno, so when several
        // channels serve the type, the config with the lowest billno decides the result.
        for (DynamicObject channelConfig : getChannelConfigs(BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId))) {
            SupplierEnum supplier = getSupplierOfConfig(channelConfig);
            if (supplier != null && servesDeclareType(channelConfig, declareType)) {
                return supplier;
            }
        }
        return null;
    }

    /**
     * 组织在指定税制下是否由该通道申报该申报表类型
     *
     * @param declareType 申报表类型：{@link DeclareTypeEnum}，或常量名与之相同的其他申报表类型枚举（如基础税务应用的 ZZSYBNSR、FR0002）
     */
    public boolean checkSupplierExist(Long orgId, Long taxationSys, SupplierEnum supplier, Object declareType) {
        // Foreign enums are matched by constant name only, so a value such as ZZSYBNSR counts only
        // if DeclareTypeEnum has a constant with exactly that name.
        DeclareTypeEnum type = toDeclareType(declareType);
        if (supplier == null || type == null) {
            return false;
        }
        for (DynamicObject channelConfig : getChannelConfigs(BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId, taxationSys))) {
            // Enum constants are singletons, so == compares suppliers correctly; a config whose
            // channel maps to no supplier never matches.
            if (supplier == getSupplierOfConfig(channelConfig) && servesDeclareType(channelConfig, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 税务机关的最上级税务机关，税务机关为空或不存在时返回 null
     */
    public Long getTopTaxofficeId(Long taxofficeId) {
        return CommonInfoUtil.getParentTaxauthorityById(taxofficeId);
    }

    /**
     * 各组织（中国大陆税制）主管税务机关的最上级税务机关
     *
     * @return 组织 id -> 最上级税务机关 id，组织没有主管税务机关时值为 null
     */
    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        Map<Long, Long> topTaxofficeIds = new LinkedHashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Long topTaxofficeId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(orgId);
            // A 0 result is turned into null, so callers see a single "no authority" value; every
            // requested org becomes a key, and repeated ids collapse into one.
            topTaxofficeIds.put(orgId, topTaxofficeId == null || topTaxofficeId == 0L ? null : topTaxofficeId);
        }
        return topTaxofficeIds;
    }

    /**
     * 地区编码（行政区划代码，即数据区域配置 tsate_areainfo_setting 的编号）-> 该地区最上级税务机关 id
     */
    public Map<String, Long> getXzqfWithTopTaxOffice() {
        Map<String, Long> xzqhMaps = new LinkedHashMap<>(8);
        for (TaxOfficeAreaMapEnum item : TaxOfficeAreaMapEnum.values()) {
            // Keys follow the enum's declaration order; the enum stores the authority key as text,
            // and it is converted to Long here.
            xzqhMaps.put(item.getAreaCode(), Long.valueOf(item.getTaxofficeId()));
        }
        return xzqhMaps;
    }

    /**
     * 本应用（tsate）在根组织上的参数值，未设置时为 null
     */
    public String getPramSettingValue(String key) {
        // Read on the root organization, so the value applies to the whole application; non-string
        // values become text through String.valueOf.
        Object value = SystemParamUtil.getAppParameter(APP_ID, key, OrgUnitServiceHelper.getRootOrgId());
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 为最上级税务机关申报的已启用申报通道配置（通道本身也已启用），按编号排序
     */
    public List<DynamicObject> getChannelConfigs(Long topTaxofficeId) {
        // 0 is treated like null, so no query is issued with an empty authority.
        if (topTaxofficeId == null || topTaxofficeId == 0L) {
            return new ArrayList<>(0);
        }
        // Both the config row and the channel it references must be enabled.
        QFilter filter = new QFilter("taxorgancopy.fbasedataid", "=", topTaxofficeId)
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("declarechannel.enable", "=", "1"));
        // Loaded rather than queried, so declarechannel and taxtypecopy come back as nested
        // objects for getSupplierOfConfig and servesDeclareType; the billno sort keeps first-match
        // choices stable.
        DynamicObject[] channelConfigs = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL,
                "id,billno,enable,declarechannel,taxorgancopy,taxtypecopy", new QFilter[]{filter}, "billno");
        // Wrapped in a new ArrayList so callers may add or remove elements.
        return new ArrayList<>(Arrays.asList(channelConfigs));
    }

    private static SupplierEnum getSupplierOfConfig(DynamicObject channelConfig) {
        DynamicObject channel = channelConfig.getDynamicObject("declarechannel");
        // Null when the config has no channel; callers skip any config for which this returns
        // null.
        return channel == null ? null : SupplierEnum.valueOfCode(channel.getString("number"));
    }

    /**
     * True as soon as any taxtypecopy entry's template type number equals the declare type's code;
     * an empty collection serves no type.
     */
    private static boolean servesDeclareType(DynamicObject channelConfig, DeclareTypeEnum declareType) {
        for (DynamicObject taxType : channelConfig.getDynamicObjectCollection("taxtypecopy")) {
            DynamicObject templateType = taxType.getDynamicObject("fbasedataid");
            if (templateType != null && declareType.getCode().equals(templateType.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    private static DeclareTypeEnum toDeclareType(Object declareType) {
        if (declareType instanceof DeclareTypeEnum) {
            return (DeclareTypeEnum) declareType;
        }
        // Any non-enum value, including null or a String, gives null, which makes
        // checkSupplierExist return false.
        if (!(declareType instanceof Enum)) {
            return null;
        }
        // Linear search by constant name; the foreign enum's own code is not consulted.
        for (DeclareTypeEnum type : DeclareTypeEnum.values()) {
            if (type.name().equals(((Enum<?>) declareType).name())) {
                return type;
            }
        }
        return null;
    }
}
