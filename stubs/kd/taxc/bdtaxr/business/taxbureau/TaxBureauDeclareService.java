// Replacement for the other application's service taxc/bdtaxr TaxBureauDeclareService: compares
// declarations downloaded from the tax bureau (tsate_declare_history) with the local declarations
// (tcvat_nsrxx) and converts them into the local ones.
package kd.taxc.bdtaxr.business.taxbureau;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.factory.NxxDataServiceFactory;
import kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.service.NxxDataService;

public class TaxBureauDeclareService {

    public static final String HISTORY = "tsate_declare_history";

    private static final String DATA = "declaredata_tag";

    /**
     * Compares each downloaded declaration with its local declaration, item by item of the
     * declared data: comparestatus becomes "same", "diff" (the differing items in comparemsg),
     * "noneed" when the bureau data is empty, or "fail" when there is no local declaration.
     */
    public void compare(List<Long> ids) {
        for (Object id : ids) {
            DynamicObject history = BusinessDataServiceHelper.loadSingle(toLong(id), HISTORY);
            if (history == null) {
                continue;
            }
            NxxDataService handler = NxxDataServiceFactory.createHandler(history.getString("type"));
            JSONObject bureau = parse(history.getString(DATA));
            DynamicObject local = null;
            if (!bureau.isEmpty()) {
                local = handler.queryNxxData(history);
            }
            if (bureau.isEmpty()) {
                history.set("comparestatus", "noneed");
                history.set("comparemsg", "");
            } else if (local == null) {
                history.set("comparestatus", "fail");
                history.set("comparemsg", ResManager.loadKDString("未找到对应的本地申报表。", "TaxBureauDeclareService_0", "taxc-bdtaxr-business"));
            } else {
                JSONObject mine = parse(local.getString(DATA));
                List<String> diff = new ArrayList<>();
                for (Map.Entry<String, Object> item : bureau.entrySet()) {
                    if (!same(item.getValue(), mine.get(item.getKey()))) {
                        diff.add(item.getKey());
                    }
                }
                history.set("comparestatus", diff.isEmpty() ? "same" : "diff");
                history.set("comparemsg", diff.isEmpty() ? "" : ResManager.loadKDString("以下项目与本地申报表不一致：%s", "TaxBureauDeclareService_1",
                        "taxc-bdtaxr-business", String.join(",", diff)));
            }
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
    }

    /**
     * Overwrites the declared data of each downloaded declaration's local declaration with the
     * bureau's: convertstatus becomes "success", or "fail" with the reason in convertmsg.
     */
    public void convert(List<Long> ids) {
        for (Object id : ids) {
            DynamicObject history = BusinessDataServiceHelper.loadSingle(toLong(id), HISTORY);
            if (history == null) {
                continue;
            }
            NxxDataService handler = NxxDataServiceFactory.createHandler(history.getString("type"));
            String reason = handler.needConvert(history);
            DynamicObject local = null;
            if (reason.isEmpty()) {
                local = handler.queryNxxData(history);
                reason = local == null ? ResManager.loadKDString("未找到对应的本地申报表。", "TaxBureauDeclareService_0", "taxc-bdtaxr-business")
                        : handler.canNotConvert(local);
            }
            if (reason.isEmpty()) {
                local.set(DATA, history.getString(DATA));
                local.set("datasource", "taxBureau");
                SaveServiceHelper.save(new DynamicObject[]{local});
                history.set("convertstatus", "success");
                history.set("convertmsg", "");
            } else {
                history.set("convertstatus", "fail");
                history.set("convertmsg", reason);
            }
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
    }

    private static JSONObject parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        JSONObject json = JSON.parseObject(text);
        return json == null ? new JSONObject() : json;
    }

    /** Values are the same when equal, numbers by value ("1.00" equals 1). */
    private static boolean same(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x != null && y != null && x.compareTo(y) == 0;
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return null;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long toLong(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id));
    }
}
