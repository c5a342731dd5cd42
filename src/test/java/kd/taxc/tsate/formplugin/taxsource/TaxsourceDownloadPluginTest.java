/*
 * Covers the form that downloads tax sources for chosen taxpayer orgs and tax types. setUp builds
 * three pieces: a top tax office with a QXY channel, org A under a district office below that
 * office, and org B directly under it. The tests show four behaviours: the channel is found
 * through the office parent chain, the org F7 is narrowed by permission, the source-type F7
 * follows the chosen tax types, and download writes one SYXXXZ record per org and tax type.
 */
package kd.taxc.tsate.formplugin.taxsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TaxsourceDownloadPluginTest {

    private long orgA;
    private long orgB;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        long top = Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        orgA = Fixtures.taxpayer("甲公司", "91110000A", Fixtures.taxOffice(null, "海淀区税务局", top));
        orgB = Fixtures.taxpayer("乙公司", "91110000B", top);
        Fixtures.channel(SupplierEnum.QXY, top);
    }

    /**
     * Sorts the primary keys, so F7 contents compare regardless of row order.
     */
    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
    }

    /**
     * Reads a multi-select base data field as the list of ids held in fbasedataid.id.
     */
    private static List<Long> ids(Screen form, String key) {
        return ((List<DynamicObject>) form.value(key)).stream().map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    @Test
    public void downloadSendsOneMessagePerOrgAndTaxCategory() {
        Screen list = Screen.openList("tsate_taxsource");
        list.operate("download");
        Screen form = list.child("tsate_taxsource_download");
        // Opened from the list, the form starts with only org A selected.
        assertEquals(Arrays.asList(orgA), ids(form, "taxorg"));
        form.set("taxorg", new Object[]{orgA, orgB});
        form.set("taxtype", new Object[]{10110L, 10111L});
        // Choosing tax types 10110 and 10111 offers source types 3001, 3002 and 3004.
        assertEquals(Arrays.asList(3001L, 3002L, 3004L), ids(form, "taxsourcetype"));
        form.operate("download");
        // Two orgs times two tax types gives four SYXXXZ records, after which the form closes and
        // the list reports the start.
        assertEquals(4, QueryServiceHelper.query("tsate_declare_record", "id", new QFilter[]{new QFilter("executetype", "=", "SYXXXZ")}).size());
        assertTrue(form.ui().closed);
        assertTrue(list.ui().last("success").startsWith("已开始下载"));
    }

    @Test
    public void theF7sOfferThePermittedTaxpayerOrgsAndTheQxyTaxTypesAndSources() {
        // An enabled org that is not a taxpayer; even though it is permitted, the org F7 does not
        // offer it.
        long plain = Fixtures.save("bos_org", "name", "非纳税组织", "enable", "1").getLong("id");
        PermissionServiceHelper.narrow(Arrays.asList(orgB, plain));
        RequestContext.get().setOrgId(orgB);
        Screen form = Screen.open("tsate_taxsource_download");
        assertEquals(Arrays.asList(orgB), ids(form, "taxorg"));
        assertEquals(Arrays.asList((Object) orgB), pks(form.f7("taxorg")));
        assertEquals(Arrays.asList((Object) 10110L, 10111L, 10112L, 10113L, 10118L, 10119L), pks(form.f7("taxtype")));
        // With no tax type chosen the source-type F7 is empty; choosing 10112 then offers only
        // 3003.
        assertEquals(0, form.f7("taxsourcetype").size());
        form.set("taxtype", new Object[]{10112L});
        assertEquals(Arrays.asList((Object) 3003L), pks(form.f7("taxsourcetype")));
    }

    @Test
    public void anOrgWithoutTheQxyChannelIsRefused() {
        long other = Fixtures.taxOffice(null, "上海市税务局", null);
        long orgC = Fixtures.taxpayer("丙公司", "91310000C", other);
        // Org C's office has only a ZWY channel. With C selected the tax-type F7 is empty and
        // download just shows a tip: no record is saved and the form stays open.
        Fixtures.channel(SupplierEnum.ZWY, other);
        Screen form = Screen.open("tsate_taxsource_download");
        form.set("taxorg", new Object[]{orgA, orgC});
        assertEquals(0, form.f7("taxtype").size());
        form.set("taxtype", new Object[]{10110L});
        form.operate("download");
        assertEquals("当前组织无可用税源下载通道。", form.ui().last("tip"));
        assertEquals(0, QueryServiceHelper.query("tsate_declare_record", "id", null).size());
        assertFalse(form.ui().closed);
    }
}
