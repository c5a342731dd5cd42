/*
 * Drives the export-business popup that opens from the multi-declare list. Each test stores an
 * INIT popup for one undeclared QXY VAT declaration, whose tcData carries a JSON array of rows in
 * ckywqksm. It then runs the sjtc operation on the list and works on the child form. The popup
 * chooses which amount column to show from the rows, checks the amounts and the permission when
 * btnok is clicked, and after confirmation does three things: it saves its data, sends a direct
 * declaration and closes back to the list.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Screen;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class CkywTaxDialogFormPluginTest {

    /**
     * Two rows, with jxse 100 and 50, where only the second carries ckywdyjxse. The quotes are
     * escaped twice because the array sits as a string value inside the JSON that popup builds.
     */
    private static final String ROWS = "[{\\\"ewbhxh\\\":\\\"1\\\",\\\"jxse\\\":\\\"100\\\"},{\\\"ewbhxh\\\":\\\"2\\\",\\\"jxse\\\":\\\"50\\\",\\\"ckywdyjxse\\\":\\\"5\\\"}]";

    private DynamicObject declaration;
    private Screen list;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        declaration = Fixtures.vatDeclaration(SupplierEnum.QXY, "undeclared");
        list = Screen.openList("tsate_multideclare_list");
    }

    private Screen popup(String rows) {
        // The INIT popup must be stored before sjtc runs, since the list operation opens the child
        // form from it.
        Fixtures.popup(declaration, SupplierEnum.QXY, "INIT", "{\"message\":\"请填写出口业务\",\"tcData\":{\"ckywqksm\":\"" + rows + "\"}}");
        list.select(declaration.getPkValue()).operate("sjtc");
        return list.child("tsate_popup_ckyw_qxy");
    }

    /**
     * Loads the first stored popup whose pupupstatus equals the given status.
     */
    private static DynamicObject popupData(String status) {
        return Query.load("tsate_declare_popup", new QFilter[]{new QFilter("pupupstatus", "=", status)}, null).get(0);
    }

    @Test
    public void theFirstRowNeedsItsAmountThenTheConfirmedFormIsSavedAndTheDeclarationSent() {
        Screen popup = popup(ROWS);
        assertEquals("请填写出口业务", popup.value("momo"));
        assertEquals(new BigDecimal("100"), popup.view().getModel().getValue("jxse", 0));
        // No row carries jzjtxmjxse, so the ckywdyjxse column is shown and the split column stays
        // hidden.
        assertTrue(popup.ui().isVisible("ckywdyjxse"));
        assertFalse(popup.ui().isVisible("jzjtxmjxse"));
        // The first row has no ckywdyjxse, so btnok stops with an error and never reaches the
        // confirm.
        popup.click("btnok");
        assertEquals("请输入第一行出口业务对应的进项税额。", popup.ui().last("error"));

        // Filling row 0 and answering Yes has several effects: the entry is saved into
        // businessdata_tag, a ZLSB record starts running with a channel task id, one directdeclare
        // message is sent and the declaration becomes submitted.
        popup.set("ckywdyjxse", new BigDecimal("10"), 0).click("btnok").confirm(MessageBoxResult.Yes);
        assertTrue(popupData("SELECTED").getString("businessdata_tag").contains("\"ckywdyjxse\":\"10\""));
        DynamicObject record = Query.load("tsate_declare_record", new QFilter[]{new QFilter("executetype", "=", "ZLSB")}, null).get(0);
        assertEquals("1", record.getString("executestatus"));
        assertTrue(record.getString("taskid").startsWith("TASK"));
        assertEquals(1, Query.load("tsate_msg_send", new QFilter[]{new QFilter("msgtype", "=", "directdeclare")}, null).size());
        assertEquals("submitted", BusinessDataServiceHelper.loadSingle(declaration.getPkValue(), "tcvat_nsrxx").getString("declarestatus"));
        assertEquals("发起成功", list.ui().last("success"));
        assertTrue(popup.ui().closed && popup.ui().returnData != null);

        // Reopening the popup reads the saved amount back into row 0.
        list.select(declaration.getPkValue()).operate("sjtc");
        assertEquals(new BigDecimal("10"), list.child("tsate_popup_ckyw_qxy").view().getModel().getValue("ckywdyjxse", 0));
    }

    @Test
    public void jzjtRowsShowTheSplitColumnsAndNeedNoAmountWhileThePermissionIsChecked() {
        // Adding jzjtxmjxse to the first row flips which column is visible and lifts the amount
        // check, so the permission is the only remaining gate.
        Screen popup = popup(ROWS.replace("\\\"jxse\\\":\\\"100\\\"", "\\\"jxse\\\":\\\"100\\\",\\\"jzjtxmjxse\\\":\\\"0\\\""));
        assertTrue(popup.ui().isVisible("jzjtxmjxse"));
        assertFalse(popup.ui().isVisible("ckywdyjxse"));
        // An empty permitted list denies direct declaring. Passing null lifts the narrowing again,
        // after which btnok reaches the confirm.
        PermissionServiceHelper.narrow(Collections.<Long>emptyList());
        popup.click("btnok");
        assertEquals("无“一键报税”的“直连申报”权限，请联系管理员。", popup.ui().last("error"));
        PermissionServiceHelper.narrow(null);
        popup.click("btnok");
        assertEquals("发送申报后无法撤销，请确认是否提交申报？", popup.ui().last("confirm"));
    }
}
