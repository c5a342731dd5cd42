/*
 * Covers the hosted-account bill tsate_tgzhpz. Saving binds the phone through TaxChannel and
 * stores bandstatus and log, and a saved account locks tgzh and channel. Copying resets the
 * statuses, and a disabled channel binds nothing. Assertions read the stored row instead of form
 * values, so they show what save actually wrote.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TaxOfficeTgzhInfoPluginTest {

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
    }

    /**
     * Reads the persisted row, not the form's model.
     */
    private static DynamicObject stored(Object pk) {
        return Store.find("tsate_tgzhpz", pk);
    }

    @Test
    public void savingANewAccountBindsItsPhoneAndLoadingLocksIt() {
        Screen bill = Screen.openBill("tsate_tgzhpz", null);
        // Channel "1" is the tsate_channel row with id 1.
        bill.set("tgzh", "13800000001").set("channel", "1").set("telephone", "13900000001").operate("save");
        Object pk = bill.view().getModel().getDataEntity().getPkValue();
        // The first save binds at once, and tgzh is locked in the same form.
        assertEquals("ybd", stored(pk).getString("bandstatus"));
        assertFalse(bill.ui().isEnabled("tgzh"));
        Screen loaded = Screen.openBill("tsate_tgzhpz", pk);
        assertFalse(loaded.ui().isEnabled("tgzh"));
        assertFalse(loaded.ui().isEnabled("channel"));
    }

    @Test
    public void savingAnExistingAccountUpdatesItsPhone() {
        Object pk = Fixtures.tgzh("13800000001", "13900000001", true).getPkValue();
        Screen bill = Screen.openBill("tsate_tgzhpz", pk);
        // A changed phone is bound again on save.
        bill.set("telephone", "13900000002").operate("save");
        assertEquals("13900000002", stored(pk).getString("telephone"));
        assertEquals("ybd", stored(pk).getString("bandstatus"));
        // 通道商拒绝格式不正确的手机号：记为绑定失败及原因
        bill.set("telephone", "139").operate("save");
        assertEquals("bdsb", stored(pk).getString("bandstatus"));
        assertEquals(TaxChannel.FORMAT_ERROR + "手机号格式不正确：139", stored(pk).getString("log"));
        // An empty phone shows a tip and unbinds (wbd), and registerstatus is wzc.
        bill.set("telephone", "").operate("save");
        assertEquals("【13800000001】托管账号还未绑定个人手机号，若需绑定，需将个人手机号维护完整。", bill.ui().last("tip"));
        assertEquals("wbd", stored(pk).getString("bandstatus"));
        assertEquals("wzc", stored(pk).getString("registerstatus"));
    }

    @Test
    public void aPhoneEnteredWithTheCountryCodeCanBeChanged() {
        Screen bill = Screen.openBill("tsate_tgzhpz", null);
        // A phone saved with the +86- prefix can still be changed and bound again to a plain
        // number.
        bill.set("tgzh", "13800000001").set("channel", "1").set("telephone", "+86-13900000001").operate("save");
        Object pk = bill.view().getModel().getDataEntity().getPkValue();
        bill.set("telephone", "13900000002").operate("save");
        assertEquals("13900000002/ybd", stored(pk).getString("telephone") + "/" + stored(pk).getString("bandstatus"));
    }

    @Test
    public void copyResetsTheStatuses() {
        DynamicObject account = Fixtures.tgzh("13800000001", "13900000001", true);
        account.set("registerstatus", "yzc");
        account.set("log", "ok");
        SaveServiceHelper.save(new DynamicObject[]{account});
        Screen copy = Screen.copyBill("tsate_tgzhpz", account.getPkValue());
        assertEquals("wzc", copy.value("registerstatus"));
        assertEquals("wbd", copy.value("bandstatus"));
        // The copy's log is a single space, while tgzh is kept.
        assertEquals(" ", copy.value("log"));
        assertEquals("13800000001", copy.value("tgzh"));
    }

    @Test
    public void aDisabledChannelBindsNothing() {
        DynamicObject qxy = Store.find("tsate_channel", 1L);
        // Disabling channel 1 makes save show a tip naming the channel and leave bandstatus null.
        qxy.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{qxy});
        Screen bill = Screen.openBill("tsate_tgzhpz", null);
        bill.set("tgzh", "13800000001").set("channel", "1").set("telephone", "13900000001").operate("save");
        assertEquals("【千喜云】通道未启用。", bill.ui().last("tip"));
        assertNull(stored(bill.view().getModel().getDataEntity().getPkValue()).get("bandstatus"));
    }
}
