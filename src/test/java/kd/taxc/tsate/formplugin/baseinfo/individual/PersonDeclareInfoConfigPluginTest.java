/*
 * Drives the individual declare-config bill and list through Screen and checks what choosing an
 * org fills in. setUp saves a Beijing tax office, one taxpayer under a district office whose
 * parent is Beijing, and a Beijing declare base that lists two declare types. The bill test
 * expects the Beijing office rather than the district office, the name of the first declare type,
 * and cleared credentials. The list test saves one config row and reads the same values back as
 * display strings.
 */
package kd.taxc.tsate.formplugin.baseinfo.individual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class PersonDeclareInfoConfigPluginTest {

    /**
     * Id of the only taxpayer, set in setUp and used both as the org chosen on the bill and as the
     * owner of the saved config.
     */
    private long orgA;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        orgA = Fixtures.taxpayer("甲公司", "91110000000000000A", Fixtures.taxOffice(null, "海淀区税务局", Fixtures.BEIJING));
        Fixtures.declareBase(Fixtures.BEIJING, SupplierEnum.QXY, "2,9", DeclareTypeEnum.IIT_ZHSD_SBB, DeclareTypeEnum.ZZSYBNSR);
    }

    @Test
    public void theOrgFillsTaxOfficeLocationTaxpayerAndDeclareTypesAndClearsThePasswords() {
        Screen form = Screen.openBill("tsate_declare_config_grs", null);
        // The credentials are filled in before the org is set, so the null checks that follow show
        // that changing the org clears them.
        form.set("realnameaccount", "zhang").set("realnamepassword", "p1").set("declarepassword", "p2");
        form.set("org", orgA);
        assertEquals(Fixtures.BEIJING, ((DynamicObject) form.value("taxorgan")).getLong("id"));
        assertEquals("北京市", ((DynamicObject) form.value("taxofficelocation")).getString("name"));
        assertEquals("甲公司", form.value("nsrmc"));
        assertEquals("91110000000000000A", form.value("nsrsbh"));
        assertEquals(DeclareTypeEnum.IIT_ZHSD_SBB.getName(), form.value("sbblx"));
        assertNull(form.value("realnameaccount"));
        assertNull(form.value("realnamepassword"));
        assertNull(form.value("declarepassword"));
    }

    @Test
    public void theListShowsTaxpayerDeclareTypesTaxOfficeAndLocation() {
        Fixtures.config(LoginCategoryFormEnum.GRS, orgA, Fixtures.BEIJING);
        Screen list = Screen.openList("tsate_declare_config_grs");
        Map<String, String> row = list.list().cells.get(0);
        assertEquals("甲公司", row.get("nsrmc"));
        assertEquals("91110000000000000A", row.get("nsrsbh"));
        assertEquals(DeclareTypeEnum.IIT_ZHSD_SBB.getName(), row.get("sbblx"));
        assertEquals("北京市税务局", row.get("taxorgan"));
        assertEquals("北京市", row.get("taxofficelocation"));
    }
}
