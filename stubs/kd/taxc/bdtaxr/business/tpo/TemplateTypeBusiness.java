// Replacement for the sibling tax application's declaration template type business: whether a
// template type (a bdtaxr_templatetype row) uses the new declaration template, as its
// "newtemplate" flag says.
package kd.taxc.bdtaxr.business.tpo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateTypeBusiness {

    /** Whether the template type of this id is a new template; an unknown id is not. */
    public static boolean isNewTemplate(String templateTypeId) {
        if (templateTypeId == null || templateTypeId.trim().isEmpty()) {
            return false;
        }
        DynamicObject type = QueryServiceHelper.queryOne("bdtaxr_templatetype", "id,newtemplate",
                new QFilter[]{new QFilter("id", "=", templateTypeId.trim())});
        return type != null && type.getBoolean("newtemplate");
    }
}
