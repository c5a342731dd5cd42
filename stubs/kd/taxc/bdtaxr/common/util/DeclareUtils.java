// Replacement for the sibling tax application's declaration helpers: the risk dialog of a
// declaration (its risk status and risk content).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeclareUtils {

    public static final String RISK_DIALOG = "bdtaxr_declare_risk";

    /** Shows the risk check result of the declaration in a modal dialog. */
    public static void showRiskDialog(String sbbid, IFormView view) {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid), "tcvat_nsrxx");
        if (declare == null) {
            view.showTipNotification(ResManager.loadKDString("申报表不存在，请刷新界面。", "DeclareUtils_0", "taxc-bdtaxr-common"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RISK_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("风险提示", "DeclareUtils_1", "taxc-bdtaxr-common"));
        Map<String, Object> params = new HashMap<>(4);
        params.put("sbbid", sbbid);
        params.put("riskstatus", declare.getString("riskstatus"));
        params.put("riskcontent", declare.getString("riskcontent"));
        parameter.setCustomParams(params);
        view.showForm(parameter);
    }
}
