/*
 * Tests the record dialog tsate_msg_yjbs and the tsate_declare_record bill for a failed YZF VAT
 * declaration. setUp seeds the declaration, a failed ZLSB record and an INIT popup setting, then
 * opens the multi-declaration list. The record's deallog holds the channel's text, and its piclog
 * file carries the FORCED items with an image list. Most tests reach the dialog through info,
 * which follows the declaration status link. They then check the log text, which buttons show, and
 * what continue, viewpic and dialogsetting do to records, messages and the declaration's status.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Screen;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TaxTsateDeclareInfoTest {

    private DynamicObject declaration;
    private DynamicObject record;
    private Screen list;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        declaration = Fixtures.vatDeclaration(SupplierEnum.YZF, "declarefailed");
        record = Fixtures.record(declaration, SupplierEnum.YZF, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL, "deallog", "申报失败",
                "piclog", Fixtures.file("/pic/1", Fixtures.FORCED.replace("}]}", "}],\"imageList\":[\"https://img.example/1.png\",\"aGk=\"]}")));
        Fixtures.popup(declaration, SupplierEnum.YZF, "INIT", "{}");
        list = Screen.openList("tsate_multideclare_list");
    }

    /** The user opens the record of the failed declaration from the list's status link. */
    private Screen info() {
        // The status link opens the record as a child of the list, so both screens stay reachable.
        list.link("declarestatus", declaration.getPkValue());
        return list.child("tsate_msg_yjbs");
    }

    private static String log(Screen info) {
        return ((RichTextEditor) info.view().getControl("lognew")).getText();
    }

    @Test
    public void openShowsTheChannelLogWithTheForcedItemsAndTheButtonsForTheChannel() {
        Screen info = info();
        // The log starts with a channel prefix and the deallog text, and ends with a system hint
        // line followed by the forced item from piclog.
        assertTrue(log(info).startsWith("云帐房通道返回：申报失败"));
        assertTrue(log(info).endsWith("系统提示" + System.lineSeparator() + "申报表比对不符"));
        assertTrue(info.ui().isVisible("viewpic") && info.ui().isVisible("continue") && info.ui().isVisible("dialogsetting"));
        // vieworigin switches the log to put the raw deallog text first.
        info.set("vieworigin", true);
        assertTrue(log(info).startsWith("申报失败" + System.lineSeparator()));
        // Without org permission, the reopened record hides continue.
        PermissionServiceHelper.narrow(Collections.emptyList());
        assertFalse(Screen.openBill("tsate_declare_record", record.getPkValue()).ui().isVisible("continue"));

        // Swapping one code inside FORCED gives a record whose forced items no longer allow
        // continuing.
        Object stop = Fixtures.record(declaration, SupplierEnum.YZF, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL,
                "piclog", Fixtures.file("/pic/2", Fixtures.FORCED.replace("510001", "510012"))).getPkValue();
        assertFalse(Screen.openBill("tsate_declare_record", stop).ui().isVisible("continue"));
        // A channel value with no matching supplier raises an error when the record opens.
        Object unknown = Fixtures.record(declaration, SupplierEnum.YZF, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL, "channel", "9").getPkValue();
        assertEquals("记录对应通道未找到。", Screen.openBill("tsate_declare_record", unknown).ui().last("error"));
    }

    @Test
    public void aJsonAnswerFollowedByForcedItemsShowsItsMessageAndTheItems() {
        // When deallog is JSON, the log shows its msg field instead of the raw text.
        Object pk = Fixtures.record(declaration, SupplierEnum.YZF, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL, "deallog", "{\"msg\":\"需强制申报\"}",
                "piclog", Fixtures.file("/pic/3", Fixtures.FORCED)).getPkValue();
        String separator = System.lineSeparator();
        assertEquals("云帐房通道返回：需强制申报" + separator + "系统提示" + separator + "申报表比对不符",
                log(Screen.openBill("tsate_declare_record", pk)));
    }

    @Test
    public void viewpicShowsTheRecordsPicturesOrTheError() {
        Screen info = info().click("viewpic");
        String[] pictures = info.ui().pictures.get(0);
        // The link entry is shown unchanged.
        assertEquals("https://img.example/1.png", pictures[0]);
        assertTrue(pictures[1].endsWith(".png"));
        Object bare = Fixtures.record(declaration, SupplierEnum.QXY, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL, "deallog", "x").getPkValue();
        // A record without piclog gives an error saying the picture content is empty.
        assertEquals("图片返回内容为空。", Screen.openBill("tsate_declare_record", bare).click("viewpic").ui().last("error"));
    }

    @Test
    public void continueSendsTheForcedDeclarationMarksItSubmittedAndClosesWithTheMessageOnTheList() {
        // The number read before the click is the billno the new running record must carry.
        String billno = ServiceFactory.getService(ICodeRuleService.class).readNumber("tsate_declare_record", null, null);
        Screen info = info().click("continue");
        // The forced declaration goes out as a qzsb message with status 1.
        List<DynamicObject> sent = Query.load("tsate_msg_send", new QFilter[]{new QFilter("msgtype", "=", "qzsb")}, null);
        assertEquals("1", sent.get(0).getString("status"));
        // A new running record for the declaration is created with executestatus 1 and type ZLSB.
        List<DynamicObject> running = Query.load("tsate_declare_record",
                new QFilter[]{new QFilter("executestatus", "=", "1").and("sbbid", "=", declaration.getString("id"))}, null);
        assertEquals("ZLSB", running.get(0).getString("executetype"));
        assertEquals(billno, running.get(0).getString("billno"));
        assertEquals("submitted", BusinessDataServiceHelper.loadSingle(declaration.getPkValue(), "tcvat_nsrxx").getString("declarestatus"));
        // The success message lands on the list because the dialog closes.
        assertEquals("申报中，请稍后刷新界面查看申报结果，或前往报税任务监控查看进度。", list.ui().last("success"));
        assertTrue(info.ui().closed);
    }

    @Test
    public void continueRefusedByTheChannelLeavesTheDeclarationAsItWas() {
        Screen info = info();
        // Resetting the channel once the dialog is open makes the channel refuse the continue
        // request.
        TaxChannel.reset();
        info.click("continue");
        // The refusal leaves the status at declarefailed and the dialog open showing the error.
        assertEquals("强制申报配置失败", info.ui().last("error"));
        assertEquals("declarefailed", BusinessDataServiceHelper.loadSingle(declaration.getPkValue(), "tcvat_nsrxx").getString("declarestatus"));
        assertFalse(info.ui().closed);
    }

    @Test
    public void dialogsettingOpensThePopupWhileItAwaitsTheChoice() {
        FormShowParameter popup = info().click("dialogsetting").ui().shownForms.get(0);
        assertEquals("tsate_popup_yzf", popup.getFormId());
        // The popup opens in ADDNEW status, with the record key as text in pkId and the
        // declaration id as sbbid.
        assertEquals(OperationStatus.ADDNEW, popup.getStatus());
        assertEquals(String.valueOf(record.getPkValue()), popup.getCustomParam("pkId"));
        assertEquals(declaration.getString("id"), popup.getCustomParam("sbbid"));
    }
}
