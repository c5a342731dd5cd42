/*
 * Tests SbpzDownloadTask, which finds paid declarations for a period that have no voucher of the
 * same tax type in tsate_sbpz_admin. For each one it creates a WSPZ record and queues a wspz
 * download. SKSSQQ and SKSSQZ span the whole previous month, counted from when the class loads.
 * setUp builds a Beijing office with a QXY channel for ZZSYBNSR, which the orgs created in the
 * tests rely on.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class SbpzDownloadTaskTest {

    /**
     * Computed once at class load; a run in March, for example, gives the first and the last day
     * of February.
     */
    private static final Date SKSSQQ = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
    private static final Date SKSSQZ = DateUtils.getLastDateOfMonth(SKSSQQ);

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
    }

    /**
     * Saves a declared VAT declaration with billstatus C for the previous month and the given pay
     * status, and returns its id.
     */
    private static long declaration(long org, String payStatus) {
        return (Long) Fixtures.save("tcvat_nsrxx", "org", org, "templatetype", DeclareTypeEnum.ZZSYBNSR.getId(),
                "type", DeclareTypeEnum.ZZSYBNSR.getCode(), "skssqq", SKSSQQ, "skssqz", SKSSQZ, "sbrq", new Date(),
                "declarestatus", "declared", "paystatus", payStatus, "billstatus", "C").getPkValue();
    }

    @Test
    public void aVoucherDownloadPerPaidDeclarationWithoutAVoucher() {
        long org = Fixtures.taxpayer("甲公司", "91110000000000001A", Fixtures.BEIJING);
        long done = Fixtures.taxpayer("乙公司", "91110000000000002B", Fixtures.BEIJING);
        // org has one paid and one unpaid declaration, and done has one paid declaration that is
        // already covered by a voucher; only org's paid one should download.
        declaration(org, "paid");
        declaration(org, "unpaid");
        declaration(done, "paid");
        Fixtures.save("tsate_sbpz_admin", "org", done, "skssqq", SKSSQQ, "skssqz", SKSSQZ, "taxtype", 10101L, "datasource", "1",
                "name", "申报凭证", "createtime", new Date());
        new SbpzDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(org, record.getLong("org"));
        assertEquals("WSPZ", record.getString("executetype"));
        // taxtype 10101 matches the voucher stored for done, so a voucher suppresses a download
        // only when its tax type matches.
        assertEquals(10101L, record.getLong("taxtype"));
        List<DynamicObject> sent = Store.all("tsate_msg_send");
        assertEquals(1, sent.size());
        JSONObject req = JSON.parseObject(sent.get(0).getString("reqcontent_tag"));
        assertEquals("wspz", req.getString("key"));
        // The voucher name is passed in the wspz field, and recordid links the request to its
        // record.
        assertEquals("申报凭证", req.getString("wspz"));
        assertEquals("10101", req.getString("taxtype"));
        assertEquals(record.getLong("id"), req.getLongValue("recordid"));
        assertEquals("1", sent.get(0).getString("status"));
    }

    @Test
    public void aVoucherOfAnotherTaxDoesNotCountAndAChannelWithoutStrategyIsSkipped() {
        long org = Fixtures.taxpayer("甲公司", "91110000000000001A", Fixtures.BEIJING);
        long shanghai = Fixtures.taxOffice(null, "上海市税务局", null);
        long zwy = Fixtures.taxpayer("乙公司", "91310000000000002B", shanghai);
        Fixtures.channel(SupplierEnum.ZWY, shanghai, DeclareTypeEnum.ZZSYBNSR);
        declaration(org, "paid");
        declaration(zwy, "paid");
        // A voucher of tax type 10110 does not match the VAT declaration, so org still downloads,
        // while the ZWY-channel org gets no record.
        Fixtures.save("tsate_sbpz_admin", "org", org, "skssqq", SKSSQQ, "skssqz", SKSSQZ, "taxtype", 10110L, "datasource", "1",
                "name", "申报凭证", "createtime", new Date());
        new SbpzDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(1, records.size());
        assertEquals(org, records.get(0).getLong("org"));
        assertEquals(1, Store.all("tsate_msg_send").size());
    }
}
