/*
 * Drives the tsate_sbpz_zlxz dialog that submits direct-download tasks. The user picks orgs, the
 * declare channel they share, task types, a declare type and a tax period, and btnok writes
 * tsate_declare_record rows. setUp builds two top-level tax offices and a district office under
 * the first, and three taxpayers: two reach the first office and one sits under the second. Each
 * top office gets its own channel, and orgA becomes the current org. Tests check records per task
 * and tax type, that the dispatched job gives each record its own channel task, refusal and
 * restore of orgs with no common channel, field visibility that follows channel and task type, and
 * btnok's refusals, which write nothing and keep the dialog open.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import static kd.taxc.tsate.formplugin.sbpzgl.SbpzDownloadPluginTest.ADMIN;
import static kd.taxc.tsate.formplugin.sbpzgl.SbpzDownloadPluginTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobClient;
import kd.bos.service.ServiceFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import kd.taxc.tsate.formplugin.task.MessageSendTaskTest;
import taxchannel.TaxChannel;

public class DeclareDownloadPluginTest {

    /**
     * Form id of the dialog, used both to open it directly and to find it as a child of the list.
     */
    private static final String ZLXZ = "tsate_sbpz_zlxz";
    /**
     * Task-type pks the tests select; records created for WSPZ carry executetype "WSPZ", and those
     * for SBBFILE carry "SBBFILE".
     */
    private static final long WSPZ = 1010L;
    private static final long SBBFILE = 1022L;

    /**
     * orgA and orgB both reach the office holding the QXY channel, while orgC only reaches the ZWY
     * one, which is what the shared-channel checks rely on.
     */
    private long orgA;
    private long orgB;
    private long orgC;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        long beijing = Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        long shanghai = Fixtures.taxOffice(31000000000L, "上海市税务局", null);
        // orgA's own office is a district office whose parent is beijing, yet the dialog resolves
        // channel 1 for it, so the channel is found through the parent office.
        orgA = Fixtures.taxpayer("甲公司", "91110000MA00000001", Fixtures.taxOffice(null, "北京市海淀区税务局", beijing));
        orgB = Fixtures.taxpayer("乙公司", "91110000MA00000002", beijing);
        orgC = Fixtures.taxpayer("丙公司", "91310000MA00000003", shanghai);
        Fixtures.channel(SupplierEnum.QXY, beijing, DeclareTypeEnum.FCSCZTDSYS);
        Fixtures.channel(SupplierEnum.ZWY, shanghai, DeclareTypeEnum.YHS);
        Fixtures.declareBase(beijing, SupplierEnum.QXY, "1", DeclareTypeEnum.FCSCZTDSYS);
        // The dialog defaults its orgs to this current org, which is why the first test expects
        // exactly [orgA].
        RequestContext.get().setOrgId(orgA);
    }

    /**
     * Reads the orgs multi-basedata collection and returns each entry's fbasedataid_id, that is,
     * the org pks in order.
     */
    private static List<Object> orgs(Screen form) {
        return form.view().getModel().getDataEntity().getDynamicObjectCollection("orgs").stream()
                .map(o -> o.get("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Returns the pk of the chosen declare channel, or null when none is set, as after clearing
     * all orgs.
     */
    private static Object channel(Screen form) {
        DynamicObject channel = (DynamicObject) form.value("declarechannel");
        return channel == null ? null : channel.getPkValue();
    }

    /**
     * Maps F7 or list rows to their name field, keeping order, so option lists can be compared
     * directly.
     */
    private static List<String> names(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    public void zlxzCreatesARecordPerTaskAndSplitsTheHouseAndLandDeclarationThenTellsTheList() {
        Screen list = Screen.openList(ADMIN);
        list.operate("zlxz");
        Screen form = list.child(ZLXZ);
        assertEquals(Arrays.asList((Object) orgA), orgs(form));
        assertEquals(1L, channel(form));
        // With the QXY channel, the tasktype F7 offers four task names.
        assertEquals(Arrays.asList("申报凭证", "申报记录", "扣款记录", "申报表文件"), names(form.f7("tasktype")));
        // set returns the form, so one chain fills two task types, the house-and-land declare type
        // and a first-quarter period.
        form.set("tasktype", new Object[]{WSPZ, SBBFILE}).set("declaretype", "fcscztdsys")
                .set("skssqq", day("2024-01-01")).set("skssqz", day("2024-03-31"));
        form.click("btnok");

        List<DynamicObject> records = Store.all("tsate_declare_record");
        // Two task types times two tax types give four records, grouped by task: WSPZ, WSPZ, then
        // SBBFILE, SBBFILE.
        assertEquals(Arrays.asList("WSPZ", "WSPZ", "SBBFILE", "SBBFILE"), records.stream().map(r -> r.getString("executetype")).collect(Collectors.toList()));
        // The house-and-land declare type splits into two tax types, 10112 then 10110, repeated
        // for each task.
        assertEquals(Arrays.asList(10112L, 10110L, 10112L, 10110L), records.stream().map(r -> r.getLong("taxtype")).collect(Collectors.toList()));
        DynamicObject wspz = records.get(0);
        assertEquals("1", wspz.getString("executestatus"));
        assertEquals("fcscztdsys", wspz.getString("type"));
        assertEquals(orgA, wspz.getLong("org"));
        // The WSPZ record's task context carries pztype "2" under xzpz.
        assertEquals("{\"xzpz\":{\"pztype\":\"2\"}}", wspz.getString("taskcontext_tag"));
        assertNotNull(wspz.getString("billno"));
        // billno values must come from the code rule, so the number the rule issues next is not
        // held by any record already saved.
        String next = ServiceFactory.getService(ICodeRuleService.class).getNumber("tsate_declare_record", null, null);
        assertFalse(records.stream().anyMatch(r -> next.equals(r.getString("billno"))));
        assertTrue(form.ui().closed);
        // On success the dialog closes and the parent list, not the dialog, shows the success
        // message.
        assertEquals("申报凭证下载任务提交成功。", list.ui().last("success"));
    }

    @Test
    public void theSplitJobSendsEachTaxOnceAndEachRecordKeepsItsChannelTask() {
        Screen form = Screen.open(ZLXZ);
        form.set("tasktype", new Object[]{WSPZ}).set("declaretype", "fcscztdsys")
                .set("skssqq", day("2024-01-01")).set("skssqz", day("2024-03-31"));
        // Counts the jobs already dispatched, so that only the jobs btnok adds are run below.
        int before = JobClient.dispatched().size();
        form.click("btnok");
        // Runs the new jobs through MessageSendTaskTest.run, after which each record carries a
        // taskid of a channel task.
        MessageSendTaskTest.run(JobClient.dispatched().subList(before, JobClient.dispatched().size()));
        List<String> taxtypes = Store.all("tsate_declare_record").stream()
                .map(r -> String.valueOf(TaxChannel.task(r.getString("taskid")).get("taxtype"))).collect(Collectors.toList());
        // One WSPZ task split over two tax types yields two channel tasks, each with the tax type
        // of its own record.
        assertEquals(Arrays.asList("10112", "10110"), taxtypes);
    }

    @Test
    public void orgsWithoutASharedChannelAreRefusedAndRestored() {
        Screen form = Screen.open(ZLXZ);
        // All three taxpayers are offered, whatever their channel.
        assertEquals(3, form.f7("orgs").size());
        form.set("orgs", new Object[]{orgA, orgB});
        assertEquals(1L, channel(form));
        try {
            // Setting orgs from an array surfaces the refusal as a thrown KDBizException.
            form.set("orgs", new Object[]{orgA, orgC});
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("只支持相同通道的多组织下载申报凭证"));
        }
        // Setting the same pair from a List does not throw; it reports the error through the ui
        // and puts orgs back to the earlier [orgA, orgB].
        form.set("orgs", Arrays.asList(orgA, orgC));
        assertEquals(Arrays.asList((Object) orgA, orgB), orgs(form));
        assertTrue(form.ui().last("error").startsWith("只支持相同通道的多组织下载申报凭证"));

        form.set("orgs", new Object[]{orgC});
        // orgC alone resolves to channel 5, and an empty selection leaves no channel and an empty
        // channel F7.
        assertEquals(5L, channel(form));
        form.set("orgs", new Object[0]);
        assertEquals(null, channel(form));
        assertTrue(form.f7("declarechannel").isEmpty());
    }

    @Test
    public void theDeclareTypeTaxTypeAndDeclareDateFieldsFollowTheChannelAndTaskType() {
        Screen form = Screen.open(ZLXZ);
        // Before any task type is chosen, declaretype is visible and required, while taxtype and
        // declaredate stay hidden.
        assertTrue(form.ui().isVisible("declaretype"));
        assertTrue(form.ui().mustInput.get("declaretype"));
        assertFalse(form.ui().isVisible("taxtype"));
        assertFalse(form.ui().isVisible("declaredate"));
        // Choosing WSPZ shows a required taxtype with 10 options; switching to SBBFILE alone hides
        // it again.
        form.set("tasktype", new Object[]{WSPZ});
        assertTrue(form.ui().isVisible("taxtype"));
        assertTrue(form.ui().mustInput.get("taxtype"));
        assertEquals(10, form.f7("taxtype").size());
        form.set("tasktype", new Object[]{SBBFILE});
        assertFalse(form.ui().isVisible("taxtype"));

        // 中微云按申报日期下载：所属期止的下月，按次申报的印花税为当月
        form.set("orgs", new Object[]{orgC});
        // orgC's channel offers only two task types.
        assertEquals(Arrays.asList("申报凭证", "申报表文件"), names(form.f7("tasktype")));
        // A one-day period in mid-March gives a declaredate on the first of April; switching to
        // yhs gives the first of March instead.
        form.set("skssqq", day("2024-03-15")).set("skssqz", day("2024-03-15"));
        assertTrue(form.ui().isVisible("declaredate"));
        assertEquals(day("2024-04-01"), form.value("declaredate"));
        form.set("declaretype", "yhs");
        assertEquals(day("2024-03-01"), form.value("declaredate"));
    }

    @Test
    public void btnokRefusesArchivedVouchersAndPeriodsTheDeclareTypeDoesNotSupport() {
        // Saves an archived first-quarter voucher for orgA with the same pztype, declare type and
        // tax type that the request below uses.
        Fixtures.save(ADMIN, "name", "申报凭证", "org", orgA, "pztype", "2", "declaretype", "fcscztdsys", "taxtype", 10110L, "isarchive", "1",
                "skssqq", day("2024-01-01"), "skssqz", day("2024-03-31"));
        Screen form = Screen.open(ZLXZ);
        form.set("tasktype", new Object[]{WSPZ}).set("declaretype", "fcscztdsys").set("taxtype", 10110L)
                .set("skssqq", day("2024-01-01")).set("skssqz", day("2024-03-31"));
        form.click("btnok");
        // The refusal names the org, the period and the task name, and asks to un-archive before
        // downloading.
        assertEquals("【甲公司】【2024-01-01~2024-03-31】已存在【申报凭证】数据已归档，请反归档后再进行直连下载操作。", form.ui().last("error"));

        // A January-to-February period is not a month, quarter, half-year or year, so it is
        // refused before the declare type is checked.
        form.set("skssqq", day("2024-01-01")).set("skssqz", day("2024-02-29"));
        form.click("btnok");
        assertEquals("所属税期需为按月、按季、按半年或按年。", form.ui().last("error"));
        // With a full quarter, ccxws is refused as a declare type not yet supported.
        form.set("declaretype", "ccxws").set("skssqz", day("2024-03-31"));
        form.click("btnok");
        assertEquals("该税种暂未支持。", form.ui().last("error"));
        // None of the three refusals wrote a record or closed the dialog.
        assertTrue(Store.all("tsate_declare_record").isEmpty());
        assertFalse(form.ui().closed);

        // A second-quarter period has no archive clash, so btnok succeeds, writes two records for
        // the one task type and closes.
        form.set("declaretype", "fcscztdsys").set("skssqq", day("2024-04-01")).set("skssqz", day("2024-06-30"));
        form.click("btnok");
        List<DynamicObject> records = Store.all("tsate_declare_record");
        assertEquals(2, records.size());
        assertTrue(form.ui().closed);
    }
}
