/*
 * Tests that AccountTask checks each declare config's account at the tax channel through the
 * enterprise registered for its nsrsbh, and writes a result text and a check time back onto the
 * config. setUp clears the in-memory host store and the TaxChannel simulation, then builds a
 * taxpayer and a config that holds the login account and password. Each test runs doExecute with
 * parameters that map a config id to an nsrsbh, and then reads the stored config back.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class AccountTaskTest {

    private static final String NSRSBH = "91110000000000000A";
    /**
     * Id of the declare config created in setUp, used as the parameter key that selects which
     * config the task checks.
     */
    private long config;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        long org = Fixtures.taxpayer("甲公司", NSRSBH, Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null));
        config = Fixtures.config(LoginCategoryFormEnum.QYS, org, Fixtures.BEIJING, "taxmanname", "13900000000", "taxmanpassword", "pw");
        // The channel account gets the same password "pw" the config stores, so the check can pass
        // once an enterprise is registered.
        TaxChannel.enrolAccount(NSRSBH, "13900000000", "pw");
    }

    /**
     * Runs the task for this one config and returns the stored checkresult; the non-null
     * accountchecktime assertion shows every run stamps the time, whatever the result.
     */
    private String check() {
        new AccountTask().doExecute(RequestContext.get(), Collections.singletonMap(String.valueOf(config), NSRSBH));
        DynamicObject checked = Store.find("tsate_declare_config", config);
        assertNotNull(checked.getDate("accountchecktime"));
        return checked.getString("checkresult");
    }

    @Test
    public void theAccountOfEachConfigIsCheckedAtTheBureauThroughItsEnterprise() {
        // No tsate_declare_register row exists yet for this nsrsbh, so the result reports a
        // missing enterprise with a null id.
        assertEquals("账密错误：企业不存在：null", check());
        Map<String, Object> enterprise = new HashMap<>();
        enterprise.put("nsrsbh", NSRSBH);
        enterprise.put("account", "13900000000");
        enterprise.put("password", "pw");
        Object qyId = TaxChannel.registerEnterprise(enterprise).data.get("qyId");
        // Links the nsrsbh to the qyId the channel returned, on channel "1"; with this row present
        // the same check now succeeds.
        Fixtures.save("tsate_declare_register", "nsrsbh", NSRSBH, "channel", "1", "qyid", qyId, "authorizationcode", "K1");
        assertEquals("账密正确", check());
        DynamicObject changed = Store.find("tsate_declare_config", config);
        // The channel still holds "pw", so storing "old" gives the password error, which shows
        // each run reads the config's current password.
        changed.set("taxmanpassword", "old");
        Store.save(changed);
        assertEquals("账密错误：密码错误", check());
    }

    @Test
    public void aConfigDeletedSinceTheJobWasSubmittedIsSkipped() {
        Map<String, Object> params = new HashMap<>();
        params.put(String.valueOf(config), NSRSBH);
        // A fresh id that has no stored config; the task must skip it and still check the real
        // config.
        params.put(String.valueOf(Store.newId()), "91110000000000000B");
        new AccountTask().doExecute(RequestContext.get(), params);
        assertEquals("账密错误：企业不存在：null", Store.find("tsate_declare_config", config).getString("checkresult"));
    }
}
