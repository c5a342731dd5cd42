/*
 * Tests that MessageSendTask turns job parameters into a queued tsate_msg_send row, routed by
 * supplier as nodetype and by a message type taken from the flag or the key. A call that names a
 * record and a businessId refreshes that record from the channel's task result. run is a public
 * helper that other tests use to execute dispatched JobInfo parameters the way the scheduler
 * would.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class MessageSendTaskTest {

    private long org;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        org = Fixtures.taxpayer("甲公司", "91110000000000000A", Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null));
    }

    /**
     * Builds a parameter map from alternating key and value arguments; an odd count fails at
     * keysAndValues[i + 1] with an index error.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the dispatched send jobs as the scheduler would once the licence lets them: doExecute with their parameters. */
    public static void run(List<JobInfo> jobs) {
        for (JobInfo job : jobs) {
            new MessageSendTask().doExecute(RequestContext.get(), job.getParams());
        }
    }

    /**
     * Renders each queued message as nodetype/msgtype, in store order, so a whole send sequence
     * can be compared as one list.
     */
    private static List<String> sent() {
        return Store.all("tsate_msg_send").stream().map(m -> m.getString("nodetype") + "/" + m.getString("msgtype")).collect(Collectors.toList());
    }

    @Test
    public void messagesGoToTheServiceTheirFlagOrKeyNames() {
        MessageSendTask task = new MessageSendTask();
        // With only a key, the message type is the key itself, here verify on node 5.
        task.doExecute(RequestContext.get(), map("key", "verify", "supplier", "5", "nsrsbh", "91110000000000000A",
                "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        // The flag maps to a message type of its own: syn_user_1 gives tbyh and syn_sh_1 gives
        // tbsh.
        task.doExecute(RequestContext.get(), map("flag", "syn_user_1", "supplier", "3", "nsrsbh", "91110000000000000A"));
        task.doExecute(RequestContext.get(), map("flag", "syn_sh_1", "supplier", "3", "nsrsbh", "91110000000000000A"));
        // An unrecognised flag sends nothing even though a key is present, which is why four calls
        // give three messages.
        task.doExecute(RequestContext.get(), map("flag", "other", "key", "verify", "supplier", "3", "nsrsbh", "91110000000000000A"));
        assertEquals(java.util.Arrays.asList("5/verify", "3/tbyh", "3/tbsh"), sent());
    }

    @Test
    public void aDirectDeclarationIsSentAndASingporeRefreshStoresItsStatus() {
        DynamicObject declare = Fixtures.save("tcvat_nsrxx", "org", org, "declarestatus", "submitted");
        // The record's channel "7" and its sbbid, which points to the declaration, are all that
        // the directdeclare call below needs.
        DynamicObject record = Fixtures.save("tsate_declare_record", "org", org, "channel", "7", "executetype", "ZLSB", "executestatus", "1",
                "type", "zzsybnsr", "skssqq", new Date(), "skssqz", new Date(), "sbbid", String.valueOf(declare.getPkValue()));
        MessageSendTask task = new MessageSendTask();
        // Only recordid is given, so the node "7" comes from the record's channel; the send also
        // stores a taskid on the record, which is read next.
        task.doExecute(RequestContext.get(), map("key", "directdeclare", "recordid", record.getPkValue()));
        assertEquals(java.util.Arrays.asList("7/directdeclare"), sent());
        String taskId = Store.find("tsate_declare_record", record.getPkValue()).getString("taskid");
        // The refresh runs before the channel task has finished, so executestatus stays "1".
        task.doExecute(RequestContext.get(), map("supplier", "7", "recordid", record.getPkValue(), "businessId", String.valueOf(declare.getPkValue())));
        assertEquals("1", Store.find("tsate_declare_record", record.getPkValue()).getString("executestatus"));

        // Once the channel reports success, the refresh stores executestatus "2", copies the
        // message into deallog and moves the declaration to "declared".
        TaxChannel.finish(taskId, true, "申报成功");
        task.doExecute(RequestContext.get(), map("supplier", "7", "recordid", record.getPkValue(), "businessId", String.valueOf(declare.getPkValue())));
        DynamicObject refreshed = Store.find("tsate_declare_record", record.getPkValue());
        assertEquals("2", refreshed.getString("executestatus"));
        assertEquals("申报成功", refreshed.getString("deallog"));
        assertEquals("declared", Store.find("tcvat_nsrxx", declare.getPkValue()).getString("declarestatus"));
    }
}
