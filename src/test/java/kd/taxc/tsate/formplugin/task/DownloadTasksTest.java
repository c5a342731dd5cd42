/*
 * Tests the scheduled credit-level, declaration-matter and tax-assessment download tasks. For each
 * org that qualifies, each task creates one tsate_declare_record and queues one tsate_msg_send
 * whose reqcontent_tag JSON carries the request key and its parameters. setUp clears the host and
 * the channel simulation and creates a Beijing tax office with one taxpayer org. Each test then
 * registers channels through Fixtures.channel, which decides the supplier each org uses, and reads
 * the queued messages back through sent and request.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class DownloadTasksTest {

    private long org;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        org = Fixtures.taxpayer("甲公司", "91110000000000001A", Fixtures.BEIJING);
    }

    private static List<DynamicObject> sent() {
        return Store.all("tsate_msg_send");
    }

    /**
     * Parses the message's stored request JSON so that tests can assert its individual fields.
     */
    private static JSONObject request(DynamicObject msg) {
        return JSON.parseObject(msg.getString("reqcontent_tag"));
    }

    @Test
    public void creditLevelDownloadPerGxsjOrg() {
        Fixtures.channel(SupplierEnum.GXSJ, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        // No downloadyears parameter is given, so the request carries the task's default of 10
        // years.
        new CreditLevelDownLoadTask().doExecute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(1, records.size());
        assertEquals("XYDJXZ", records.get(0).getString("executetype"));
        assertEquals(1, sent().size());
        JSONObject req = request(sent().get(0));
        assertEquals("xydjxz", req.getString("key"));
        assertEquals(10, req.getJSONArray("downLoadYears").size());
        assertEquals("1", sent().get(0).getString("status"));
    }

    @Test
    public void creditLevelRefusesANonNumberOfYears() {
        Fixtures.channel(SupplierEnum.GXSJ, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Map<String, Object> params = new HashMap<>();
        // A non-numeric year count makes the task throw KDException with code "0099" before any
        // record is written, which the empty record table confirms.
        params.put("downloadyears", "ten");
        try {
            new CreditLevelDownLoadTask().doExecute(RequestContext.get(), params);
            fail();
        } catch (KDException e) {
            assertEquals("0099", e.getErrorCode().getCode());
        }
        assertTrue(Store.all("tsate_declare_record").isEmpty());
    }

    @Test
    public void declarationMattersPerPermittedOrgWithASupportingChannel() {
        // The Shanghai org uses a GXSJ channel and the Beijing org a QXY channel; with permission
        // narrowed to these two, only the Beijing org gets a record, with supplier "1".
        long shanghai = Fixtures.taxOffice(null, "上海市税务局", null);
        long other = Fixtures.taxpayer("乙公司", "91310000000000002B", shanghai);
        Fixtures.taxpayer("丙公司", "91110000000000003C", Fixtures.BEIJING); // not permitted
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.GXSJ, shanghai, DeclareTypeEnum.ZZSYBNSR);
        PermissionServiceHelper.narrow(Arrays.asList(org, other));
        new SbsxDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(1, records.size());
        assertEquals(org, records.get(0).getLong("org"));
        assertEquals("SBSXXZ", records.get(0).getString("executetype"));
        JSONObject req = request(sent().get(0));
        assertEquals(1, sent().size());
        assertEquals("sbsxxz", req.getString("key"));
        assertEquals("1", req.getString("supplier"));
        // recordid ties the queued request back to its declare record, and operatorid carries the
        // current user.
        assertEquals(records.get(0).getLong("id"), req.getLongValue("recordid"));
        assertEquals(RequestContext.get().getCurrUserId(), req.getLongValue("operatorid"));
    }

    @Test
    public void taxAssessmentOnlyOnChannels358() {
        // Beijing has both a QXY and an SZYH channel, Shanghai only QXY; the single Beijing record
        // with supplier "3" shows that only the SZYH channel takes this download.
        long shanghai = Fixtures.taxOffice(null, "上海市税务局", null);
        long other = Fixtures.taxpayer("乙公司", "91310000000000002B", shanghai);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.SZYH, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.QXY, shanghai, DeclareTypeEnum.ZZSYBNSR);
        new SzhdxxDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(1, records.size());
        assertEquals(org, records.get(0).getLong("org"));
        assertEquals("SFZHDXX", records.get(0).getString("executetype"));
        JSONObject req = request(sent().get(0));
        assertEquals("sfzhdxx", req.getString("key"));
        assertEquals("3", req.getString("supplier"));
    }
}
