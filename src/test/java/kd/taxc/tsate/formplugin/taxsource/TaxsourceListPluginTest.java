/*
 * Covers the tax source list: the dataupdate operation that asks before it runs, the download and
 * datadiff operations, and two hyperlink columns. Each test saves rows of source type 3001 with an
 * XML bw_tag and an optional cloud number, then opens tsate_taxsource. It checks what the UI
 * recorded: confirms, messages, log lines and shown forms.
 */
package kd.taxc.tsate.formplugin.taxsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.taxc.tsate.formplugin.Fixtures;

public class TaxsourceListPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * The number is SY followed by the syzt value, so rows with the same status share a number; in
     * these tests syzt 1 marks an active source and 0 an ended one.
     */
    private static Object taxsource(String syzt, String kdNumber) {
        return Fixtures.save("tsate_taxsource", "taxsourcenumber", "SY" + syzt, "taxsourcetype", 3001L, "syzt", syzt,
                "bw_tag", "<fcs/>", "kdtaxsourcenumber", kdNumber).getPkValue();
    }

    /**
     * Returns the most recently shown form parameter.
     */
    private static FormShowParameter lastShown(Screen list) {
        return list.ui().shownForms.get(list.ui().shownForms.size() - 1);
    }

    @Test
    public void dataUpdateAsksFirstThenRuns() {
        Object active = taxsource("1", null);
        Screen list = Screen.openList("tsate_taxsource");
        list.select(active);
        // The call returns null because it stops at the confirm instead of running.
        assertNull(list.operate("dataupdate"));
        assertTrue(list.ui().last("confirm").startsWith("系统会覆盖更新比对有差异的税源数据"));
        list.confirm(MessageBoxResult.Yes);
        // operation dataupdate is logged twice, once for the call that asked and once for the run
        // after Yes. The line before the last shows the list reloaded with one row.
        assertEquals(2, list.ui().lines.stream().filter("operation dataupdate"::equals).count());
        assertEquals("list shows 1 rows", list.ui().lines.get(list.ui().lines.size() - 2));
        // the next update asks again
        assertNull(list.operate("dataupdate"));
    }

    @Test
    public void endedTaxsourcesGetTheirOwnWarningAndNoAnswerRunsNothing() {
        Object ended = taxsource("0", null);
        Screen list = Screen.openList("tsate_taxsource");
        // With an ended source in the selection, the confirm uses the ended-source wording, and
        // Cancel leaves only the first logged call.
        list.select(ended, taxsource("1", null)).operate("dataupdate");
        assertTrue(list.ui().last("confirm").startsWith("当前选中的数据含纳税义务终止的税源"));
        list.confirm(MessageBoxResult.Cancel);
        assertEquals(1, list.ui().lines.stream().filter("operation dataupdate"::equals).count());
    }

    @Test
    public void downloadOpensTheDownloadFormAndDataDiffRefreshes() {
        Screen list = Screen.openList("tsate_taxsource");
        list.operate("download");
        assertEquals("tsate_taxsource_download", lastShown(list).getFormId());
        taxsource("1", null);
        // The row saved after the list opened appears once datadiff refreshes.
        list.operate("datadiff");
        assertEquals(1, list.list().getRows().size());
    }

    @Test
    public void theTaxsourceNumberPreviewsTheDownloadedData() {
        Object pk = taxsource("1", null);
        Screen list = Screen.openList("tsate_taxsource");
        list.link("taxsourcenumber", pk);
        FormShowParameter shown = lastShown(list);
        // Source type 3001 previews in tctb_taxsource_fcscj, with bw_tag passed on as xmlMetaData.
        assertEquals("tctb_taxsource_fcscj", shown.getFormId());
        assertEquals("<fcs/>", shown.getCustomParams().get("xmlMetaData"));
        assertEquals("房产税税源（从价计征）（下载预览）", shown.getCaption());
    }

    @Test
    public void theCloudNumberOpensTheLinkedBillOrSaysWhyNot() {
        Object bill = Fixtures.save("tctb_taxsource_fcscj", "number", "FC-1").getPkValue();
        Object linked = taxsource("1", "FC-1");
        Object unknown = taxsource("1", "FC-2");
        Object empty = taxsource("1", null);
        Screen list = Screen.openList("tsate_taxsource");
        // FC-1 matches a saved bill, which opens by its key. FC-2 matches nothing, and an empty
        // number gets its own error; neither of these opens a form.
        list.link("kdtaxsourcenumber", linked);
        assertEquals(bill, ((BillShowParameter) lastShown(list)).getPkId());
        list.link("kdtaxsourcenumber", unknown);
        assertEquals("不存在对应关联单据。", list.ui().last("error"));
        list.link("kdtaxsourcenumber", empty);
        assertEquals("税务云税源编码为空，未找到对应关联单据。", list.ui().last("error"));
        assertEquals(1, list.ui().shownForms.size());
    }
}
