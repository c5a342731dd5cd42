/*
 * Exercises the tsate_sbpz_admin bill used to upload vouchers by hand, and how stored vouchers are
 * locked. The list's scpz operation opens a new bill with the current org, pztype "2" and a name
 * that follows pztype. Saving needs an uploaded attachment and stamps the source, modifier and
 * modify time. Other tests cover a save the host refuses, the org default under narrowed
 * permissions or a non-taxpayer current org, and which fields and the attachment panel stay
 * enabled for vouchers that are channel-delivered, linked to a declaration, archived or open. The
 * ADMIN and PANEL constants and the day and voucher helpers come from SbpzDownloadPluginTest.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import static kd.taxc.tsate.formplugin.sbpzgl.SbpzDownloadPluginTest.ADMIN;
import static kd.taxc.tsate.formplugin.sbpzgl.SbpzDownloadPluginTest.PANEL;
import static kd.taxc.tsate.formplugin.sbpzgl.SbpzDownloadPluginTest.day;
import static kd.taxc.tsate.formplugin.sbpzgl.SbpzDownloadPluginTest.voucher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class DeclareUploadPluginTest {

    /**
     * The only taxpayer here, and the current org during each test.
     */
    private long orgA;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        orgA = Fixtures.taxpayer("甲公司", "91110000MA00000001", Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null));
        RequestContext.get().setOrgId(orgA);
    }

    /**
     * Reads name straight from the data entity, so it shows what the plugin wrote even when no
     * value was typed.
     */
    private static String name(Screen bill) {
        return bill.view().getModel().getDataEntity().getString("name");
    }

    private static DynamicObject org(Screen bill) {
        return (DynamicObject) bill.value("org");
    }

    @Test
    public void scpzUploadsAVoucherThatNeedsAnAttachmentAndTheListShowsItAfterwards() {
        Screen list = Screen.openList(ADMIN);
        list.operate("scpz");
        Screen bill = list.child(ADMIN);
        assertEquals(orgA, org(bill).getPkValue());
        // On a new bill sbbnumber is hidden.
        assertFalse(bill.ui().isVisible("sbbnumber"));
        // scpz defaults pztype to "2" and the name to "完税证明" (tax payment certificate).
        assertEquals("2", bill.value("pztype"));
        assertEquals("完税证明", name(bill));
        // Clearing pztype keeps the current name, and setting "1" replaces it with "申报表"
        // (declaration form).
        bill.set("pztype", null);
        assertEquals("完税证明", name(bill));
        bill.set("pztype", "1");
        assertEquals("申报表", name(bill));
        bill.set("skssqq", day("2024-01-01")).set("skssqz", day("2024-03-31"));
        // A period ending in March gives sbqj the last day of April.
        assertEquals(day("2024-04-30"), bill.value("sbqj"));

        // Saving without an attachment gives only a tip and stores nothing.
        bill.operate("save");
        assertEquals("请上传凭证附件。", bill.ui().last("tip"));
        assertTrue(Store.all(ADMIN).isEmpty());

        // The file is put into the temp cache for 7200 seconds, and the URL is handed to the panel
        // as an upload.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("凭证.pdf", "pdf".getBytes(), 7200);
        bill.upload(PANEL, "凭证.pdf", url).operate("save");
        assertTrue(bill.ui().closed);
        List<DynamicObject> saved = Store.all(ADMIN);
        assertEquals(1, saved.size());
        // A voucher saved by hand gets datasource "0", while channel-delivered vouchers built by
        // the voucher helper get "1".
        assertEquals("0", saved.get(0).getString("datasource"));
        assertEquals(RequestContext.get().getCurrUserId(), saved.get(0).getLong("modifier"));
        assertNotNull(saved.get(0).get("modifytime"));
        // The list shows the new row right after the save.
        assertEquals(1, list.list().getRows().size());
        List<DynamicObject> files = Store.all("bos_attachment");
        // The saved attachment's url exists in the attachment file service, not only in the temp
        // cache.
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(files.get(0).getString("url")));
    }

    @Test
    public void aSaveTheHostRefusesKeepsTheBillOpenWithItsEdits() {
        Screen list = Screen.openList(ADMIN);
        list.operate("scpz");
        // name is set before the save, and the period is left empty so that the host refuses the
        // save on the missing skssqq.
        Screen bill = list.child(ADMIN).set("name", "一季度完税证明");
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("凭证.pdf", "pdf".getBytes(), 7200);
        bill.upload(PANEL, "凭证.pdf", url).operate("save");
        assertEquals("请填写“skssqq”。", bill.ui().last("error"));
        assertFalse(bill.ui().closed);
        // The refused save leaves the bill open with the typed name and stores nothing.
        assertEquals("一季度完税证明", name(bill));
        assertTrue(Store.all(ADMIN).isEmpty());
    }

    @Test
    public void aNewBillDefaultsTheCurrentOrgOnlyWhenItIsAPermittedTaxpayer() {
        // A null pk opens a new bill, which still defaults the org to the current taxpayer orgA.
        Screen bill = Screen.openBill(ADMIN, null);
        assertEquals(orgA, org(bill).getPkValue());
        bill.set("pztype", "1");
        // Opened directly rather than through scpz, choosing pztype "1" fills no name.
        assertNull(name(bill));

        // When permission is narrowed to an org id of 0, the current org is not permitted, so no
        // org is defaulted.
        PermissionServiceHelper.narrow(Arrays.asList(0L));
        assertNull(Screen.openBill(ADMIN, null).value("org"));
        PermissionServiceHelper.narrow(null);
        // A new enabled org that is not a taxpayer becomes current, so there is no default, and
        // the org F7 offers only the one taxpayer.
        RequestContext.get().setOrgId((Long) Fixtures.save("bos_org", "number", "p", "name", "非纳税组织", "enable", "1").getPkValue());
        bill = Screen.openBill(ADMIN, null);
        assertNull(bill.value("org"));
        assertEquals(1, bill.f7("org").size());
    }

    @Test
    public void storedBillsLockByTheirSourceAndArchive() {
        // A voucher the channel delivered, with one attachment, opens with save and org disabled
        // and shows that attachment in the panel.
        long downloaded = voucher(orgA, "2", "2024-01-01", "2024-03-31", null, "a.pdf");
        Screen fromChannel = Screen.openBill(ADMIN, downloaded);
        assertFalse(fromChannel.ui().isEnabled("save"));
        assertFalse(fromChannel.ui().isEnabled("org"));
        assertEquals(1, ((AttachmentPanel) fromChannel.view().getControl(PANEL)).getAttachmentData().size());
        // Linking a declaration through sbb and reopening also disables name and the attachment
        // panel.
        DynamicObject linked = BusinessDataServiceHelper.loadSingle(downloaded, ADMIN);
        linked.set("sbb", new Object[]{Fixtures.save("tpo_declare_base", "billno", "SBB-1").getPkValue()});
        SaveServiceHelper.save(new DynamicObject[]{linked});
        fromChannel = Screen.openBill(ADMIN, downloaded);
        assertFalse(fromChannel.ui().isEnabled("name"));
        assertFalse(fromChannel.ui().isEnabled(PANEL));

        // An archived voucher saved by hand locks the panel and pztype but still lets the name be
        // edited.
        long archived = (Long) Fixtures.save(ADMIN, "name", "完税证明", "org", orgA, "pztype", "2", "datasource", "0", "isarchive", "1").getPkValue();
        Screen bill = Screen.openBill(ADMIN, archived);
        assertFalse(bill.ui().isEnabled(PANEL));
        assertFalse(bill.ui().isEnabled("pztype"));
        assertTrue(bill.ui().isEnabled("name"));

        // An open voucher saved by hand keeps the panel enabled, but org stays disabled on any
        // stored bill.
        long open = (Long) Fixtures.save(ADMIN, "name", "完税证明", "org", orgA, "pztype", "2", "datasource", "0", "isarchive", "0").getPkValue();
        bill = Screen.openBill(ADMIN, open);
        assertTrue(bill.ui().isEnabled(PANEL));
        assertFalse(bill.ui().isEnabled("org"));

        // 没有组织的下载权限时隐藏附件的下载
        PermissionServiceHelper.narrow(Arrays.asList(0L));
        bill = Screen.openBill(ADMIN, downloaded);
        assertEquals("1011", ((AttachmentPanel) bill.view().getControl(PANEL)).getAttachmentData().get(0).get("visible"));
    }
}
