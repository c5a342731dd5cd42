/*
 * After the "refresh" operation completes, hides the parent form's "flexpanelap1" panel. It then
 * sends the parent view's pending changes to the client, since changes made to the parent from
 * this child view need an explicit sendFormAction to appear.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TaxOfficeRegisterRefreshPlugin extends AbstractFormPlugin {

    public static final String REFRESH = "refresh";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(REFRESH);
        this.addItemClickListeners("flexpanelap");
        this.addClickListeners(REFRESH);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        if(StringUtil.equals(itemKey, REFRESH)){
            // 隐藏父页面面板并刷新父页面
            this.getView().getParentView().setVisible(false, "flexpanelap1");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
