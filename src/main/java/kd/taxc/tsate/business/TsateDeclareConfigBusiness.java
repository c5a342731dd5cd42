/*
 * Loads tax-bureau login configurations and works out the top tax authority each one declares
 * under. The one-argument getDeclareTopTaxOfficeId fetches the region-to-authority map from
 * TsateCommonConfig and delegates to the two-argument form. That form lets the map be fetched once
 * and passed in for many configurations.
 */
package kd.taxc.tsate.business;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * 税局登录配置（tsate_declare_config）
 */
public class TsateDeclareConfigBusiness {

    private static final String TSATE_DECLARE_CONFIG = "tsate_declare_config";

    /**
     * 按 id 加载登录配置
     *
     * @return 配置 id -> 配置
     */
    public static Map<Long, DynamicObject> getDeclareIdMap(List<Long> ids) {
        // The map is keyed by config id. Ids with no row are absent, and the loaded objects carry
        // only the listed fields.
        Map<Long, DynamicObject> configs = new LinkedHashMap<>(ids.size());
        DynamicObject[] rows = BusinessDataServiceHelper.load(TSATE_DECLARE_CONFIG, "id,billno,org,taxorgan,specificsubjectlogin,checkresult,accountchecktime",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            configs.put(row.getLong("id"), row);
        }
        return configs;
    }

    /**
     * 登录配置申报所在的最上级税务机关，见 {@link #getDeclareTopTaxOfficeId(DynamicObject, Map)}
     */
    public static Long getDeclareTopTaxOfficeId(DynamicObject declareConfig) {
        return getDeclareTopTaxOfficeId(declareConfig, TsateCommonConfig.getInstance().getXzqfWithTopTaxOffice());
    }

    /**
     * 登录配置申报所在的最上级税务机关：特定主体登录且指定了税局所在地时，取该地区的最上级税务机关；
     * 否则取配置上税务机关的最上级税务机关
     *
     * @param declareConfig 登录配置（含 taxorgan、specificsubjectlogin、taxofficelocation）
     * @param xzqhMaps      地区编码 -> 最上级税务机关 id
     * @return 最上级税务机关 id，确定不了时返回 null
     */
    public static Long getDeclareTopTaxOfficeId(DynamicObject declareConfig, Map<String, Long> xzqhMaps) {
        if (declareConfig == null) {
            return null;
        }
        // The region override applies only to specific-subject login with a location whose number
        // is a key in xzqhMaps. For example, a location number absent from the map falls through
        // to the taxorgan lookup.
        if (declareConfig.getBoolean("specificsubjectlogin")) {
            DynamicObject location = declareConfig.getDynamicObject("taxofficelocation");
            Long areaTaxOfficeId = location == null || xzqhMaps == null ? null : xzqhMaps.get(location.getString("number"));
            if (areaTaxOfficeId != null) {
                return areaTaxOfficeId;
            }
        }
        // Fallback: the configuration's own taxorgan, climbed to its topmost parent by
        // CommonInfoUtil.
        return CommonInfoUtil.getParentTaxauthorityById(declareConfig.getLong("taxorgan.id"));
    }

    /**
     * 组织的企业税登录配置（不含个人税登录配置），没有时返回 null
     *
     * @return 含 id、billno、org
     */
    public static DynamicObject getOneConfigIdByOrgId(long orgId) {
        // The GRS login category is excluded; queryOne yields a single row even if the
        // organization has several other configurations.
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("group", "!=", LoginCategoryFormEnum.GRS.getLoginCategoryId()));
        return QueryServiceHelper.queryOne(TSATE_DECLARE_CONFIG, "id,billno,org", new QFilter[]{filter});
    }
}
