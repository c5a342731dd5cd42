/*
 * Looks up taxpayer data for tax organizations. getNsrInfo maps declare configs to their
 * organization's taxpayer name and unifiedsocialcode with one batched query. getQyId finds the
 * enterprise id that a channel registered for a taxpayer number in tsate_declare_register.
 */
package kd.taxc.tsate.business.company;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 企业信息：登录配置的纳税人信息、通道为企业创建的企业 ID
 */
public class TsateCompanyInfoBusiness {

    private static final String TSATE_DECLARE_REGISTER = "tsate_declare_register";

    /**
     * 登录配置所属组织的纳税人信息
     *
     * @param declareConfigs 登录配置（含 org）
     * @return 配置 id -> {纳税人名称, 纳税人识别号}；组织没有税务组织信息的配置不在结果中
     */
    public static Map<Long, String[]> getNsrInfo(List<DynamicObject> declareConfigs) {
        // Insertion order follows declareConfigs, so the result iterates in the caller's order.
        Map<Long, String[]> nsrInfo = new LinkedHashMap<>(declareConfigs.size());
        List<Long> orgIds = new ArrayList<>(declareConfigs.size());
        for (DynamicObject declareConfig : declareConfigs) {
            orgIds.add(declareConfig.getLong("org.id"));
        }
        // Empty input returns the empty map without querying.
        if (orgIds.isEmpty()) {
            return nsrInfo;
        }
        // The batched result is indexed by id so each config is matched without a further query;
        // configs sharing an org use the same tax org row.
        Map<Long, DynamicObject> taxOrgs = new HashMap<>(orgIds.size());
        for (DynamicObject taxOrg : BastaxTaxorgBusiness.getByIds(orgIds, "id,taxpayer,unifiedsocialcode", null)) {
            taxOrgs.put(taxOrg.getLong("id"), taxOrg);
        }
        for (DynamicObject declareConfig : declareConfigs) {
            DynamicObject taxOrg = taxOrgs.get(declareConfig.getLong("org.id"));
            if (taxOrg != null) {
                nsrInfo.put(declareConfig.getLong("id"), new String[]{taxOrg.getString("taxpayer"), taxOrg.getString("unifiedsocialcode")});
            }
        }
        return nsrInfo;
    }

    /**
     * 通道为纳税人创建的企业 ID：申报注册信息（tsate_declare_register）中该纳税人识别号、该通道的企业 ID
     *
     * @return 企业 ID，没有时返回 null
     */
    public static String getQyId(String nsrsbh, SupplierEnum supplier) {
        // Either argument null returns null before any query is built.
        if (nsrsbh == null || supplier == null) {
            return null;
        }
        // The channel column is matched on the supplier's code, not its id.
        QFilter filter = new QFilter("nsrsbh", "=", nsrsbh).and(new QFilter("channel", "=", supplier.getCode()));
        DynamicObject register = QueryServiceHelper.queryOne(TSATE_DECLARE_REGISTER, "id,nsrsbh,qyid", new QFilter[]{filter});
        return register == null ? null : register.getString("qyid");
    }
}
