/*
 * Drives the YZF popup that asks for a reason for a forced declaration. It appears after a failed
 * ZLSB record of a declaration left in declarefailed. setUp builds that failed record with a
 * picture log, stores an INIT popup carrying a dialog code, project name and memo, and opens the
 * multi-declare list; popup() reruns sjtc to reach the child form. The tests cover the reason
 * check, the Cancel and Yes branches of the confirm, the saved popup and record after sending, a
 * channel refusal and the permission gate.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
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

public class YzfTaxDialogFormPluginTest {

    private DynamicObject declaration;
    private DynamicObject popupData;
    private Screen list;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        declaration = Fixtures.vatDeclaration(SupplierEnum.YZF, "declarefailed");
        Fixtures.record(declaration, SupplierEnum.YZF, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL,
                "piclog", Fixtures.file("/pic/1", Fixtures.FORCED));
        popupData = Fixtures.popup(declaration, SupplierEnum.YZF, "INIT",
                "{\"taxDialogDto\":{\"dialogCode\":\"D1\",\"projectName\":\"强制申报\",\"memo\":\"请说明原因\"}}");
        list = Screen.openList("tsate_multideclare_list");
    }

    private Screen popup() {
        list.select(declaration.getPkValue()).operate("sjtc");
        return list.child("tsate_popup_yzf");
    }

    /**
     * Reloads a row from storage under its own entity name, so the asserts see what was saved
     * rather than the object the test holds.
     */
    private static DynamicObject stored(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
    }

    @Test
    public void theConfirmedReasonIsSavedTheForcedDeclarationSentAndThePopupReturns() {
        Screen popup = popup();
        assertEquals("请说明原因", popup.value("momo"));
        // No reason has been given yet, so btnok shows an error before any confirm.
        popup.click("btnok");
        assertEquals("请填写强制申报原因说明。", popup.ui().last("error"));
        // Choosing other in dropdown_1 brings the other-option wording into the confirm text.
        popup.set("dropdown_1", "other").set("text_2", "已与税局核实").click("btnok");
        assertEquals("您已选择【其他】发送申报后无法撤销，请确认是否提交申报？", popup.ui().last("confirm"));
        // Cancel leaves the stored popup in INIT and sends nothing.
        popup.confirm(MessageBoxResult.Cancel);
        assertEquals("INIT", stored(popupData).getString("pupupstatus"));

        // Yes has four effects: it marks the popup SELECTED, keeps the reason in businessdata_tag,
        // sends one qzsb message with status 1 and starts exactly one running record.
        popup.click("btnok").confirm(MessageBoxResult.Yes);
        assertEquals("SELECTED", stored(popupData).getString("pupupstatus"));
        assertTrue(stored(popupData).getString("businessdata_tag").contains("已与税局核实"));
        assertEquals(1, Query.load("tsate_msg_send", new QFilter[]{new QFilter("msgtype", "=", "qzsb").and("status", "=", "1")}, null).size());
        List<DynamicObject> forced = Query.load("tsate_declare_record", new QFilter[]{new QFilter("executestatus", "=", "1")}, null);
        assertEquals(1, forced.size());
        // The running record's billno differs from the number the code rule service hands out
        // next.
        assertNotEquals(forced.get(0).getString("billno"), ServiceFactory.getService(ICodeRuleService.class).getNumber("tsate_declare_record", null, null));
        assertEquals("submitted", stored(declaration).getString("declarestatus"));
        // The popup returns a map whose sbbid is the declaration's id as text.
        assertEquals(declaration.getString("id"), ((Map<?, ?>) popup.ui().returnData).get("sbbid"));
        assertTrue(popup.ui().closed);
        assertEquals("申报中，请稍后刷新界面查看申报结果，或前往报税任务监控查看进度。", list.ui().last("success"));

        // Reopened after sending, the popup shows the saved reason read-only and hides btnok.
        Screen again = popup();
        assertEquals("已与税局核实", again.value("text_2"));
        assertFalse(again.ui().isEnabled("text_2") || again.ui().isVisible("btnok"));
    }

    @Test
    public void aForcedDeclarationTheChannelRefusesIsShownOnTheList() {
        // Resetting the channel again after setUp drops the channel state the fixtures built, so
        // the forced declaration is refused. The popup still closes, the list shows the failure
        // and the declaration stays declarefailed.
        TaxChannel.reset();
        Screen popup = popup().set("text_2", "已与税局核实").click("btnok").confirm(MessageBoxResult.Yes);
        assertTrue(popup.ui().closed);
        assertEquals("强制申报配置失败", list.ui().last("error"));
        assertEquals("declarefailed", stored(declaration).getString("declarestatus"));
    }

    @Test
    public void withoutTheDirectDeclarePermissionBtnokRefuses() {
        Screen popup = popup().set("text_2", "已与税局核实");
        // Permission is narrowed after the reason is filled in, so the check runs on btnok ahead
        // of the confirm and no confirm is raised.
        PermissionServiceHelper.narrow(Collections.<Long>emptyList());
        popup.click("btnok");
        assertEquals("无“一键报税”的“直连申报”权限，请联系管理员。", popup.ui().last("error"));
        assertTrue(popup.ui().confirms.isEmpty());
    }
}
