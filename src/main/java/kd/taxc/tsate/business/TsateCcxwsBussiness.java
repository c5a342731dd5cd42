/*
 * Splits the task parameters for a combined property-and-behaviour tax return into one parameter
 * map per tax type found in the return's detail rows. Every other declare type passes through
 * unchanged as a single-element list.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 财产和行为税合并申报（ccxws）：一张合并申报表含多个税种，按税种拆分任务
 */
public class TsateCcxwsBussiness {

    /**
     * 合并申报表的税种明细（每行一个税种，taxtype 为税种编码）
     */
    private static final String ENTITY_CCXWS_DETAIL = "tcret_ccxws_zb_hb";

    /**
     * 由申报表生成任务参数：合并申报表按所含税种各生成一份（taxtype、typeNumber 为该税种编码），
     * 其他申报表或没有税种明细时只返回传入的参数
     */
    public static List<Map<String, Object>> getTaskParamByDeclareMainModel3(DynamicObject declareMain, Map<String, Object> taskParams) {
        List<Map<String, Object>> list = new ArrayList<>(4);
        // The declaretype value is compared by equals with the CCXWS code, so a missing key also
        // takes the pass-through branch.
        if (!DeclareTypeEnum.CCXWS.getCode().equals(taskParams.get("declaretype"))) {
            list.add(taskParams);
            return list;
        }
        DynamicObjectCollection details = QueryServiceHelper.query(ENTITY_CCXWS_DETAIL, "taxtype",
                new QFilter[]{new QFilter("sbbid", "=", declareMain.getLong("id"))});
        // The LinkedHashSet drops repeated tax types while keeping detail-row order. Null or blank
        // codes are skipped.
        Set<String> taxtypes = new LinkedHashSet<>(8);
        for (DynamicObject detail : details) {
            String taxtype = detail.getString("taxtype");
            if (taxtype != null && !taxtype.trim().isEmpty()) {
                taxtypes.add(taxtype);
            }
        }
        if (taxtypes.isEmpty()) {
            list.add(taskParams);
            return list;
        }
        for (String taxtype : taxtypes) {
            // Each copy is a new HashMap, so the per-tax-type keys never touch the caller's map.
            // For example, details A, B, A give two maps: taxtype A, then B.
            Map<String, Object> params = new HashMap<>(taskParams);
            params.put("taxtype", taxtype);
            params.put("typeNumber", taxtype);
            list.add(params);
        }
        return list;
    }
}
