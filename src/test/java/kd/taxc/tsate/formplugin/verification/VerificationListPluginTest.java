/*
 * Covers the tax type verification list, whose rows are per-org tsate_taxtype_verify entries
 * carrying an info type, a compare status and an update status. Info type 0 rows are tax and fee
 * items, shown with tax item columns and the updatetaxtype button. Type 1 rows are filing items,
 * shown with zlbszlmc and updaterecordinfo. setUp resets the host and the channel and builds two
 * taxpayer orgs under one office. The tests cover the org default and permission filter, the
 * detail link, the refresh that syncs running download records through the channel, the download
 * child form, and the compare and update operations with their selection rules.
 */
package kd.taxc.tsate.formplugin.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class VerificationListPluginTest {

    private long orgA;
    private long orgB;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        long office = Fixtures.taxOffice(null, "海淀区税务局", null);
        orgA = Fixtures.taxpayer("甲公司", "91110000A", office);
        orgB = Fixtures.taxpayer("乙公司", "91110000B", office);
    }

    /** A downloaded tax and fee item (info type "0") of an org with its compare and update states. */
    private static Object item(long org, String pm, String taxrate, String compare, String update) {
        // Each call saves a new row for tax item 10110, with its sub-item found or created by
        // name.
        return Fixtures.save("tsate_taxtype_verify", "org", org, "infotype", "0", "zsxm", 10110L, "zspm", pm(pm),
                "taxrate", new BigDecimal(taxrate), "comparestatus", compare, "updatestatus", update).getPkValue();
    }

    /** The tax sub-item (collect rate) of a name, added once. */
    private static Object pm(String name) {
        // The sub-item is looked up by name first, so rows that use the same name share one
        // collect rate.
        DynamicObject found = BusinessDataServiceHelper.loadSingle("bdtaxr_collectrate", "id", new QFilter[]{new QFilter("name", "=", name)});
        return found != null ? found.getPkValue() : Fixtures.save("bdtaxr_collectrate", "name", name).getPkValue();
    }

    private static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "tsate_taxtype_verify");
    }

    @Test
    public void theListOpensOnTheFirstOrgWithTaxItemColumnsAndButtons() {
        item(orgA, "P1", "0.012", "same", "undo");
        item(orgB, "P1", "0.012", "same", "undo");
        Screen list = Screen.openList("tsate_taxtype_verify");
        // Only org A's row shows, because the list opens filtered to the first org.
        assertEquals(1, list.list().getRows().size());
        assertTrue(list.ui().isVisible("updatetaxtype"));
        assertFalse(list.ui().isVisible("updaterecordinfo"));
        assertTrue(list.list().cells.get(0).containsKey("taxrate"));
        assertFalse(list.list().cells.get(0).containsKey("zlbszlmc"));
        // The taxmaininfo column holds a fixed link label rather than row data.
        assertEquals("详情", list.list().cells.get(0).get("taxmaininfo"));
    }

    @Test
    public void theInfoTypeSearchSwapsTheColumnsAndButtons() {
        Fixtures.save("tsate_taxtype_verify", "org", orgA, "infotype", "1", "zlbszlmc", "财务报表");
        // Filtering to info type 1 swaps in the filing-item columns and button; clearing the
        // filter brings back the type 0 layout.
        Screen list = Screen.openList("tsate_taxtype_verify").filter("infotype", "1");
        assertEquals("财务报表", list.list().cells.get(0).get("zlbszlmc"));
        assertFalse(list.list().cells.get(0).containsKey("zsxm.name"));
        assertTrue(list.ui().isVisible("updaterecordinfo"));
        assertFalse(list.ui().isVisible("updatetaxtype"));
        list.filter("infotype");
        assertTrue(list.list().cells.get(0).containsKey("zsxm.name"));
        assertTrue(list.ui().isVisible("updatetaxtype"));
    }

    @Test
    public void anInfoTypeFilterWithoutADefaultOpensOnTheTaxItemButtons() {
        // The form metadata is edited in place so the second filter has no default value, and it
        // is restored in finally because the change is made on the loaded metadata itself.
        JSONArray filters = Meta.form("tsate_taxtype_verify").getJSONArray("filters");
        filters.set(1, "infotype");
        try {
            Screen list = Screen.openList("tsate_taxtype_verify");
            assertTrue(list.ui().isVisible("updatetaxtype"));
            assertFalse(list.ui().isVisible("updaterecordinfo"));
        } finally {
            filters.set(1, "infotype=0");
        }
    }

    @Test
    public void theOrgFilterOffersAndTheListKeepsToThePermittedOrgs() {
        item(orgA, "P1", "0.012", "same", "undo");
        item(orgB, "P1", "0.012", "same", "undo");
        // With only org B permitted, the org filter offers one item and defaults to it, and the
        // list keeps to B's row. An empty permission list leaves the list empty.
        PermissionServiceHelper.narrow(Arrays.asList(orgB));
        Screen list = Screen.openList("tsate_taxtype_verify");
        CommonFilterColumn org = (CommonFilterColumn) list.list().getCommonFilterColumns().get(0);
        assertEquals(1, org.getComboItems().size());
        assertEquals(String.valueOf(orgB), org.getDefaultValues().get(0));
        list.filter("org.id");
        assertEquals(1, list.list().getRows().size());
        assertEquals(orgB, list.list().getRows().get(0).getLong("org.id"));
        PermissionServiceHelper.narrow(Collections.emptyList());
        assertTrue(Screen.openList("tsate_taxtype_verify").list().getRows().isEmpty());
    }

    @Test
    public void theDetailLinkOpensTheTaxInfoHomeUnlessTheTaxOrgIsDisabled() {
        Object pk = item(orgA, "P1", "0.012", "same", "undo");
        Screen list = Screen.openList("tsate_taxtype_verify");
        // The link passes the row's org as listOrgId. Once the tax org's status is set to 0, the
        // same link only shows a tip and opens nothing.
        list.link("taxmaininfo", pk);
        FormShowParameter shown = list.ui().shownForms.get(0);
        assertEquals("tctb_tax_info_home", shown.getFormId());
        assertEquals(String.valueOf(orgA), shown.getCustomParams().get("listOrgId"));
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(orgA, "bastax_taxorg");
        taxorg.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{taxorg});
        list.link("taxmaininfo", pk);
        assertEquals("税务组织编码和税务组织信息未启用，请先启用。", list.ui().last("tip"));
        assertEquals(1, list.ui().shownForms.size());
    }

    @Test
    public void refreshQueriesTheRunningDownloadsAtTheirChannel() {
        // A sfzhdxx task for supplier 1 is opened at the channel and finished after both records
        // are saved. On refresh the record holding its id moves to 2, while the record with no
        // declarechannel stays at 1.
        Map<String, Object> request = new HashMap<>();
        request.put("supplier", "1");
        request.put("key", "sfzhdxx");
        request.put("nsrsbh", "91110000A");
        String taskId = TaxChannel.request(request).taskId;
        Object running = Fixtures.save("tsate_declare_record", "org", orgA, "declarechannel", 1L, "tasktype", 1009L,
                "executestatus", "1", "taskid", taskId).getPkValue();
        Object noChannel = Fixtures.save("tsate_declare_record", "org", orgA, "tasktype", 1009L, "executestatus", "1").getPkValue();
        TaxChannel.finish(taskId, true, null);
        Screen.openList("tsate_taxtype_verify").itemClick("tblrefresh");
        assertEquals("2", BusinessDataServiceHelper.loadSingle(running, "tsate_declare_record").getString("executestatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(noChannel, "tsate_declare_record").getString("executestatus"));
    }

    @Test
    public void refreshSendsARecordWithoutATaskWithItsOrgsTaxpayerNumberAndFailsOneTheChannelRefuses() {
        Object noTask = Fixtures.save("tsate_declare_record", "org", orgA, "declarechannel", 1L, "tasktype", 1009L, "executestatus", "1").getPkValue();
        Object refused = Fixtures.save("tsate_declare_record", "org", orgB, "declarechannel", 1L, "tasktype", 1009L, "executestatus", "1").getPkValue();
        // The channel is reset and only org A's taxpayer number is enrolled. On refresh, A's
        // record without a task is sent and gets a processing task, while B's is refused and set
        // to 3 with the channel's message in deallog.
        TaxChannel.reset();
        TaxChannel.enrol("91110000A");
        Screen.openList("tsate_taxtype_verify").itemClick("tblrefresh");
        DynamicObject sent = BusinessDataServiceHelper.loadSingle(noTask, "tsate_declare_record");
        assertEquals("processing", TaxChannel.task(sent.getString("taskid")).get("status"));
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(refused, "tsate_declare_record");
        assertEquals("3/纳税人识别号不存在：91110000B", failed.getString("executestatus") + "/" + failed.getString("deallog"));
    }

    @Test
    public void downloadOpensTheDownloadFormForTheOrgAndRefreshesOnReturn() {
        Screen list = Screen.openList("tsate_taxtype_verify");
        list.operate("zlxz");
        // The child form receives the current org as its org parameter; closing it reloads the
        // list, which then shows the row saved in the meantime.
        Screen form = list.child("tsate_verify_download");
        assertEquals(String.valueOf(orgA), form.view().getFormShowParameter().getCustomParams().get("org"));
        item(orgA, "P1", "0.012", "same", "undo");
        form.closeWith(null);
        assertEquals(1, list.list().getRows().size());
    }

    @Test
    public void compareTakesAllFailuresOfAnOrgAtOnce() {
        Object a1 = item(orgA, "P1", "0.012", "fail", "undo");
        Object a2 = item(orgA, "P2", "0.012", "fail", "fail");
        Object b1 = item(orgB, "P1", "0.012", "fail", "undo");
        item(orgB, "P2", "0.012", "fail", "undo");
        Object same = item(orgA, "P3", "0.012", "same", "undo");
        Fixtures.save("tctb_taxtype_card", "org", orgA, "infotype", "0", "zsxm", 10110L, "zspm", pm("P1"), "taxrate", new BigDecimal("0.0120"));
        Screen list = Screen.openList("tsate_taxtype_verify");
        // The checks run in order. An empty selection gives a tip, and a selected row not in fail
        // gives an error. Beyond that, each org's failed rows must be chosen together: with a1 and
        // b1 both orgs miss a row and an operation result form opens, while with a1, a2 and b1
        // only org B misses one and the error names it.
        list.select().operate("comparedata");
        assertEquals("请先选择需要执行的记录。", list.ui().last("tip"));
        list.select(a1, same).operate("comparedata");
        assertTrue(list.ui().last("error").startsWith("仅差异比对结果为“比对失败”"));
        list.select(a1, b1).operate("comparedata");
        assertEquals("bos_operationresult", list.ui().shownForms.get(0).getFormId());
        list.select(a1, a2, b1).operate("comparedata");
        assertTrue(list.ui().last("error").endsWith(":乙公司"));
        // With all of org A's failures chosen, the compare runs. P1 matches the card's rate,
        // 0.0120 against 0.012, and becomes same. P2 has no card entry and becomes diff. B's row
        // is untouched.
        list.select(a1, a2).operate("comparedata");
        assertEquals("数据比对中，请稍后刷新界面查看比对结果。", list.ui().last("success"));
        assertEquals("same", load(a1).getString("comparestatus"));
        assertEquals("diff", load(a2).getString("comparestatus"));
        assertEquals("fail", load(b1).getString("comparestatus"));
    }

    @Test
    public void updateWritesTheDifferingItemsOntoTheCard() {
        Object diff = item(orgA, "P1", "0.012", "diff", "undo");
        Object updated = item(orgA, "P2", "0.03", "diff", "success");
        Screen list = Screen.openList("tsate_taxtype_verify");
        // Adding a row whose update already succeeded is refused with the compare-result error.
        // The diff row alone is then written onto org A's card with rate 0.012 and marked success.
        list.select(diff, updated).operate("updatetaxtype");
        assertTrue(list.ui().last("error").startsWith("仅差异比对结果为“有差异”"));
        list.select(diff).operate("updatetaxtype");
        assertEquals("数据更新中，请稍后刷新界面查看更新状态。", list.ui().last("success"));
        assertEquals("success", load(diff).getString("updatestatus"));
        DynamicObject card = BusinessDataServiceHelper.loadSingle("tctb_taxtype_card", "taxrate,zspm", new QFilter[]{new QFilter("org", "=", orgA)});
        assertEquals(new BigDecimal("0.012"), card.getBigDecimal("taxrate"));
    }
}
