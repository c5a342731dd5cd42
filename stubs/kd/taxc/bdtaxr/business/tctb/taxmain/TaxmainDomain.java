// Replacement for the sibling tax application's tax main domain: loads the tax main cards
// (tctb_tax_main) of orgs from the store once, then filters them and reads a taxation system's
// taxpayer number, name and competent tax office from their taxorgentry rows.
package kd.taxc.bdtaxr.business.tctb.taxmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxmainDomain {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    private String queryFileds = "id,number,orgid,taxoffice,istaxpayer,status,taxorgentry.taxationsys,taxorgentry.entry_taxorgan";

    private List<DynamicObject> loadedData = new ArrayList<>();

    public String getQueryFileds() {
        return queryFileds;
    }

    public void setQueryFileds(String queryFileds) {
        this.queryFileds = queryFileds;
    }

    /**
     * 加载组织的税务主体，替换之前加载的数据
     */
    public void loadByOrgIds(List<Long> orgIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(TCTB_TAX_MAIN, queryFileds,
                new QFilter[]{new QFilter("orgid", "in", orgIds)});
        loadedData = new ArrayList<>(Arrays.asList(rows));
    }

    /**
     * 已加载的税务主体中符合条件的那些
     *
     * @param isTaxpayer  是否只取纳税人
     * @param isEnable    是否只取已启用的
     * @param taxationSys 税制，为空时不按税制过滤
     * @return 组织 id -> 税务主体
     */
    public Map<Long, DynamicObject> filterLoadedData(boolean isTaxpayer, boolean isEnable, Long taxationSys) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(loadedData.size());
        for (DynamicObject taxMain : loadedData) {
            if (isTaxpayer && !taxMain.getBoolean("istaxpayer")) {
                continue;
            }
            if (isEnable && !"1".equals(taxMain.getString("status"))) {
                continue;
            }
            if (taxationSys != null && getTaxOrgEntry(taxMain, taxationSys) == null) {
                continue;
            }
            result.put(taxMain.getLong("orgid.id"), taxMain);
        }
        return result;
    }

    /**
     * 组织在该税制下的纳税人识别号，没有时为 null
     */
    public String getNsrsbh(Long orgId, long taxationSys) {
        DynamicObject entry = getTaxOrgEntry(orgId, taxationSys);
        return entry == null ? null : entry.getString("entry_unifiedsocialcode");
    }

    /**
     * 组织在该税制下的纳税人名称，没有时为 null
     */
    public String getNsrsmc(Long orgId, long taxationSys) {
        DynamicObject entry = getTaxOrgEntry(orgId, taxationSys);
        return entry == null ? null : entry.getString("entry_taxpayer");
    }

    /**
     * 组织在该税制下的主管税务机关 id，没有时为 null
     */
    public Long getTaxOffice(Long orgId, long taxationSys) {
        DynamicObject entry = getTaxOrgEntry(orgId, taxationSys);
        long taxOfficeId = entry == null ? 0L : entry.getLong("entry_taxorgan");
        return taxOfficeId == 0L ? null : taxOfficeId;
    }

    private DynamicObject getTaxOrgEntry(Long orgId, long taxationSys) {
        for (DynamicObject taxMain : loadedData) {
            if (orgId != null && orgId == taxMain.getLong("orgid.id")) {
                return getTaxOrgEntry(taxMain, taxationSys);
            }
        }
        return null;
    }

    private static DynamicObject getTaxOrgEntry(DynamicObject taxMain, long taxationSys) {
        for (DynamicObject entry : taxMain.getDynamicObjectCollection("taxorgentry")) {
            if (entry.getLong("taxationsys") == taxationSys) {
                return entry;
            }
        }
        return null;
    }
}
