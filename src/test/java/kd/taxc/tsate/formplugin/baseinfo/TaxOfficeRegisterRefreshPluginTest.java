/*
 * Checks that the embedded tsate_tgzh_regist form's refresh operation hides the parent config's
 * flexpanelap1, which is visible when the config opens with a wzc account.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaxOfficeRegisterRefreshPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void refreshHidesTheParentsRegistrationPanel() {
        // Built with the service helpers rather than Fixtures, so only registerstatus and the
        // tgzhconfig link are set.
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("tsate_tgzhpz");
        account.set("registerstatus", "wzc");
        SaveServiceHelper.save(new DynamicObject[]{account});
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("tsate_declare_config");
        config.set("tgzhconfig", account.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{config});
        Screen parent = Screen.openBill("tsate_declare_config", config.getPkValue());
        assertTrue(parent.ui().isVisible("flexpanelap1"));
        // The operation runs in the child form, yet its effect shows on the parent's view.
        parent.child("tsate_tgzh_regist").operate("refresh");
        assertFalse(parent.ui().isVisible("flexpanelap1"));
    }
}
