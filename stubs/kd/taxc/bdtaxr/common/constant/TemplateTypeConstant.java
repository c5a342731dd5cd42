// Replacement for the sibling tax application's declaration template type constants.
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateTypeConstant {

    /** The name of each declaration template type (bdtaxr_templatetype) by its number. */
    public static Map<String, String> getNsrtypemap() {
        Map<String, String> map = new LinkedHashMap<>(32);
        for (DynamicObject type : QueryServiceHelper.query("bdtaxr_templatetype", "number,name", null)) {
            map.put(type.getString("number"), type.getString("name"));
        }
        return map;
    }
}
