/*
 * Drives the declaration-config bill form: it checks defaults taken from the request org,
 * refilling when org changes, fields shown or required per login type, F7 lookups, tab embedding
 * and what save sends to channels. setUp makes 甲公司 (under Haidian, under Beijing) the current org
 * and 乙公司 a Shanghai taxpayer. Beijing gets a QXY base with login types 1, 3 and 7 and Shanghai a
 * YZF base with type 2. QXY and YZF channels are added for Beijing and a YZF channel for Shanghai.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class DeclareInfoConfigPluginTest {

    /**
     * Used both as the Shanghai office id and as 乙公司's tax office.
     */
    private static final long SHANGHAI = 31000000000L;
    private long orgB;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        Fixtures.taxOffice(SHANGHAI, "上海市税务局", null);
        // Setting the request org is what makes 甲公司 the default org of a new bill.
        RequestContext.get().setOrgId(Fixtures.taxpayer("甲公司", "91110000000000000A", Fixtures.taxOffice(null, "海淀区税务局", Fixtures.BEIJING)));
        orgB = Fixtures.taxpayer("乙公司", "91310000000000000B", SHANGHAI);
        Fixtures.declareBase(Fixtures.BEIJING, SupplierEnum.QXY, "1,3,7", DeclareTypeEnum.ZZSYBNSR);
        Fixtures.declareBase(SHANGHAI, SupplierEnum.YZF, "2", DeclareTypeEnum.YHS);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.YZF, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.YZF, SHANGHAI, DeclareTypeEnum.YHS);
    }

    /**
     * Values offered by the logintype combo, in display order.
     */
    private static List<String> loginTypes(Screen form) {
        return form.ui().comboItems.get("logintype").stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    private static List<String> names(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    public void opensWithTheDefaultOrgAndRefillsOnOrgChange() {
        // A null pk opens a new bill.
        Screen form = Screen.openBill("tsate_declare_config", null);
        assertEquals("甲公司", form.value("nsrmc"));
        assertEquals("91110000000000000A", form.value("nsrsbh"));
        assertEquals("北京市税务局", ((DynamicObject) form.value("taxorgan")).getString("name"));
        assertEquals(DeclareTypeEnum.ZZSYBNSR.getName(), form.value("sbblx"));
        // The offered types come from Beijing's base "1,3,7", and the first one, "1", becomes the
        // default.
        assertEquals(Arrays.asList("1", "3", "7"), loginTypes(form));
        assertEquals("1", form.value("logintype"));
        // Switching to 乙 refills from Shanghai: YHS, type "2", and the page cache maps orgB's id
        // to its suppliers, only YZF.
        form.set("org", orgB);
        assertEquals("上海市税务局", ((DynamicObject) form.value("taxorgan")).getString("name"));
        assertEquals("乙公司", form.value("nsrmc"));
        assertEquals(DeclareTypeEnum.YHS.getName(), form.value("sbblx"));
        assertEquals("2", form.value("logintype"));
        assertEquals("{\"" + orgB + "\":[\"YZF\"]}", form.view().getPageCache().get("cache_key_supplier"));
    }

    @Test
    public void loginTypeSpecificSubjectNewPageAndSyncShowAndRequireTheirFields() {
        // The parameter is set only while the form opens and is cleared right after, yet synctofpy
        // stays visible.
        SystemParamUtil.setAppParameter("bdm", "syncaccountway", 100000L, "1");
        Screen form = Screen.openBill("tsate_declare_config", null);
        SystemParamUtil.setAppParameter("bdm", "syncaccountway", 100000L, null);
        assertTrue(form.ui().isVisible("synctofpy"));
        // Unticking synctofpy sets syncstatus to "0".
        form.set("synctofpy", false);
        assertEquals("0", form.value("syncstatus"));
        assertTrue(form.ui().mustInput.get("telephone"));
        // Type 3 requires capassword and jgport, while type 7 drops jgport and shows
        // specificsubjectlogin as required.
        form.set("logintype", "3");
        assertTrue(form.ui().isVisible("capassword") && form.ui().mustInput.get("capassword") && form.ui().mustInput.get("jgport"));
        form.set("logintype", "7");
        assertFalse(form.ui().mustInput.get("jgport"));
        assertTrue(form.ui().isVisible("specificsubjectlogin") && form.ui().mustInput.get("specificsubjectlogin"));
        assertFalse(form.ui().isEnabled("taxofficelocation"));
        // Ticking specificsubjectlogin defaults specificsubjecttype to "1" and enables
        // taxofficelocation as required.
        form.set("specificsubjectlogin", true);
        assertEquals("1", form.value("specificsubjecttype"));
        assertTrue(form.ui().isEnabled("taxofficelocation") && form.ui().mustInput.get("taxofficelocation"));
        // newpage relabels taxmanname and hides telephone.
        form.set("newpage", true);
        assertEquals("个人用户名", form.ui().captions.get("taxmanname"));
        assertFalse(form.ui().isVisible("telephone"));
        // Returning to type 1 resets specificsubjectlogin to false and hides both it and
        // tgzhconfig.
        form.set("logintype", "1");
        assertEquals(Boolean.FALSE, form.value("specificsubjectlogin"));
        assertFalse(form.ui().isVisible("specificsubjectlogin") || form.ui().isVisible("tgzhconfig"));
    }

    @Test
    public void f7sOfferTaxpayerOrgsTopTaxOfficesAndAccountsOnlyWithAUserName() {
        // 丙部门 is an enabled bos_org but not a taxpayer, so the org F7 still offers only 甲 and 乙.
        Fixtures.save("bos_org", "number", "C", "name", "丙部门", "enable", "1");
        Fixtures.save("tsate_tgzhpz", "name", "托管账号1");
        Screen form = Screen.openBill("tsate_declare_config", null);
        assertEquals(Arrays.asList("甲公司", "乙公司"), names(form.f7("org")));
        // Only top offices appear in the taxorgan lookup; Haidian is left out.
        assertEquals(Arrays.asList("北京市税务局", "上海市税务局"), names(form.f7("taxorgan")));
        // With taxmanname empty the account F7 returns nothing and shows an error.
        assertTrue(form.f7("tgzhconfig").isEmpty());
        assertEquals("请先维护【个人用户名】。", form.ui().last("error"));
        form.set("taxmanname", "13900000000");
        assertEquals(Arrays.asList("托管账号1"), names(form.f7("tgzhconfig")));
    }

    @Test
    public void selectingATabEmbedsItsStepForm() {
        // The embedded step form's target key equals the selected tab key.
        Screen form = Screen.openBill("tsate_declare_config", null).selectTab("tabap", "dlsj");
        assertEquals("dlsj", form.child("tsate_taxoffice_login").view().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    public void saveSendsTheConfigurationToEachNonQxyChannelAndShowsAFailure() {
        Screen tree = Screen.openList("tsate_declare_config_all");
        // tnew on the tree list opens the bill as a child form.
        tree.operate("tnew");
        Screen form = tree.child("tsate_declare_config").set("taxmanname", "13900000000");
        form.itemClick("btn_save");
        assertEquals(1, Store.all("tsate_declare_config").size());
        // Beijing has QXY and YZF channels, yet save writes exactly one message, nodetype 2 and
        // msgtype verify.
        assertEquals(Arrays.asList("2/verify"), Store.all("tsate_msg_send").stream()
                .map(m -> m.getString("nodetype") + "/" + m.getString("msgtype")).collect(Collectors.toList()));
        // Type 7 with specificsubjectlogin makes save ask for confirmation about creating an
        // account, and answering No sends nothing more.
        form.set("logintype", "7").set("specificsubjectlogin", true).itemClick("btn_save");
        assertTrue(form.ui().last("confirm").contains("创建账号"));
        form.confirm(MessageBoxResult.No);
        assertEquals(1, Store.all("tsate_msg_send").size());
        TaxChannel.reset();
        // After TaxChannel.reset, answering Yes shows YZF's error about the unknown taxpayer
        // number, while the config stays saved with specificsubjectlogin true.
        form.itemClick("btn_save").confirm(MessageBoxResult.Yes);
        assertEquals("云帐房:纳税人识别号不存在：91110000000000000A", form.ui().last("error"));
        assertTrue(Store.all("tsate_declare_config").get(0).getBoolean("specificsubjectlogin"));
    }
}
