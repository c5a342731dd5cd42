/*
 * Sends messages through the doCustomService method of the MessageSendPlugin business service,
 * then checks the tsate_msg_send list. The list has one row per message, newest first, and maps
 * supplier codes and message keys to display names. Before each test, TaxChannel is reset and one
 * taxpayer id is enrolled. Sends for that id succeed, while sends for other ids are refused with
 * the channel's message naming the id. A refused send is still recorded and listed beside the
 * successful one, and a list filter on the raw key still finds the row that shows the mapped name.
 */
package kd.taxc.tsate.formplugin.message.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.DispatchServiceHelper;
import taxchannel.TaxChannel;

public class MessageSendListPluginTest {

    @Before
    public void setUp() {
        // Runs before every test through JUnit's @Before, together with the channel reset and the
        // single enrolment below.
        Host.reset();
        TaxChannel.reset();
        TaxChannel.enrol("91110000000000000X");
    }

    /**
     * Builds the parameter map for one send and returns the ApiResult from the dispatch. key
     * selects the message type, supplier selects the channel, and note carries free text that ends
     * up in the request content.
     */
    private static ApiResult send(String key, String supplier, String nsrsbh, String extra) throws InterruptedException {
        // Waits 2 ms so that consecutive sends are not stamped at the same instant; the
        // newest-first order asserted below depends on distinct times.
        Thread.sleep(2);
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("supplier", supplier);
        params.put("nsrsbh", nsrsbh);
        // Every send uses the same one-month period in skssqq and skssqz, so only key, supplier,
        // id and note differ between calls.
        params.put("skssqq", "2026-11-01");
        params.put("skssqz", "2026-11-30");
        params.put("note", extra);
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
    }

    @Test
    public void theListShowsTheRecordedMessagesNewestFirstByName() throws Exception {
        // A 300-character note checks that reqcontent keeps a long request body whole.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        assertTrue(send("verify", "1", "91110000000000000X", longText.toString()).getSuccess());
        // Supplier 99 with key custom is refused, yet the list below still holds two rows, so
        // refused sends are recorded too.
        assertTrue(send("custom", "99", "91110000000000000X", "").getSuccess() == false);
        Screen list = Screen.openList("tsate_msg_send");
        assertEquals(2, list.list().cells.size());
        Map<String, String> newest = list.list().cells.get(0);
        Map<String, String> oldest = list.list().cells.get(1);
        // An unknown supplier and key are shown as they were sent ("99", "custom"), while supplier
        // "1" and key verify show mapped names ("数据校验", data verification).
        assertEquals("99", newest.get("nodetype"));
        assertEquals("custom", newest.get("msgtype"));
        assertEquals("千喜云", oldest.get("nodetype"));
        assertEquals("数据校验", oldest.get("msgtype"));
        assertTrue(oldest.get("reqcontent").contains(longText));
        assertTrue(oldest.get("respcontent").contains("TASK"));
        // The filter takes the raw key verify and matches the row whose displayed msgtype is the
        // mapped name.
        list.filter("msgtype", "verify");
        assertEquals(1, list.list().cells.size());
        assertEquals("数据校验", list.list().cells.get(0).get("msgtype"));
    }

    @Test
    public void messageTypesTheModuleSendsShowByTheirTaskNames() throws Exception {
        send("undo", "1", "91110000000000000X", "");
        send("ybssfk", "1", "91110000000000000X", "");
        Screen list = Screen.openList("tsate_msg_send");
        // ybssfk was sent second, so it is row 0 under newest-first, and it shows as "ybss反馈";
        // undo shows as "申报作废" (declaration voided).
        assertEquals("ybss反馈", list.list().cells.get(0).get("msgtype"));
        assertEquals("申报作废", list.list().cells.get(1).get("msgtype"));
    }

    @Test
    public void theChannelRefusesWhatItCannotTake() throws Exception {
        // This id was never enrolled, so the channel refuses it and the message names the id.
        ApiResult unknown = send("verify", "1", "91000000000000000Y", "");
        assertFalse(unknown.getSuccess());
        assertEquals("纳税人识别号不存在：91000000000000000Y", unknown.getMessage());
        // The map is built by hand without the period or any downLoadYears entry, so for key
        // xydjxz the refusal names the missing downLoadYears.
        Map<String, Object> params = new HashMap<>();
        params.put("key", "xydjxz");
        params.put("supplier", "4");
        params.put("nsrsbh", "91110000000000000X");
        ApiResult missing = (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
        assertEquals("缺少参数：downLoadYears", missing.getMessage());
    }
}
