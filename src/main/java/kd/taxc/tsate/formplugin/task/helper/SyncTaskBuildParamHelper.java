/*
 * Turns declare/execution records into request maps for the status-sync senders.
 * buildCommonParamList first resolves the tax number of every record's org in one batch lookup. It
 * then builds one map per record holding the record's business id, type, channel, period dates and
 * area, plus the key of the execute type.
 */
package kd.taxc.tsate.formplugin.task.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 同步定时任务参数构建工具类
 *
 */
public class SyncTaskBuildParamHelper {

    public static List<Map<String, Object>> getVerifyParams(DynamicObjectCollection verifyRecords) {
        return buildCommonParamList(verifyRecords, ExecuteTypeEnums.SJYZ);
    }


    private static List<Map<String, Object>> buildCommonParamList(DynamicObjectCollection records, ExecuteTypeEnums type) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        // Returns early so that no org lookup is made for an empty collection.
        if (records.isEmpty()) {
            return list;
        }

        Map<Long, String> orgInfoMap = buildNsrsbhMap(records);

        for (DynamicObject record : records) {
            // A JSONObject is used as the map, so each request is already JSON-shaped for the
            // dispatch services.
            Map<String, Object> customMap = new JSONObject();
            buildCommonParam(record, customMap, orgInfoMap);
            customMap.put("key", type.getKey());
            list.add(customMap);
        }

        return list;

    }


    private static void buildCommonParam(DynamicObject record, Map<String, Object> customMap, Map<Long, String> orgInfoMap) {
        Long sbbid = record.getLong("sbbid");
        Long orgId = record.getLong("org");
        // Yields a 32-character hex id: a random UUID with its four dashes removed.
        customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
        customMap.put("org", orgId);
        customMap.put("isQuery", true);
        // businessId is sent as a string; SyncTaskStatusBaseHelper.sendToDeclareProcess parses it
        // back to a Long.
        customMap.put("businessId", record.getString("sbbid"));
        customMap.put("type", record.getString("type"));
        // This is null when the org was not found in the batch lookup.
        customMap.put("nsrsbh", orgInfoMap.get(orgId));
        customMap.put("supplier", record.getString("channel"));
        Date skssqqDate = record.getDate("skssqq");
        if (skssqqDate != null) {
            // Period dates are sent as yyyy-MM-dd strings, and a key is omitted entirely when its
            // date is null.
            customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
        }

        Date skssqzDate = record.getDate("skssqz");
        if (skssqzDate != null) {
            customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
        }

        customMap.put("recordid", record.getLong("id"));

        //申报地区
        DynamicObject dqdmObj = TsateChannelBusiness.getAreaInfo(sbbid);
        if (dqdmObj != null) {
            customMap.put("sbdq", dqdmObj.getString("xzqh"));
        }
    }

    private static Map<Long, String> buildNsrsbhMap(DynamicObjectCollection verifyRecords) {
        // The id list can contain the same org several times when several records share an org.
        List<Long> orgIds = verifyRecords.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        if (orgDynList.isEmpty()) {
            return new HashMap<>();
        }
        // Maps org id to its unified social credit code. If the lookup returns two rows with the
        // same id, the first is kept instead of toMap throwing.
        return orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode"), (v1, v2) -> v1));
    }

}
