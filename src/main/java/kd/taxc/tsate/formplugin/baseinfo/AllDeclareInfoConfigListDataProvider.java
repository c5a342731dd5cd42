/*
 * Adds computed values to a paged list of declaration configurations: taxpayer name and number, a
 * space-joined list of declare types, the tax office's area, the reconciliation result and time,
 * and the sync status. getData runs the base list query with a reduced field set, then groups the
 * page's rows by login category. It reloads the enterprise and personal configuration records for
 * those ids and derives per-config data through getNsrInfo, getSbblx and getAreaIdMap before
 * writing it row by row. The division-to-tax-office map, the whole declare-base table and the
 * declare-type cache live on the instance, so later pages reuse them.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;

import org.apache.commons.lang3.StringUtils;

public class AllDeclareInfoConfigListDataProvider extends ListDataProvider {
    /**
     * Once true, init skips reloading, so the division map and declare-base list reflect the data
     * as of the first getData call on this instance.
     */
    private boolean init = false;
    private Map<String, Long> xzqhMaps = null;
    /**
     * Every tsate_declare_base record with its sblx entries, scanned in memory by
     * getSbblxFromDeclareBase instead of being queried per tax office.
     */
    private List<DynamicObject> allTsateDeclareBaseDyns;
    /**
     * Keyed by tax office id followed by the personal-login flag, for example "123true", so one
     * office caches separate results for enterprise and personal logins.
     */
    private Map<String, String> cacheOfTaxofficeWithSbblx = new HashMap<>(8);

    private void init() {
        if (!init) {
            this.xzqhMaps = TsateCommonConfig.getInstance().getXzqfWithTopTaxOffice();
            DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx,logintype,taxorgan.id", new QFilter[0]);
            this.allTsateDeclareBaseDyns = Arrays.asList(dyns);
        }
        this.init = true;
    }


    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        init();
        List<ListField> listFields = getListFields();
        // Fields whose key contains an underscore are left out of the base query; the full list is
        // restored at the end through setVisibleSelectFieldList.
        List<ListField> newListFields = listFields.stream().filter(e -> !e.getKey().contains("_")).collect(Collectors.toList());
        setListFields(newListFields);
        DynamicObjectCollection rows = super.getData(start, limit);
        // On an empty page the method returns here, before that restore step runs.
        if (rows.isEmpty()) return rows;
        // 使用Stream API将数据转换为Map
        Map<Long, List<Long>> idsByGroup = rows.stream()
                .collect(Collectors.groupingBy(
                        item -> item.getLong("group.id"),
                        Collectors.mapping(item -> item.getLong("id"), Collectors.toList())
                ));
        List<Long> orgList = rows.stream().map(a -> a.getLong("org.id")).collect(Collectors.toList());

        // Maps each org id on the page to its top tax office; getSbblx uses it for personal-login
        // configs, and getAreaIdMap uses its values.
        Map<Long, Long> topTaxofficeIds = TsateCommonConfig.getInstance().getTopTaxofficeId(orgList);
        List<DynamicObject> qyReloadedDyns = loadTsateDeclareConfig(idsByGroup, LoginCategoryFormEnum.QYS);
        List<DynamicObject> grReloadedDyns = loadTsateDeclareConfig(idsByGroup, LoginCategoryFormEnum.GRS);
        //加载企业申报配置以获取对账状态
        Map<Long, DynamicObject> qysMap = qyReloadedDyns.stream().collect(Collectors.toMap(a -> a.getLong("id"), b -> b));
        // qysMap is built first, so it holds only enterprise configs, while the combined list
        // feeds the taxpayer and declare-type lookups.
        qyReloadedDyns.addAll(grReloadedDyns);
        Map<Long, DynamicObject> topTaxofficeIdsToAreaId = getAreaIdMap(topTaxofficeIds);
        List<DynamicObject> tsateDeclareConfigDyns = qyReloadedDyns;
        //获取企业申报配置的纳税人信息
        Map<Long, Long> configSwjg = new HashMap(16);
        // configSwjg starts empty and is filled as a side effect of getSbblx below, so that call
        // must come before the row loop that reads it.
        Map<Long, String[]> configNsrinfo = getNsrInfo(tsateDeclareConfigDyns);
        //获取企业申报配置的税目信息
        Map<Long, String> configSbblx = getSbblx(tsateDeclareConfigDyns, topTaxofficeIds, configSwjg);
        DynamicObjectType dt = rows.getDynamicObjectType();
        DynamicSimpleProperty sbblxProp = new DynamicSimpleProperty("sbblx", String.class, "");
        // The new properties are registered on the row type that all rows share, which lets the
        // set calls in the loop store sbblx, checkresult and accountchecktime.
        dt.registerSimpleProperty(sbblxProp);
        DynamicSimpleProperty checkresultProp = new DynamicSimpleProperty("checkresult", String.class, "");
        dt.registerSimpleProperty(checkresultProp);
        DynamicSimpleProperty accountchecktimeProp = new DynamicSimpleProperty("accountchecktime", Date.class, null);
        dt.registerSimpleProperty(accountchecktimeProp);
        List<String> numbers = rows.stream().map(a -> a.getString("number")).collect(Collectors.toList());
        Map<String, String> numberWithSyncstatus = getSyncStatus(numbers);
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            // Rows without a taxpayer entry get empty strings; index 0 is the taxpayer name and
            // index 1 the unified social code.
            row.set("nsrmc", configNsrinfo.get(id) == null ? "" : configNsrinfo.get(id)[0]);
            row.set("nsrsbh", configNsrinfo.get(id) == null ? "" : configNsrinfo.get(id)[1]);
            // This is null when the config had no top tax office, because getSbblxFromDeclareBase
            // returns null in that case.
            row.set("sbblx", configSbblx.get(id));
            // A key mapped to null stays null; either null or 0 simply finds no area in the
            // HashMap below.
            Long taxOfficeId = configSwjg.getOrDefault(id, 0L);
            if (LoginCategoryFormEnum.GRS.getLoginCategoryId().equals(row.getLong("group.id"))) {
                // Only personal-login rows get an area, taken from the tax office that getSbblx
                // chose for the config.
                row.set("taxofficelocation", topTaxofficeIdsToAreaId.get(taxOfficeId));
            }
            if (LoginCategoryFormEnum.QYS.getLoginCategoryId().equals(row.getLong("group.id"))) {
                //兼容查询企业类型登录的配置无法查询到执行事项申报配置
                if (qysMap.get(id) != null) {
                    row.set("checkresult", qysMap.get(id).getString("checkresult"));
                    row.set("accountchecktime", qysMap.get(id).getDate("accountchecktime"));
                }

            }
            //挂载配置同步状态
            if (row.containsProperty("syncstatus")) {
                // The row number is matched against billno of tsate_declare_config; unmatched
                // numbers give null.
                row.set("syncstatus", numberWithSyncstatus.get(row.getString("number")));
            }
        }
        setVisibleSelectFieldList(listFields);
        return rows;
    }

    /**
     * 查询单据的同步状态
     */
    private Map<String, String> getSyncStatus(List<String> billNos) {
        QFilter q = new QFilter("billno", "in", billNos);
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_config", "id,billno,syncstatus", new QFilter[]{q});
        Map<String, String> billnoWithStatus = new HashMap<>(8);
        for (DynamicObject dyn : dyns) {
            // If several records share a billno, the last one read wins.
            billnoWithStatus.put(dyn.getString("billno"), dyn.getString("syncstatus"));
        }
        return billnoWithStatus;
    }


    private Map<Long, DynamicObject> getAreaIdMap(Map<Long, Long> topTaxofficeIds) {
        Map<Long, DynamicObject> map = new HashMap<>();
        // The id filter keeps all records with a non-negative id; they are keyed by number, and
        // duplicate numbers would make toMap throw IllegalStateException.
        DynamicObject[] query = BusinessDataServiceHelper.load("tsate_areainfo_setting", "number,name,id", new QFilter[]{new QFilter("id", ">=", 0L)});
        //获取地区的code按地区映射数组
        Map<String, DynamicObject> areaMap = Arrays.stream(query).collect(Collectors.toMap(item -> item.getString("number"), item -> item));
        // Only the tax office ids are used, so several orgs sharing one top office produce a
        // single entry.
        for (Long taxOfficeId : topTaxofficeIds.values()) {
            if (taxOfficeId != null) {
                //获取taxOfficeId的code
                TaxOfficeAreaMapEnum taxOfficeAreaMapEnum = TaxOfficeAreaMapEnum.valueOfTaxofficeId(taxOfficeId.toString());
                if (taxOfficeAreaMapEnum != null) {
                    String code = taxOfficeAreaMapEnum.getAreaCode();
                    //存在无法对应到taxOfficeAreaMapEnum枚举的情况;
                    if (areaMap.get(code) != null) {
                        //获取地区的数据对象
                        map.put(taxOfficeId, areaMap.get(code));
                    }
                }
            }
        }
        return map;
    }


    private List<DynamicObject> loadTsateDeclareConfig(Map<Long, List<Long>> group, LoginCategoryFormEnum categoryFormEnum) {
        // The row ids of one login category on the current page, as grouped in getData.
        List<Long> ids = group.get(categoryFormEnum.getLoginCategoryId());
        DynamicObject[] dyns = BusinessDataServiceHelper.load(categoryFormEnum.getFormId(),
                categoryFormEnum.getShareField(), new QFilter[]{new QFilter("id", "in", ids)});
        // The list is wrapped in an ArrayList because getData appends the personal configs to the
        // enterprise list.
        return new ArrayList(Arrays.asList(dyns));
    }

    private Map<Long, String[]> getNsrInfo(List<DynamicObject> tsateDeclareConfigDyns) {
        Map<Long, String[]> nsrInfo = new HashMap<>(8);
        // Duplicate config ids across the combined enterprise and personal lists would make toMap
        // throw.
        Map<Long, Long> configWithOrgId = tsateDeclareConfigDyns.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("org.id")));
        QFilter qFilter = new QFilter("org", "in", configWithOrgId.values());
        DynamicObject[] taxorgDyns = BusinessDataServiceHelper.load("bastax_taxorg", "taxpayer, unifiedsocialcode", new QFilter[]{qFilter});
        // Tax org records are keyed by their own id and looked up below by the config's org id.
        Map<Long, DynamicObject> orgMaps = Arrays.stream(taxorgDyns).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        for (Map.Entry<Long, Long> entry : configWithOrgId.entrySet()) {
            Long declareConfigId = entry.getKey();
            Long orgId = entry.getValue();
            DynamicObject taxorgDyn = orgMaps.get(orgId);
            if (taxorgDyn == null) {
                continue;
            }
            String[] nsrInfoArray = new String[]{"", ""};
            String nsrmc = taxorgDyn.getString("taxpayer");
            String nsrsbh = taxorgDyn.getString("unifiedsocialcode");
            nsrInfoArray[0] = nsrmc;
            nsrInfoArray[1] = nsrsbh;
            nsrInfo.put(declareConfigId, nsrInfoArray);
        }
        return nsrInfo;
    }

    private Map<Long, String> getSbblx(List<DynamicObject> tsateDeclareConfigDyns, Map<Long, Long> topTaxofficeIds, Map<Long, Long> configSwjg) {
        Map<Long, String> declareConfigWithSbblx = new HashMap<>(8);
        for (DynamicObject dyn : tsateDeclareConfigDyns) {
            Long id = dyn.getLong("id");
            // The config's top tax office is first resolved from the cached division map.
            Long taxOfficeId = TsateDeclareConfigBusiness.getDeclareTopTaxOfficeId(dyn, xzqhMaps);
            boolean grsds = LoginCategoryFormEnum.GRS.getLoginCategoryId().equals(dyn.getLong("logincategory.id"));//是否为个所登录
            if (grsds) {
                // For personal login the org's top tax office from getData replaces it, and that
                // value may be null.
                taxOfficeId = topTaxofficeIds.get(dyn.getLong("org.id"));
            }
            configSwjg.put(id, taxOfficeId);
            String sbblx = getSbblxFromDeclareBase(allTsateDeclareBaseDyns, taxOfficeId, grsds);
            declareConfigWithSbblx.put(id, sbblx);
        }
        return declareConfigWithSbblx;
    }

    /**
     * Returns the names of the declare types linked to the tax office, de-duplicated and joined
     * with single spaces in set order.
     */
    private String getSbblxFromDeclareBase(List<DynamicObject> tsateDeclareBaseDyns, Long taxofficeId, boolean grsds) {
        // No office means no lookup, and nothing is cached.
        if (taxofficeId == null) return null;
        String key = "" + taxofficeId + grsds;
        if (cacheOfTaxofficeWithSbblx.containsKey(key)) {
            return cacheOfTaxofficeWithSbblx.get(key);
        }
        // Base records with no tax organ are skipped before the id comparison.
        List<DynamicObject> afterSelectedDys = tsateDeclareBaseDyns.stream()
                .filter(item -> item.get("taxorgan.id") != null && taxofficeId.longValue() == item.getLong("taxorgan.id"))
                .collect(Collectors.toList());
        if (afterSelectedDys != null && afterSelectedDys.size() > 0) {
            Set<String> taxTypes =
                    afterSelectedDys.stream()
                            .filter(o -> o != null && !CollectionUtils.isEmpty(o.getDynamicObjectCollection("sblx")))
                            .flatMap(o -> o.getDynamicObjectCollection("sblx").stream())
                            .filter(k -> {
                                if (k != null && k.getDynamicObject("fbasedataid") != null) {
                                    boolean condition = k.getDynamicObject("fbasedataid").getString("number").startsWith("iit_");
                                    // For personal login only types whose number starts with
                                    // "iit_" remain; otherwise every type with base data is kept.
                                    return grsds ? condition : true;
                                }
                                return false;
                            })
                            .map(k -> k.getDynamicObject("fbasedataid").getString("name"))
                            .collect(Collectors.toSet());
            // If matches exist but yield no type names, the empty set joins to "".
            String sbblx = StringUtils.join(taxTypes, " ");
            cacheOfTaxofficeWithSbblx.put(key, sbblx);
            return sbblx;
        }
        // Offices with no base record cache an empty string, so the list is not scanned again for
        // the same key.
        cacheOfTaxofficeWithSbblx.put(key, "");
        return "";
    }

}
