/*
 * Checks the tsate_declare_query_list bill opened on one declared ZWY VAT declaration that setUp
 * gives one attachment in attachmentpanel. The tests watch the label's count follow uploads and
 * removals, and the panels and save button follow permissions.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TaxTsateDeclareFormPluginTest {

    private static final String FORM = "tsate_declare_query_list";
    /**
     * The form appends the attachment count in parentheses to this org, type and period text.
     */
    private static final String LABEL = "甲公司 增值税及附加税费申报（一般纳税人适用） 2024年01月01日-2024年01月31日 ";

    private Object pk;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        pk = Fixtures.vatDeclaration(SupplierEnum.ZWY, "declared").getPkValue();
        // The attachment is tied to the declaration by form id and by the declaration key as text,
        // which gives the count of one that the label starts from.
        Fixtures.save("bos_attachment", "formid", FORM, "pkid", String.valueOf(pk), "panel", "attachmentpanel", "name", "回执.pdf", "url", "/a/1");
    }

    @Test
    public void theLabelCountsTheAttachmentsAfterBindUploadAndRemove() {
        Screen form = Screen.openBill(FORM, pk);
        assertEquals(LABEL + "(1)", form.value("fjss"));
        form.upload("attachmentpanel", "申报表.pdf", "/a/2");
        assertEquals(LABEL + "(2)", form.value("fjss"));
        form.removeAttachments("attachmentpanel");
        assertEquals(LABEL + "(0)", form.value("fjss"));
        assertTrue(form.ui().isVisible("save"));
    }

    @Test
    public void withoutPermissionThePanelsLockAndSaveHides() {
        // An empty org permission list locks both panels and hides save.
        PermissionServiceHelper.narrow(Collections.<Long>emptyList());
        Screen form = Screen.openBill(FORM, pk);
        assertFalse(form.ui().isEnabled("flexpanelap1") || form.ui().isEnabled("flexpanelap3"));
        assertFalse(form.ui().isVisible("save"));
    }
}
