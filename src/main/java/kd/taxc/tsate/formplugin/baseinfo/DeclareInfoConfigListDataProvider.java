/*
 * Fills the declare-config list page with columns the list query does not supply: taxpayer name
 * and credit code, the declare types of the top tax office, that tax office record and, for the
 * GRS category, its area setting. getData first runs init, which loads the region-to-office map
 * and every tsate_declare_base record once per instance. It then pages rows through the base
 * provider, reloads them from the category's own form, and builds per-row lookups with
 * getAreaIdMap, getNsrInfo and getSbblx. getSbblx fills configSwjg as a side output, so it must
 * run before the tax office records are loaded, and declare types are cached per office for the
 * life of the provider.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;

import org.apache.commons.lang3.StringUtils;

public class DeclareInfoConfigListDataProvider extends ListDataProvider {


    /**
     * Set by the first getData call so xzqhMaps and allTsateDeclareBaseDyns are loaded once, not
     * on every page.
     */
    private boolean init = false;

    private Map<String,Long> xzqhMaps =null;

    /**
     * Every tsate_declare_base record with its sblx entries and tax office id;
     * getSbblxFromDeclareBase filters this list in memory rather than querying per office.
     */
    private List<DynamicObject> allTsateDeclareBaseDyns;

    /**
     * 缓存税务机关对应的申报类型，前端很多重复的数据，没必要多次去检索
     */
    private Map<Long,String> cacheOfTaxofficeWithSbblx = new HashMap<>(8);



    private void init(){
        if(!init){
                xzqhMaps = TsateCommonConfig.getInstance().getXzqfWithTopTaxOffice();
                // 查询税务机关和申报类型配置表申报类型
                DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx,logintype,taxorgan.id",new QFilter[] {});
                allTsateDeclareBaseDyns = Arrays.asList(dyns);
        }
        init = true;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        init();
        EntityType entityType = getEntityType();
        String formId = entityType.getName();
        LoginCategoryFormEnum categoryFormEnum = LoginCategoryFormEnum.getCategoryByFromId(formId);


        // 去掉键名含下划线的列
        List<ListField> listFields = getListFields();
        // Columns whose key holds an underscore are dropped only for the base query; the original
        // list is handed back through setVisibleSelectFieldList before returning.
        List<ListField> newListFields = listFields.stream().filter(e->!e.getKey().contains("_")).collect(Collectors.toList());
        setListFields(newListFields);

        // 获取列表数据
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page returns here, before any in filter is built from an empty id list and
        // before the extra loads.
        if(rows.isEmpty()){
            return rows;
        }
        List<Long> ids = rows.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // Reloads the same rows from the category's form with its share fields, so the helpers
        // below read org and tax office data from that form rather than from the list row.
        List<DynamicObject> reloadedDyns = loadTsateDeclareConfig(ids, categoryFormEnum);
        List<Long> orgList = rows.stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
        Map<Long, Long> topTaxofficeIds = TsateCommonConfig.getInstance().getTopTaxofficeId(orgList);
        Map<Long, DynamicObject> topTaxofficeIdsToAreaId = getAreaIdMap(topTaxofficeIds);
        // 收集纳税人信息、申报类型及税务机关
        Map<Long,Long> configSwjg = new HashMap<>(16);
        Map<Long, String[]> configNsrinfo =  getNsrInfo(reloadedDyns);
        // Besides the declare types, this fills configSwjg with config id to tax office id, and
        // the tax office load below reads those values.
        Map<Long, String> configSbblx = getSbblx(reloadedDyns, topTaxofficeIds, categoryFormEnum,configSwjg);

        DynamicObject[] swjgDy = BusinessDataServiceHelper.load(configSwjg.values().toArray(), MetadataServiceHelper.getDataEntityType("bastax_taxorgan"));
        Map<Long, DynamicObject> swjgMap = Arrays.stream(swjgDy).collect(Collectors.toMap(item -> item.getLong("id"), b->b));




        // The three extra columns are registered on the rows' shared type before any row.set, so
        // each row can hold them.
        DynamicObjectType dt = rows.getDynamicObjectType();
        DynamicSimpleProperty nsrmcProp = new DynamicSimpleProperty("nsrmc", String.class, "");
        dt.registerSimpleProperty(nsrmcProp);

        DynamicSimpleProperty nsrsbhProp = new DynamicSimpleProperty("nsrsbh", String.class, "");
        dt.registerSimpleProperty(nsrsbhProp);


        DynamicSimpleProperty sbblxProp = new DynamicSimpleProperty("sbblx", String.class, "");
        dt.registerSimpleProperty(sbblxProp);

        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            String[] nsrInfoArray = configNsrinfo.get(id);
            if (nsrInfoArray != null) {
                row.set("nsrmc",nsrInfoArray[0]);
                row.set("nsrsbh",nsrInfoArray[1]);
            }

            row.set("sbblx",  configSbblx.get(id));

            // A config with no recorded office falls back to id 0, which matches no loaded record,
            // so taxorgan is set to null.
            Long swjgId = configSwjg.getOrDefault(id,0L);
            DynamicObject taxorgan = swjgMap.getOrDefault(swjgId, null);
            row.set("taxorgan",  taxorgan);
            // Only the GRS category gets a location, taken from getAreaIdMap by the row's top
            // office id; an office with no mapped area gives null.
            if(LoginCategoryFormEnum.GRS == categoryFormEnum){
                row.set("taxofficelocation", topTaxofficeIdsToAreaId.get(swjgId));
            }
        }

        setVisibleSelectFieldList(listFields);
        return rows;
    }


    /**
     * 获取数据区域配置设置的区域信息地址
     * @param topTaxofficeIds
     * @return  key的值为topTaxofficeId
     */
    private Map<Long, DynamicObject> getAreaIdMap(Map<Long, Long> topTaxofficeIds){
        Map<Long, DynamicObject> map = new HashMap<>();
        // Loads every area setting with id >= 0 and keys it by number; two settings sharing a
        // number would make toMap throw IllegalStateException.
        DynamicObject[]  query = BusinessDataServiceHelper.load("tsate_areainfo_setting", "number,name,id", new QFilter[]{
                new QFilter("id", ">=" ,0L)
        });
        Map<String, DynamicObject> areaMap = Arrays.stream(query).collect(Collectors.toMap(item -> item.getString("number"), item -> item));
        for (Long taxOfficeId : topTaxofficeIds.values()) {
            if(taxOfficeId==null){
                continue;
            }
            // Each top office id goes through TaxOfficeAreaMapEnum to an area code and then to the
            // setting with that number; a null id, an id not in the enum, or a code with no
            // setting is skipped.
            TaxOfficeAreaMapEnum taxOfficeAreaMapEnum = TaxOfficeAreaMapEnum.valueOfTaxofficeId( taxOfficeId.toString());
            if(taxOfficeAreaMapEnum==null){
                continue;
            }
            String code = taxOfficeAreaMapEnum.getAreaCode();
            if(areaMap.get(code)!=null){
                map.put(taxOfficeId,areaMap.get(code));
            }
        }
        return map;
    }

    /**
     *  从数据库根据配置的信息id串获取业务表中已经配置的配置信息；
     * @param tsateDeclareConfigIds
     * @param categoryFormEnum
     * @return
     */
    private List<DynamicObject> loadTsateDeclareConfig(List<Long> tsateDeclareConfigIds,LoginCategoryFormEnum categoryFormEnum){
        DynamicObject[] dyns = BusinessDataServiceHelper.load(categoryFormEnum.getFormId(),categoryFormEnum.getShareField(), new QFilter[] {
                new QFilter("id", "in" ,tsateDeclareConfigIds)
        });
        return Arrays.asList(dyns);
    }

    /**
     * 获取企业基础资料中纳税人名称、社会统一信用代码
     * @param tsateDeclareConfigDyns
     * @return
     */
    private Map<Long, String[]> getNsrInfo(List<DynamicObject> tsateDeclareConfigDyns){
        Map<Long, String[]> nsrInfo = new HashMap<>(8);

        Map<Long,Long> configWithOrgId = tsateDeclareConfigDyns.stream().collect(Collectors.toMap(
            item -> item.getLong("id"), item -> item.getLong("org.id")
        ));
        QFilter qFilter = new QFilter("org", "in" ,configWithOrgId.values());
        // 收集业务组织id及纳税人名称等基础信息
        DynamicObject[] taxorgDyns = BusinessDataServiceHelper.load("bastax_taxorg", "taxpayer, unifiedsocialcode",
                new QFilter[] {qFilter});

        Map<Long, DynamicObject> orgMaps = Arrays.stream(taxorgDyns).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));

        for (Map.Entry<Long, Long> entry : configWithOrgId.entrySet()) {
            Long declareConfigId = entry.getKey();
            Long orgId = entry.getValue();
            DynamicObject taxorgDyn = orgMaps.get(orgId);
            // Configs whose org has no taxorg record get no entry, so getData leaves their nsrmc
            // and nsrsbh at the empty default.
            if(taxorgDyn==null){
                continue;
            }
            String[] nsrInfoArray = new String[]{"",""};
            String nsrmc = taxorgDyn.getString("taxpayer");
            String nsrsbh = taxorgDyn.getString("unifiedsocialcode");
            nsrInfoArray[0] = nsrmc;
            nsrInfoArray[1] =  nsrsbh;
            nsrInfo.put(declareConfigId, nsrInfoArray);
        }
        return nsrInfo;
    }


    /**
     * 获取各配置对应税务机关的申报类型，并记录配置对应的税务机关
     * @param tsateDeclareConfigDyns
     * @param categoryFormEnum
     * @return
     */
    private Map<Long, String> getSbblx(List<DynamicObject> tsateDeclareConfigDyns,Map<Long, Long> topTaxofficeIds, LoginCategoryFormEnum categoryFormEnum, Map<Long,Long> configSwjg){
        Map<Long, String> declareConfigWithSbblx = new HashMap<>(8);
        boolean grsds = LoginCategoryFormEnum.GRS == categoryFormEnum;
        for (DynamicObject dyn : tsateDeclareConfigDyns) {
            Long id = dyn.getLong("id");
            // The top office normally comes from the config through the region map; for GRS it is
            // replaced by the top office of the config's org, the same id getAreaIdMap keys its
            // areas by.
            Long taxOfficeId = TsateDeclareConfigBusiness.getDeclareTopTaxOfficeId(dyn, xzqhMaps);
            if(grsds){
                taxOfficeId = topTaxofficeIds.get(dyn.getLong("org.id"));
            }
            String sbblx = getSbblxFromDeclareBase(allTsateDeclareBaseDyns,  taxOfficeId,grsds);
            declareConfigWithSbblx.put(id, sbblx);
            // A null office id is still recorded, and getSbblxFromDeclareBase returns null for it.
            configSwjg.put(id,taxOfficeId);
        }
        return declareConfigWithSbblx;
    }

    /**
     * 查询税务机关配置的申报类型，结果按税务机关缓存
     * @return 多个申报类型用空格拼接
     */
    private String  getSbblxFromDeclareBase( List<DynamicObject> tsateDeclareBaseDyns,Long taxofficeId, boolean grsds){
        if(taxofficeId==null){
            return null;
        }
        // Many rows share an office, so each joined result, an empty one included, is cached by
        // office id.
        if( cacheOfTaxofficeWithSbblx.containsKey(taxofficeId)){
            return cacheOfTaxofficeWithSbblx.get(taxofficeId);
        }
        List<DynamicObject> afterSelectedDys = tsateDeclareBaseDyns.stream().filter(item -> {
            return item.get("taxorgan.id") != null
                    && (taxofficeId.longValue() == item.getLong("taxorgan.id"));
        }).collect(Collectors.toList());
        if(afterSelectedDys!=null && afterSelectedDys.size()>0){
            // Collects the names of the sblx base data entries of all records for this office; for
            // GRS only entries whose number starts with iit_ are kept. The set drops repeats, so
            // records listing A, B and A give A and B joined by a space, in no fixed order.
            Set<String> taxTypes = afterSelectedDys.stream().filter(o1 -> o1!=null && !CollectionUtils.isEmpty(o1.getDynamicObjectCollection("sblx"))).flatMap(o1 -> {
                return o1.getDynamicObjectCollection("sblx").stream();
            }).filter(k-> {
                if (k != null && k.getDynamicObject("fbasedataid") != null) {
                    boolean condition = k.getDynamicObject("fbasedataid").getString("number").startsWith("iit_");
                    return grsds ? condition : true;
                }
                return false;
            }).map(k->{
                return k.getDynamicObject("fbasedataid").getString("name");
            }).collect(Collectors.toSet());
            String sbblx = StringUtils.join(taxTypes, " ");
            cacheOfTaxofficeWithSbblx.put(taxofficeId, sbblx);
            return sbblx;
        }else{
            // An office with no declare base record caches and returns an empty string, while a
            // null office id returns null.
            cacheOfTaxofficeWithSbblx.put(taxofficeId, "");
            return "";
        }
    }
}
