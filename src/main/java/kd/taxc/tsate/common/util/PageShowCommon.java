/*
 * Opens the standard list page for a bill form from another view.
 */
package kd.taxc.tsate.common.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 界面打开工具
 */
public class PageShowCommon {

    /**
     * 打开单据的列表
     *
     * @param showType     打开方式
     * @param billFormId   单据标识
     * @param view         打开它的界面
     * @param customParams 传给列表的自定义参数，可为空
     */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        // bos_list is the generic list form, and setBillFormId tells it which bill's data to list.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        // Null parameters are skipped, and any given ones are merged into the parameter's existing
        // custom parameters.
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        view.showForm(parameter);
    }
}
