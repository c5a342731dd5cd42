// Replacement for the sibling tax application's opening of a declaration: the declaration bill
// (tpo_declare_base) of the given id, read-only in a new tab, with its template type.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MultiDeclarePageOpenHelper {

    public static final String DECLARE_FORM = "tpo_declare_base";

    /**
     * Opens the declaration on the view.
     *
     * @param view         the view that opens it
     * @param templateType the declaration's template type (bdtaxr_templatetype id)
     * @param sbbid        the declaration's id
     * @param caption      the caption, or null for the template type's name
     * @param customParams parameters handed to the declaration form
     */
    public static void openDeclareSbb(IFormView view, String templateType, Long sbbid, String caption, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(DECLARE_FORM);
        parameter.setPkId(sbbid);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String title = caption;
        if (title == null && templateType != null && !templateType.trim().isEmpty()) {
            DynamicObject type = QueryServiceHelper.queryOne("bdtaxr_templatetype", "name",
                    new QFilter[]{new QFilter("id", "=", templateType)});
            title = type == null ? null : type.getString("name");
        }
        if (title != null) {
            parameter.setCaption(title);
        }
        Map<String, Object> params = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
        params.put("templatetype", templateType);
        params.put("sbbid", String.valueOf(sbbid));
        parameter.setCustomParams(params);
        view.showForm(parameter);
    }
}
