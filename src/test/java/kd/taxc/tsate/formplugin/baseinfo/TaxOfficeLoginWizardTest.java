/*
 * Walks the three-step login wizard embedded in a saved config. The steps are registration in
 * tsate_tgzh_regist, a code-verified login in tsate_taxoffice_login and adding the hosted account
 * in tsate_add_tgzh. Each child form moves the parent's wizardap step and tabap tab on success, or
 * marks the step as error on failure. setUp calls Fixtures.watchCodes, and tests read the latest
 * issued code through Fixtures.lastCode. The helpers registered and loggedIn chain the earlier
 * steps, so later tests start partway through the wizard.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

/**
 * The login wizard's step forms (register, log in to the bureau, add the hosted account), embedded
 * in the tabs of an opened login configuration.
 */
public class TaxOfficeLoginWizardTest {

    /**
     * Taxpayer number of every login config, also used to look up the QXY enterprise id.
     */
    private static final String NSRSBH = "91110000MA0000001X";

    /**
     * Account 13800000001 with phone 13900000001, created in the bound state.
     */
    private DynamicObject account;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.watchCodes();
        account = Fixtures.tgzh("13800000001", "13900000001", true);
    }

    /**
     * Builds the same map shape that getWizardCurrentStep returns, so whole maps can be compared
     * with equals.
     */
    private static Map<String, Object> step(int step, String status) {
        Map<String, Object> map = new HashMap<>();
        map.put("currentStep", step);
        map.put("currentStatus", status);
        return map;
    }

    private static Map<String, Object> wizard(Screen parent) {
        return ((Wizard) parent.view().getControl("wizardap")).getWizardCurrentStep();
    }

    private static String tab(Screen parent) {
        return ((Tab) parent.view().getControl("tabap")).getActiveTab();
    }

    /** Opens the configuration and registers its account: the wizard then shows the login step. */
    private static Screen registered(DynamicObject config) {
        Screen parent = Screen.openBill("tsate_declare_config", config.getPkValue());
        Screen register = parent.child("tsate_tgzh_regist");
        // operate only queues a client callback (without permission none is queued), and
        // clientCallBack runs it to complete registration.
        register.operate("registe");
        register.clientCallBack();
        return parent;
    }

    /**
     * Registers, requests a code, enters it and sends it, which leaves the wizard at step 1.
     */
    private Screen loggedIn() {
        Screen parent = registered(Fixtures.loginConfig(NSRSBH, "13900000001", account));
        Screen login = parent.child("tsate_taxoffice_login").click("getverificationcode");
        login.set("verificationcode", Fixtures.lastCode()).click("sendverificationcode");
        return parent;
    }

    @Test
    public void registeSavesTheConfigurationRegistersAndShowsTheLoginStep() {
        DynamicObject config = Fixtures.loginConfig(NSRSBH, "13900000001", account);
        Screen parent = Screen.openBill("tsate_declare_config", config.getPkValue());
        // The new name is set only on the open parent, and the stored row shows it after
        // registration.
        parent.set("nsrmc", "甲公司");
        Screen register = parent.child("tsate_tgzh_regist");
        register.operate("registe");
        register.clientCallBack();
        assertEquals("甲公司", Store.find("tsate_declare_config", config.getPkValue()).getString("nsrmc"));
        // accountstatus "1" and a QXY enterprise id for NSRSBH both come out of the register step.
        assertEquals("1", Store.find("tsate_declare_config", config.getPkValue()).getString("accountstatus"));
        assertNotNull(TsateCompanyInfoBusiness.getQyId(NSRSBH, SupplierEnum.QXY));
        assertTrue(parent.ui().isVisible("wizardap"));
        assertEquals(step(0, "process"), wizard(parent));
        assertEquals("dlsj", tab(parent));
        // The login step is prefilled with the config's phone.
        assertEquals("13900000001", parent.child("tsate_taxoffice_login").value("telephone"));
    }

    @Test
    public void registeShowsTheTasksFailureAndNeedsThePermission() {
        DynamicObject config = Fixtures.loginConfig(NSRSBH, "13900000001", account);
        // Clearing taxmanname makes the registration task fail, and the wizard stays hidden.
        config.set("taxmanname", null);
        Store.save(config);
        Screen parent = Screen.openBill("tsate_declare_config", config.getPkValue());
        Screen register = parent.child("tsate_tgzh_regist");
        register.operate("registe");
        register.clientCallBack();
        assertEquals("缺少参数：account", register.ui().last("error"));
        assertFalse(parent.ui().isVisible("wizardap"));

        // With no org permission the register operation is refused before it queues any client
        // callback.
        PermissionServiceHelper.narrow(Collections.<Long>emptyList());
        register.operate("registe");
        assertEquals("当前用户无组织“纳税人" + NSRSBH + "”的“新增”权限，请联系管理员。", register.ui().last("error"));
        assertTrue(register.view().getClientCallBacks().isEmpty());
    }

    @Test
    public void loginWithTheCodeMovesToAddingTheAccount() {
        Screen parent = loggedIn();
        assertEquals(step(1, "process"), wizard(parent));
        assertEquals("tjtgzh", tab(parent));
        Screen add = parent.child("tsate_add_tgzh");
        // The add step is prefilled with the account's tgzh.
        assertEquals("13800000001", add.value("tgzh"));
        // 已登录税局时无需验证码，直接转到下一步
        parent.selectTab("tabap", "dlsj").child("tsate_taxoffice_login").click("getverificationcode");
        assertEquals("已登录税局，无需验证码", parent.child("tsate_taxoffice_login").ui().last("success"));
        assertEquals("tjtgzh", tab(parent));
    }

    @Test
    public void loginNeedsAnElevenDigitPhoneAndTheRightCode() {
        Screen parent = registered(Fixtures.loginConfig(NSRSBH, "13900000001", account));
        Screen login = parent.child("tsate_taxoffice_login");
        // A 7-digit phone is refused before any code is sent, while the +86- form is accepted.
        login.set("telephone", "1390000").click("getverificationcode");
        assertEquals("请输入正确的手机号。", login.ui().last("error"));
        login.set("telephone", "+86-13900000001").click("getverificationcode");
        // Prefixing "x" makes the code wrong, which marks step 0 as error and keeps the login tab.
        login.set("verificationcode", "x" + Fixtures.lastCode()).click("sendverificationcode");
        assertEquals("验证码错误或已失效", login.ui().last("error"));
        assertEquals(step(0, "error"), wizard(parent));
        assertEquals("dlsj", tab(parent));
    }

    @Test
    public void addingTheAccountWithTheCodeFinishesTheWizard() {
        Screen parent = loggedIn();
        Screen add = parent.child("tsate_add_tgzh").click("getverificationcode");
        add.set("verificationcode", Fixtures.lastCode()).click("sendverificationcode");
        // Adding with the right code finishes at step 2 on the tjyz tab and sets the account's
        // registerstatus to yzc.
        assertEquals(step(2, "finish"), wizard(parent));
        assertEquals("tjyz", tab(parent));
        assertEquals("yzc", Store.find("tsate_tgzhpz", account.getPkValue()).getString("registerstatus"));
    }

    @Test
    public void addingNeedsAnElevenDigitAccountAndTheRightCode() {
        Screen parent = loggedIn();
        Screen add = parent.child("tsate_add_tgzh").click("getverificationcode");
        // A 7-digit tgzh is refused first, and then a wrong code marks step 1 as error while
        // registerstatus stays wzc.
        add.set("verificationcode", Fixtures.lastCode()).set("tgzh", "1380000").click("sendverificationcode");
        assertEquals("请输入正确的托管账号。", add.ui().last("error"));
        add.set("tgzh", "13800000001").set("verificationcode", "x").click("sendverificationcode");
        assertEquals("验证码错误或已失效", add.ui().last("error"));
        assertEquals(step(1, "error"), wizard(parent));
        assertEquals("wzc", Store.find("tsate_tgzhpz", account.getPkValue()).getString("registerstatus"));
    }
}
