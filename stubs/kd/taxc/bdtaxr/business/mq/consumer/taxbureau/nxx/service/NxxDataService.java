// Replacement for the sibling tax application's handler of declarations downloaded from the tax
// bureau (tsate_declare_history rows) for one declaration type: whether a row can be converted,
// the local declaration (tcvat_nsrxx) it converts into, and whether that one may be overwritten.
package kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NxxDataService {

    public static final String DECLARE_MAIN = "tcvat_nsrxx";

    private final String type;

    public NxxDataService(String type) {
        this.type = type;
    }

    /** Why the downloaded row cannot be converted, or "" when it can. */
    public String needConvert(DynamicObject history) {
        if (type == null || type.trim().isEmpty()) {
            return ResManager.loadKDString("申报表类型为空，无法转换。", "NxxDataService_0", "taxc-bdtaxr-business");
        }
        String data = history.getString("declaredata_tag");
        if (data == null || data.trim().isEmpty()) {
            return ResManager.loadKDString("税局申报数据为空，无需转换。", "NxxDataService_1", "taxc-bdtaxr-business");
        }
        return "";
    }

    /** The local declaration of the same org, type and period as the downloaded row, or null. */
    public DynamicObject queryNxxData(DynamicObject history) {
        Object org = history.get("org");
        QFilter filter = new QFilter("org", "=", org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org);
        filter.and("type", "=", type);
        filter.and("skssqq", "=", history.getDate("skssqq"));
        filter.and("skssqz", "=", history.getDate("skssqz"));
        filter.and("billstatus", "=", "C");
        DynamicObject[] declares = BusinessDataServiceHelper.load(DECLARE_MAIN, "id", new QFilter[]{filter});
        return declares.length == 0 ? null : declares[0];
    }

    /** Why the local declaration must not be overwritten, or "" when it may. */
    public String canNotConvert(DynamicObject declare) {
        String status = declare.getString("declarestatus");
        if ("submitted".equals(status)) {
            return ResManager.loadKDString("本地申报表正在申报中，不能覆盖。", "NxxDataService_2", "taxc-bdtaxr-business");
        }
        if ("declared".equals(status)) {
            return ResManager.loadKDString("本地申报表已申报成功，不能覆盖。", "NxxDataService_3", "taxc-bdtaxr-business");
        }
        return "";
    }
}
