/*
 * Exercises the tsate_sbpz_admin voucher list and its operations. The list has an org filter
 * defaulted to a permitted taxpayer and a period filter. xzpz downloads attachments as single
 * files or as zip batches after a confirm. refresh resends the channel tasks of running records,
 * clear deletes the selected rows, and zd and unzd link vouchers to tpo_declare_base declarations
 * through the sbb field. The file also holds the ADMIN and PANEL constants and the day and voucher
 * helpers that the other sbpzgl tests import. The voucher helper saves a channel-delivered bill
 * with attachments, the declaration helper saves a declared first-quarter declaration, and the
 * remaining helpers read back what the screen showed or stored.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Attachments;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class SbpzDownloadPluginTest {

    /**
     * Form id of the voucher list and bill, kept package-private so the other sbpzgl tests can
     * import it.
     */
    static final String ADMIN = "tsate_sbpz_admin";
    /**
     * Control key of the attachment panel on the voucher bill.
     */
    static final String PANEL = "attachmentpanelap";

    /**
     * Both taxpayers sit under one tax office, and orgA is the current org unless a test changes
     * it.
     */
    private long orgA;
    private long orgB;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        long office = Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        orgA = Fixtures.taxpayer("甲公司", "91110000MA00000001", office);
        orgB = Fixtures.taxpayer("乙公司", "91110000MA00000002", office);
        RequestContext.get().setOrgId(orgA);
    }

    /**
     * Parses yyyy-MM-dd with a new formatter on each call, and turns a ParseException into an
     * IllegalArgumentException so callers need not declare it.
     */
    static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A voucher the channel delivered (datasource 1) for an org and period, with attachment files. */
    static long voucher(long orgId, String pztype, String skssqq, String skssqz, Object taxtype, String... files) {
        // "PZ" plus Store.newId keeps bill numbers distinct, and isarchive "0" leaves the voucher
        // unarchived.
        long pk = (Long) Fixtures.save(ADMIN, "billno", "PZ" + Store.newId(), "name", "申报凭证", "org", orgId, "pztype", pztype,
                "skssqq", day(skssqq), "skssqz", day(skssqz), "taxtype", taxtype, "datasource", "1", "isarchive", "0").getPkValue();
        // Each file's content is its own name, stored under pz/<pk>/<name>, so a download can be
        // checked against the file name, as xzpz does with a1.pdf.
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (String name : files) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", name);
            attachment.put("url", FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(name, "pz/" + pk + "/" + name, new ByteArrayInputStream(name.getBytes()))));
            attachments.add(attachment);
        }
        // Binds the uploaded files to the bill's attachment panel; with no file names, the voucher
        // has no attachments.
        Attachments.save(ADMIN, pk, PANEL, attachments);
        return pk;
    }

    /**
     * Saves a declared first-quarter declaration, whose templatetype is the declare type that zd
     * matches against.
     */
    private long declaration(long orgId, String templateType, String billno) {
        return (Long) Fixtures.save("tpo_declare_base", "billno", billno, "org", orgId, "templatetype", templateType,
                "skssqq", day("2024-01-01"), "skssqz", day("2024-03-31"), "declarestatus", "declared").getPkValue();
    }

    /**
     * Builds the selection that closeShown hands back as if the user had picked those pks in the
     * F7.
     */
    private static ListSelectedRowCollection picked(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(pks).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }

    /**
     * The last form the screen showed, for example the F7 that zd opens; it throws if none was
     * shown.
     */
    private static FormShowParameter lastShown(Screen screen) {
        return screen.ui().shownForms.get(screen.ui().shownForms.size() - 1);
    }

    /**
     * Returns the declaration ids in the voucher's sbb collection, or an empty list when it is not
     * linked.
     */
    private static List<Long> sbb(long pz) {
        return BusinessDataServiceHelper.loadSingle(pz, ADMIN).getDynamicObjectCollection("sbb").stream()
                .map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    private static List<Object> shownPks(Screen list) {
        return list.list().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void theOrgFilterDefaultsToAPermittedTaxpayerAndItsF7OffersTaxpayers() {
        // An enabled org that is not a taxpayer, used below as a current org the filter must not
        // default to.
        long plain = (Long) Fixtures.save("bos_org", "number", "plain", "name", "非纳税组织", "enable", "1").getPkValue();
        long pzA = voucher(orgA, "2", "2024-01-01", "2024-03-31", null);
        long pzB = voucher(orgB, "2", "2024-01-01", "2024-03-31", null);
        // With orgB current, the default filter shows only orgB's voucher, and the org F7 lists
        // the two taxpayers but not plain.
        RequestContext.get().setOrgId(orgB);
        Screen list = Screen.openList(ADMIN);
        assertEquals(Arrays.asList(pzB), shownPks(list));
        assertEquals(Arrays.asList("甲公司", "乙公司"), list.filterF7("org.number").stream().map(o -> o.getString("name")).collect(Collectors.toList()));

        // plain is current but is not a taxpayer, so with permission narrowed to plain and orgA,
        // the filter defaults to orgA and its F7 offers only that org.
        RequestContext.get().setOrgId(plain);
        PermissionServiceHelper.narrow(Arrays.asList(plain, orgA));
        list = Screen.openList(ADMIN);
        assertEquals(Arrays.asList(pzA), shownPks(list));
        assertEquals(1, list.filterF7("org.id").size());
    }

    @Test
    public void thePeriodFilterKeepsVouchersWhosePeriodLiesWithinAndShowsTheWholePeriod() {
        long quarter = voucher(orgA, "2", "2024-01-01", "2024-03-31", null);
        long march = voucher(orgA, "2", "2024-03-01", "2024-03-31", null);
        // This March-to-April voucher ends after the first quarter, so the first-quarter filter
        // drops it.
        voucher(orgA, "2", "2024-03-01", "2024-04-30", null);
        Screen list = Screen.openList(ADMIN).filter("skssqq", day("2024-01-01"), day("2024-03-31"));
        assertEquals(Arrays.asList(quarter, march), shownPks(list));
        // The period cell joins skssqq and skssqz with a "-".
        assertEquals("2024-01-01-2024-03-31", list.list().cells.get(0).get("skssqq"));
    }

    @Test
    public void xzpzDownloadsEachAttachmentOfTheSelectedVouchers() throws IOException {
        long pzA = voucher(orgA, "2", "2024-01-01", "2024-03-31", null, "a1.pdf", "a2.pdf");
        long pzB = voucher(orgA, "1", "2024-01-01", "2024-03-31", null, "b1.pdf");
        long empty = voucher(orgA, "3", "2024-01-01", "2024-03-31", null);
        Screen list = Screen.openList(ADMIN);
        // With no rows selected, xzpz only tips, and a selected voucher without attachments gets a
        // different tip.
        list.operate("xzpz");
        assertEquals("请先选择需要执行的记录。", list.ui().last("tip"));
        list.select(empty).operate("xzpz");
        assertEquals("当前申报没有附件，请重新选择。", list.ui().last("tip"));

        // Three attachments across two vouchers give three separate URLs, each holding its file
        // name as content.
        list.select(pzA, pzB).operate("xzpz");
        assertEquals(3, list.ui().urls.size());
        assertEquals("a1.pdf", new String(Meta.bytes(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(list.ui().urls.get(0)))));
        assertEquals("下载附件成功", list.ui().last("success"));
    }

    @Test
    public void xzpzOfMoreThanTenAttachmentsDownloadsZipsBatchByBatchAfterTheContinueConfirm() throws IOException {
        // With 60 attachments, the download is zipped: the first zip holds 50 entries and waits
        // for a confirm, and Yes brings the remaining 10 (60 = 50 + 10).
        long pz = voucher(orgA, "2", "2024-01-01", "2024-03-31", null,
                java.util.stream.IntStream.range(0, 60).mapToObj(i -> "f" + i + ".pdf").toArray(String[]::new));
        Screen list = Screen.openList(ADMIN).select(pz);
        list.operate("xzpz");
        assertEquals(1, list.ui().urls.size());
        assertEquals(50, zipEntries(list.ui().urls.get(0)));
        assertEquals(1, list.ui().confirms.size());

        list.confirm(MessageBoxResult.Yes);
        assertEquals(10, zipEntries(list.ui().urls.get(1)));
        assertEquals("下载附件成功", list.ui().last("success"));
    }

    /**
     * Counts entries by walking getNextEntry to the end; try-with-resources closes the stream.
     */
    private static int zipEntries(String url) throws IOException {
        int n = 0;
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            while (zip.getNextEntry() != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void refreshResendsTheRunningVoucherTasksOfTheChannels() {
        // Of these three records, only this one is resent: executestatus "1" with the voucher task
        // type. The "2" record and the record with task type 1006 send nothing.
        Fixtures.save("tsate_declare_record", "org", orgA, "declarechannel", 1L, "tasktype", 1010L, "executestatus", "1",
                "type", "fcscztdsys", "sbqj", day("2024-04-01"), "skssqq", day("2024-01-01"), "skssqz", day("2024-03-31"), "taxtype", 10110L);
        Fixtures.save("tsate_declare_record", "org", orgA, "declarechannel", 1L, "tasktype", 1010L, "executestatus", "2",
                "sbqj", day("2024-04-01"), "skssqq", day("2024-01-01"), "skssqz", day("2024-03-31"));
        Fixtures.save("tsate_declare_record", "org", orgA, "declarechannel", 1L, "tasktype", 1006L, "executestatus", "1",
                "sbqj", day("2024-04-01"), "skssqq", day("2024-01-01"), "skssqz", day("2024-03-31"));
        Screen.openList(ADMIN).operate("refresh");
        List<DynamicObject> sent = Store.all("tsate_msg_send");
        assertEquals(1, sent.size());
        assertEquals("wspz", sent.get(0).getString("msgtype"));
        // The resent request carries the task name, sbqj, tax type 10110 and voucherType "2".
        assertEquals("1", sent.get(0).getString("status"));
        String request = sent.get(0).getString("reqcontent_tag");
        assertTrue(request, request.contains("\"wspz\":\"申报凭证\"") && request.contains("\"sbqj\":\"2024-04-01\"")
                && request.contains("\"taxtype\":\"10110\"") && request.contains("\"voucherType\":\"2\""));
    }

    @Test
    public void refreshAsksForTheDeclarationFileOfARunningRecordByItsPeriod() {
        // A running record with task type 1022 is resent as an sbbfile message with status "1" and
        // receives a taskid whose channel task is processing.
        Object record = Fixtures.save("tsate_declare_record", "org", orgA, "declarechannel", 1L, "tasktype", 1022L, "executestatus", "1",
                "type", "zzsybnsr", "sbqj", day("2024-04-01"), "skssqq", day("2024-03-01"), "skssqz", day("2024-03-31")).getPkValue();
        Screen.openList(ADMIN).operate("refresh");
        assertEquals("sbbfile/1", Store.all("tsate_msg_send").get(0).getString("msgtype") + "/" + Store.all("tsate_msg_send").get(0).getString("status"));
        assertEquals("processing", TaxChannel.task(Store.find("tsate_declare_record", record).getString("taskid")).get("status"));
    }

    @Test
    public void clearDeletesTheSelectedVouchers() {
        long pzA = voucher(orgA, "2", "2024-01-01", "2024-03-31", null);
        long pzB = voucher(orgA, "2", "2024-01-01", "2024-03-31", null);
        Screen list = Screen.openList(ADMIN);
        // clear with no selection only tips; deleting pzA leaves pzB as the only shown row.
        list.operate("clear");
        assertEquals("请选择要执行的数据。", list.ui().last("tip"));
        list.select(pzA).operate("clear");
        assertEquals("删除成功。", list.ui().last("success"));
        assertEquals(Arrays.asList(pzB), shownPks(list));
    }

    @Test
    public void zdLinksOneVoucherToTheDeclarationsPickedAndAppendsAfterTheConfirm() {
        // Only house matches pz by org and declare type; SBB-2 belongs to orgB and SBB-3 has
        // another template type.
        long house = declaration(orgA, "fcscztdsys", "SBB-1");
        declaration(orgB, "fcscztdsys", "SBB-2");
        declaration(orgA, "zzsybnsr", "SBB-3");
        long pz = voucher(orgA, "2", "2024-01-01", "2024-03-31", 10110L);
        long pz2 = voucher(orgA, "2", "2024-01-01", "2024-03-31", 10112L);
        // pztype "3" is neither a declaration form nor a payment certificate, so zd refuses it.
        long record = voucher(orgA, "3", "2024-01-01", "2024-03-31", 10110L);
        Screen list = Screen.openList(ADMIN);
        // zd needs exactly one selected row, so two rows are refused with a tip.
        list.select(pz, pz2).operate("zd");
        assertEquals("请选择一条记录进行操作，如需多份申报凭证指定一份申报表，可分多次指定。", list.ui().last("tip"));
        list.select(record).operate("zd");
        assertEquals("请先选择申报表或完税证明，再执行此操作。", list.ui().last("tip"));

        list.select(pz).operate("zd");
        ListShowParameter f7 = (ListShowParameter) lastShown(list);
        assertEquals("tpo_declare_base", f7.getBillFormId());
        // The F7 opens on tpo_declare_base, and its first filter value is the list of matching
        // declaration ids.
        assertEquals(Arrays.asList(house), f7.getListFilterParameter().getQFilters().get(0).getValue());
        list.closeShown("bos_listf7", picked(house));
        assertEquals("操作成功。", list.ui().last("success"));
        assertEquals(Arrays.asList(house), sbb(pz));
        // sbb_billno copies the bill number of the linked declaration.
        assertEquals("SBB-1", BusinessDataServiceHelper.loadSingle(pz, ADMIN).getString("sbb_billno"));

        // A voucher already linked cannot be linked again until unzd.
        list.select(pz).operate("zd");
        assertEquals("申报凭证已关联了申报表，不允许再次指定，可先取消指定后再执行指定操作。", list.ui().last("error"));

        // 房产税城镇土地使用税申报对应两个税种：第二份完税证明确认后追加关联
        list.select(pz2).operate("zd");
        list.closeShown("bos_listf7", picked(house));
        assertEquals(1, list.ui().confirms.size());
        list.confirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(house), sbb(pz2));
        assertEquals(Arrays.asList(house), sbb(pz));
    }

    @Test
    public void zdWithoutMatchingDeclarationsOpensNoF7AndAnOtherVoucherIsReplaced() {
        // With no matching declaration, zd reports an error and opens no F7.
        long pz = voucher(orgA, "2", "2024-01-01", "2024-03-31", 10110L);
        Screen list = Screen.openList(ADMIN);
        list.select(pz).operate("zd");
        assertTrue(list.ui().last("error").startsWith("未找到符合条件的数据"));
        assertTrue(list.ui().shownForms.isEmpty());

        long vat = declaration(orgA, "zzsybnsr", "SBB-9");
        // Two vouchers of the same tax type: linking the second to vat replaces the first one's
        // link without a confirm, leaving the first with an empty sbb.
        long first = voucher(orgA, "1", "2024-01-01", "2024-03-31", 10101L);
        long second = voucher(orgA, "1", "2024-01-01", "2024-03-31", 10101L);
        list.select(first).operate("zd");
        list.closeShown("bos_listf7", picked(vat));
        list.select(second).operate("zd");
        list.closeShown("bos_listf7", picked(vat));
        assertTrue(list.ui().confirms.isEmpty());
        assertEquals(Arrays.asList(vat), sbb(second));
        assertEquals(new ArrayList<Long>(), sbb(first));
    }

    @Test
    public void theDeclarationLinkOpensTheLinkedDeclarationOrAPickAndUnzdUnlinks() {
        long house = declaration(orgA, "fcscztdsys", "SBB-1");
        long property = declaration(orgA, "ccxws", "SBB-2");
        long pz = voucher(orgA, "2", "2024-01-01", "2024-03-31", 10110L);
        long free = voucher(orgA, "2", "2024-01-01", "2024-03-31", 10110L);
        Screen list = Screen.openList(ADMIN);
        list.select(pz).operate("zd");
        // Picking two declarations links both, and sbb_billno joins their numbers with a comma.
        list.closeShown("bos_listf7", picked(house, property));
        assertEquals("SBB-1,SBB-2", BusinessDataServiceHelper.loadSingle(pz, ADMIN).getString("sbb_billno"));
        list.operate("refresh");

        // With two links, the cell link first opens an F7 to choose one, then opens that
        // declaration's bill with isNewTemplate set to FALSE.
        list.link("sbb_billno", pz);
        assertEquals("bos_listf7", lastShown(list).getFormId());
        list.closeShown("bos_listf7", picked(property));
        BillShowParameter opened = (BillShowParameter) lastShown(list);
        assertEquals("tpo_declare_base", opened.getFormId());
        assertEquals(property, opened.getPkId());
        assertEquals(Boolean.FALSE, opened.getCustomParams().get("isNewTemplate"));

        // If any selected voucher is unlinked, unzd refuses the whole selection and pz keeps both
        // links.
        list.select(pz, free).operate("unzd");
        assertEquals("请先选择已关联申报表的数据，再取消指定。", list.ui().last("error"));
        assertEquals(Arrays.asList(house, property), sbb(pz));
        // unzd on a linked voucher empties sbb and clears sbb_billno to null.
        list.select(pz).operate("unzd");
        assertEquals(new ArrayList<Long>(), sbb(pz));
        assertNull(BusinessDataServiceHelper.loadSingle(pz, ADMIN).getString("sbb_billno"));
    }
}
