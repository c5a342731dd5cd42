/*
 * Checks the tsate_ckts_hg bill and list. When the current org is a permitted taxpayer, opening
 * the bill defaults org to it and copies its tax number, name and tax office; otherwise those
 * fields stay empty. PermissionServiceHelper.narrow limits which orgs count as permitted, which
 * drives both that default and the org F7. The list fills each row from its own org.
 */
package kd.taxc.tsate.formplugin.ckts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.formplugin.Fixtures;

public class CktsHgFormpluginTest {

    private long office;
    private long orgA;
    private long orgB;

    @Before
    public void setUp() {
        Host.reset();
        office = Fixtures.taxOffice(null, "海淀区税务局", null);
        orgA = Fixtures.taxpayer("甲公司", "91110000A", office);
        orgB = Fixtures.taxpayer("乙公司", "91110000B", office);
    }

    @Test
    public void theFormDefaultsTheOrgAndFillsItsTaxpayerInfo() {
        // The current org is orgB, which was saved after orgA, so the default has to come from the
        // request context.
        RequestContext.get().setOrgId(orgB);
        Screen bill = Screen.openBill("tsate_ckts_hg", null);
        assertEquals(orgB, ((DynamicObject) bill.value("org")).getLong("id"));
        assertEquals("91110000B", bill.value("nsrsbh"));
        assertEquals("乙公司", bill.value("nsrmc"));
        assertEquals(office, ((DynamicObject) bill.value("taxorgan")).getLong("id"));
    }

    @Test
    public void withoutAPermittedTaxpayerOrgTheFieldsStayEmpty() {
        // Only a non-taxpayer org is permitted, so no org is defaulted and nsrsbh stays empty as
        // well.
        PermissionServiceHelper.narrow(Arrays.asList(Fixtures.save("bos_org", "name", "非纳税组织", "enable", "1").getLong("id")));
        Screen bill = Screen.openBill("tsate_ckts_hg", null);
        assertNull(bill.value("org"));
        assertNull(bill.value("nsrsbh"));
    }

    @Test
    public void theOrgF7OffersThePermittedTaxpayerOrgs() {
        // Of the two permitted orgs only orgB is a taxpayer. Narrowing to an empty list afterwards
        // empties the same F7 without reopening the bill.
        long plain = Fixtures.save("bos_org", "name", "非纳税组织", "enable", "1").getLong("id");
        PermissionServiceHelper.narrow(Arrays.asList(orgB, plain));
        Screen bill = Screen.openBill("tsate_ckts_hg", null);
        assertEquals(Arrays.asList(orgB), bill.f7("org").stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        PermissionServiceHelper.narrow(Arrays.asList());
        assertEquals(0, bill.f7("org").size());
    }

    @Test
    public void eachListRowShowsTheTaxpayerInfoOfItsOrg() {
        // The saved rows carry only org; nsrsbh, nsrmc and taxorgan come from that org when the
        // list is shown.
        Fixtures.save("tsate_ckts_hg", "org", orgA);
        Fixtures.save("tsate_ckts_hg", "org", orgB);
        Screen list = Screen.openList("tsate_ckts_hg");
        List<Map<String, String>> cells = list.list().cells;
        assertEquals("91110000A", cells.get(0).get("nsrsbh"));
        assertEquals("乙公司", cells.get(1).get("nsrmc"));
        assertEquals("海淀区税务局", cells.get(1).get("taxorgan"));
    }
}
