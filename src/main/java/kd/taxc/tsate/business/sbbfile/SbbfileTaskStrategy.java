/*
 * Builds the channel request for downloading a declare-form file from one execution record row,
 * and always returns it as a one-element list.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.channeltask.ChannelTaskHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报表文件下载任务参数：由执行记录生成发往通道的请求
 */
public class SbbfileTaskStrategy {

    /**
     * 一条申报表文件执行记录（查询结果行，org 为组织主键）生成的任务参数；extParams 不为空时并入每个参数
     */
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, Map<String, Object> extParams, SupplierEnum supplier) {
        // The row must hold org, id, sbbid, type, the two period dates and taxtype.number; the
        // taxpayer number is looked up from the org.
        Long orgId = record.getLong("org");
        Map<String, Object> params = new HashMap<>(16);
        params.put("recordid", record.getLong("id"));
        params.put("key", ExecuteTypeEnums.SBBFILE.getKey());
        params.put("supplier", supplier.getCode());
        params.put("org", orgId);
        params.put("nsrsbh", ChannelTaskHelper.getNsrsbh(orgId));
        params.put("businessId", record.getString("sbbid"));
        params.put("type", record.getString("type"));
        // Period bounds are sent as day-only text in yyyy-MM-dd form, so any time of day is
        // dropped.
        params.put("skssqq", DateUtils.format(record.getDate("skssqq"), "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(record.getDate("skssqz"), "yyyy-MM-dd"));
        params.put("taxtype", record.getString("taxtype.number"));
        // Applied last, so an extra parameter with the same key, such as key or supplier,
        // overrides the value built above.
        if (extParams != null) {
            params.putAll(extParams);
        }
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(params);
        return list;
    }
}
