/*
 * Covers the tsate_tgzhpz list operations tgzhbd (bind) and tgzhjb (unbind) over the selected
 * rows. Each row gets a status change stored in Store and a message, and the messages are joined
 * into one success or error text. Each message ends with the platform line separator.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TaxOfficeTgzhListPluginTest {

    /**
     * Expected messages append this because each row's message ends with the platform line
     * separator.
     */
    private static final String SEP = System.getProperty("line.separator");

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
    }

    private static DynamicObject stored(DynamicObject account) {
        return Store.find("tsate_tgzhpz", account.getPkValue());
    }

    @Test
    public void bindBindsTheSelectedAccountsPhone() {
        // The phone is stored as "+86-13900000001", and the success message shows it without the
        // prefix.
        DynamicObject account = Fixtures.tgzh("13800000001", "+86-13900000001", false);
        Screen list = Screen.openList("tsate_tgzhpz");
        list.select(account.getPkValue()).operate("tgzhbd");
        assertEquals("【13800000001】托管账号【千喜云】通道商绑定个人手机号【13900000001】成功。" + SEP, list.ui().last("success"));
        assertEquals("ybd", stored(account).getString("bandstatus"));
        // 通道商已记下绑定：以该手机号解绑成功
        list.select(account.getPkValue()).operate("tgzhjb");
        assertEquals("wbd", stored(account).getString("bandstatus"));
    }

    @Test
    public void bindRefusesBlankAndBoundPhonesAndStoresTheChannelsRefusal() {
        // A blank phone counts as missing, a bound account is not eligible, and a 7-digit tgzh is
        // refused by the channel.
        DynamicObject blank = Fixtures.tgzh("13800000001", " ", false);
        DynamicObject bound = Fixtures.tgzh("13800000002", "13900000002", true);
        DynamicObject malformed = Fixtures.tgzh("1380000", "13900000003", false);
        Screen list = Screen.openList("tsate_tgzhpz");
        list.select(blank.getPkValue(), bound.getPkValue(), malformed.getPkValue()).operate("tgzhbd");
        String shown = list.ui().last("error");
        assertTrue(shown, shown.contains("【13800000001】托管账号还未绑定个人手机号，若需绑定，需将个人手机号维护完整。"));
        assertTrue(shown, shown.contains("仅支持绑定状态为“未绑定”或“绑定失败”的托管账号执行绑定，【13800000002】托管账号不满足条件。"));
        assertTrue(shown, shown.contains("【1380000】托管账号【千喜云】通道商绑定个人手机号【13900000003】失败，原因：【托管账号格式不正确：1380000】。"));
        // The blank-phone row is also set to bdsb, and the bound row stays ybd.
        assertEquals("bdsb", stored(blank).getString("bandstatus"));
        assertEquals("ybd", stored(bound).getString("bandstatus"));
        assertEquals("bdsb", stored(malformed).getString("bandstatus"));
        // The channel's reason is stored in log as well as shown.
        assertEquals("托管账号格式不正确：1380000", stored(malformed).getString("log"));
    }

    @Test
    public void unbindUnbindsBoundRowsOnly() {
        DynamicObject bound = Fixtures.tgzh("13800000001", "13900000001", true);
        DynamicObject unbound = Fixtures.tgzh("13800000002", "13900000002", false);
        Screen list = Screen.openList("tsate_tgzhpz");
        // Only ybd rows unbind; the unbound row gets an error and keeps wbd.
        list.select(bound.getPkValue(), unbound.getPkValue()).operate("tgzhjb");
        assertEquals("【13800000002】托管账号无法解绑，仅支持绑定状态为‘已绑定’的数据解绑。" + SEP, list.ui().last("error"));
        assertEquals("wbd", stored(bound).getString("bandstatus"));
        // Unbinding also resets registerstatus to wzc.
        assertEquals("wzc", stored(bound).getString("registerstatus"));
        assertEquals("wbd", stored(unbound).getString("bandstatus"));
    }

    @Test
    public void aRefusedUnbindStaysAnErrorWhenALaterRowUnbinds() {
        // Saved directly as ybd, so TaxChannel holds no binding for it and refuses the unbind.
        DynamicObject refused = Fixtures.save("tsate_tgzhpz", "tgzh", "13800000003", "channel", "1", "telephone", "13900000003", "bandstatus", "ybd");
        DynamicObject bound = Fixtures.tgzh("13800000001", "13900000001", true);
        Screen list = Screen.openList("tsate_tgzhpz");
        list.select(refused.getPkValue(), bound.getPkValue()).operate("tgzhjb");
        // A later row's success does not replace the refusal, so the error text lists only the
        // refused row.
        assertEquals("托管账号13800000003未绑定手机号13900000003" + SEP, list.ui().last("error"));
        assertEquals("ybd/wbd", stored(refused).getString("bandstatus") + "/" + stored(bound).getString("bandstatus"));
    }
}
