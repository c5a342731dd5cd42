/*
 * Tests QcDowloadTask, which sends one opening-data download for each tax type an org's tax main
 * card enables, but only to orgs whose channel is QXY or ZWY. Each download is recorded as a QCXZ
 * tsate_declare_record. setUp seeds the levy collect rate that the taxpayer helper's qtsfentity
 * row points to. downloads gathers nodetype:type pairs into a sorted set, so assertions do not
 * depend on send order.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class QcDowloadTaskTest {

    /** The collection rate of the disabled-employment levy. */
    private static final long CJRBZJ = 1494965873226903552L;

    /**
     * Declare types that each channel in these tests is registered for; the task only downloads
     * types that both the channel and the main card cover.
     */
    private static final DeclareTypeEnum[] TYPES = {DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.valueOf("FR0002"),
            DeclareTypeEnum.valueOf("ZDSYBS_YD"), DeclareTypeEnum.valueOf("ZDSYBS_JD"), DeclareTypeEnum.valueOf("TOTF_CJRJYBZJ")};

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.save("bdtaxr_collectrate", "id", CJRBZJ, "number", "cjrjybzj", "name", "残疾人就业保障金");
    }

    /** A taxpayer whose tax main card has VAT, financial statements, key tax sources and the levy enabled. */
    private static long taxpayer(String nsrsbh, long taxOffice) {
        // The nsrsbh serves as both the org name and its tax code.
        long org = Fixtures.taxpayer(nsrsbh, nsrsbh, taxOffice);
        // Loads the tax main card of the org just created, so its categories can be filled in
        // before saving.
        DynamicObject main = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", org)});
        main.set("accountingstandards", 3001L);
        main.set("newrule", "yes");
        DynamicObjectCollection categories = main.getDynamicObjectCollection("categoryentryentity");
        // Each triple gives the taxtype, a period field name and its value; every row is enabled
        // with taxpayertype ybnsr, and the qtsf row sets field "x" to an empty value.
        for (String[] c : new String[][]{{"zzs", "deadline", "aysb"}, {"cwbb", "declareperiod", "ajsb"}, {"zdsy", "declareperiod", "aysb"}, {"qtsf", "x", ""}}) {
            DynamicObject row = categories.addNew();
            row.set("taxtype", c[0]);
            row.set("enable", "1");
            row.set(c[1], c[2]);
            row.set("taxpayertype", "ybnsr");
        }
        // The levy row links the CJRBZJ collect rate with a season period, which is what produces
        // the totf_cjrjybzj download.
        DynamicObject levy = main.getDynamicObjectCollection("qtsfentity").addNew();
        levy.set("collectrate", CJRBZJ);
        levy.set("taxperiod", "season");
        SaveServiceHelper.save(new DynamicObject[]{main});
        return org;
    }

    private static Set<String> downloads() {
        Set<String> sent = new TreeSet<>();
        for (DynamicObject msg : Store.all("tsate_msg_send")) {
            sent.add(msg.getString("nodetype") + ":" + JSON.parseObject(msg.getString("reqcontent_tag")).getString("type"));
        }
        return sent;
    }

    @Test
    public void openingDataDownloadsPerQxyOrZwyOrgOnce() {
        long shanghai = Fixtures.taxOffice(null, "上海市税务局", null);
        long guangdong = Fixtures.taxOffice(null, "广东省税务局", null);
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        taxpayer("91110000000000001A", Fixtures.BEIJING);
        taxpayer("91310000000000002B", shanghai);
        taxpayer("91440000000000003C", guangdong);
        // Three orgs with QXY, ZWY and SZYH channels; the SZYH org should get no download.
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, TYPES);
        Fixtures.channel(SupplierEnum.ZWY, shanghai, TYPES);
        Fixtures.channel(SupplierEnum.SZYH, guangdong, TYPES);
        new QcDowloadTask().doExecute(RequestContext.get(), new HashMap<>());
        Set<String> sent = downloads();
        // Five downloads: the QXY org on node 1 gets zzsybnsr, FR0002, totf_cjrjybzj and one
        // key-tax-source type, while the ZWY org on node 5 gets only zzsybnsr.
        assertEquals(5, sent.size());
        // Only one of the monthly and quarterly key-tax-source types is sent, and the test accepts
        // either.
        assertEquals(true, sent.contains("1:zdsybs_yd") || sent.contains("1:zdsybs_jd"));
        sent.remove("1:zdsybs_yd");
        sent.remove("1:zdsybs_jd");
        assertEquals("[1:FR0002, 1:totf_cjrjybzj, 1:zzsybnsr, 5:zzsybnsr]", sent.toString());
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(5, records.size());
        assertEquals("QCXZ", records.get(0).getString("executetype"));
        // A second run adds no records or messages, so an org and type already downloaded are not
        // requested again.
        new QcDowloadTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals(5, Store.all("tsate_declare_record").size());
        assertEquals(5, Store.all("tsate_msg_send").size());
    }

    @Test
    public void aSmallScaleTaxpayerDownloadsVatFromTheChannelThatServesSmallScaleVat() {
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        long org = taxpayer("91110000000000001A", Fixtures.BEIJING);
        DynamicObject main = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", org)});
        // Row 0 is the zzs category; switching it to xgmnsr makes the task ask for the small-scale
        // VAT type, which this channel serves, and the other categories find no matching channel
        // type.
        main.getDynamicObjectCollection("categoryentryentity").get(0).set("taxpayertype", "xgmnsr");
        SaveServiceHelper.save(new DynamicObject[]{main});
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSXGMNSR);
        new QcDowloadTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals("[1:zzsxgmnsr]", downloads().toString());
    }
}
