package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.host.Screen;

public class TaxOfficeRegisterRefreshPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void refreshHidesTheParentsRegistrationPanel() {
        Screen parent = Screen.open("tsate_declare_config");
        Screen step = Screen.open("tsate_tgzh_regist", Collections.emptyMap(), parent);
        assertTrue(parent.ui().isVisible("flexpanelap1"));
        step.operate("refresh");
        assertFalse(parent.ui().isVisible("flexpanelap1"));
    }
}
