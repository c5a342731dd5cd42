/*
 * Tests two scheduled tasks. YbssFkTask's scheduler entry execute queues nothing in this setup,
 * while doExecute queues a ybssfk request with a fresh message id. DeclareConfigSyncFpyTask
 * re-syncs configs whose sync failed more than an hour ago. setUp enrols NSRSBH with the channel
 * simulation.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class ScheduledTasksTest {

    private static final String NSRSBH = "91110000000000001A";

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        TaxChannel.enrol(NSRSBH);
    }

    @Test
    public void theSchedulerRunIsRefusedWithoutTheLicence() {
        Map<String, Object> params = new HashMap<>();
        params.put("nsrsbh", NSRSBH);
        // execute, the entry the scheduler calls, leaves the send table empty here, unlike
        // doExecute below.
        new YbssFkTask().execute(RequestContext.get(), params);
        assertTrue(Store.all("tsate_msg_send").isEmpty());
    }

    @Test
    public void feedbackRequestCarriesANewIdAndTheScheduleParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("nsrsbh", NSRSBH);
        new YbssFkTask().doExecute(RequestContext.get(), params);
        new YbssFkTask().doExecute(RequestContext.get(), params);
        List<DynamicObject> sent = Store.all("tsate_msg_send");
        assertEquals(2, sent.size());
        JSONObject first = JSON.parseObject(sent.get(0).getString("reqcontent_tag"));
        JSONObject second = JSON.parseObject(sent.get(1).getString("reqcontent_tag"));
        assertEquals("ybssfk", first.getString("key"));
        assertEquals(NSRSBH, first.getString("nsrsbh"));
        // Each run generates a new 32-character messageId, so two runs never share one.
        assertEquals(32, first.getString("messageId").length());
        assertTrue(!first.getString("messageId").equals(second.getString("messageId")));
        assertEquals("1", sent.get(0).getString("status"));
    }

    @Test
    public void configurationsFailedOverAnHourAgoAreSyncedAgain() {
        // Configs with sync status "2" and "1" were modified two hours ago, and one with status
        // "3" ten minutes ago; only the old failed one is synced again, while the recent one keeps
        // "3".
        long old = config("2", new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        long recent = config("3", new Date(System.currentTimeMillis() - 10 * 60 * 1000L));
        long synced = config("1", new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        new DeclareConfigSyncFpyTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(old, "tsate_declare_config").getString("syncstatus"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(recent, "tsate_declare_config").getString("syncstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(synced, "tsate_declare_config").getString("syncstatus"));
    }

    /**
     * Saves a declare config for NSRSBH with the given sync status and modify time, and returns
     * its id.
     */
    private static long config(String syncStatus, Date modifyTime) {
        return (Long) Fixtures.save("tsate_declare_config", "nsrsbh", NSRSBH, "taxmanname", "13800000000", "taxmanpassword", "pw",
                "logintype", "1", "syncstatus", syncStatus, "modifytime", modifyTime).getPkValue();
    }
}
