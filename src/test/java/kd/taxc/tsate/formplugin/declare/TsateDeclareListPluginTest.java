/*
 * Drives the multi-declaration list tsate_multideclare_list over two taxpayers in different
 * offices. A is on the ZWY channel with the failed zzsybnsr declaration d1, and B is on YZF with
 * the undeclared yhs declaration d2. Tests check that rows and toolbar buttons follow the orgs the
 * user may see, and how the list and its filters are built. They also check what refresh, sjfk,
 * sjtc, notice, toolbar items and cell links open or change. Helpers read the last shown form, the
 * record in the child dialog, and reloaded stored fields.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TsateDeclareListPluginTest {

    private long a;
    private long b;
    private DynamicObject d1;
    private DynamicObject d2;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        // With the proxy cleared, sjfk opens refund addresses unchanged until a test sets one.
        SystemParamUtil.setAppParameter("tsate", "zwy_sjfk_proxy", 100000L, null);
        long zhejiang = Fixtures.taxOffice(1010868748401298555L, "浙江", null);
        long bj = Fixtures.taxOffice(Fixtures.BEIJING, "北京", null);
        // A uses ZWY for zzsybnsr only, while B uses YZF for zzsybnsr and yhs, in another office.
        a = Fixtures.declaringTaxpayer("A", "91330000A", zhejiang, SupplierEnum.ZWY, DeclareTypeEnum.ZZSYBNSR);
        b = Fixtures.declaringTaxpayer("B", "91110000B", bj, SupplierEnum.YZF, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.YHS);
        // d1 is A's failed one-month zzsybnsr declaration, and d2 is B's undeclared yhs
        // declaration over a quarter.
        d1 = Fixtures.declaration(a, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "declarefailed");
        d2 = Fixtures.declaration(b, DeclareTypeEnum.YHS, "2024-01-01", "2024-03-31", "undeclared");
    }

    private static Screen open() {
        return Screen.openList("tsate_multideclare_list");
    }

    private static List<String> column(Screen list, String key) {
        // Collects one cell per row, in display order.
        return list.list().cells.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    private static FormShowParameter shown(Screen screen) {
        // Returns the most recently shown form.
        return screen.ui().shownForms.get(screen.ui().shownForms.size() - 1);
    }

    private static Object shownRecord(Screen list) {
        return list.child("tsate_msg_yjbs").view().getModel().getDataEntity().getPkValue();
    }

    private static String stored(DynamicObject row, String field) {
        // Reloads by the row's own entity name, so it serves declarations and records alike.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName()).getString(field);
    }

    @Test
    public void buttonsAndRowsFollowTheOrgsTheUserMaySee() {
        Screen list = open();
        // Rows appear in org order.
        assertEquals(Arrays.asList("A", "B"), column(list, "org.name"));
        for (String button : new String[]{"btn_yyjk", "btn_cancelyyjk", "btn_refreshstatus", "btn_undo"}) {
            assertTrue(button, list.ui().isVisible(button));
        }
        assertFalse(list.ui().isVisible("btn_szyhplatform"));

        // With only B allowed, A's row disappears and btn_yyjk and btn_refreshstatus hide, while
        // btn_undo stays.
        PermissionServiceHelper.narrow(Collections.singletonList(b));
        list = open();
        assertEquals(Collections.singletonList("B"), column(list, "org.name"));
        assertTrue(list.ui().isVisible("btn_undo"));
        assertFalse(list.ui().isVisible("btn_yyjk") || list.ui().isVisible("btn_refreshstatus"));
    }

    @Test
    public void theListKeepsTheConfiguredTypesThenFiltersByPeriodAndOrg() {
        // Adds a kjqysds declaration for A, a latqs declaration for B configured through the
        // office's declare base, and a draft zzsybnsr declaration for B. None of them appears in
        // the list.
        Fixtures.declaration(a, DeclareTypeEnum.KJQYSDS, "2024-01-01", "2024-01-31", "undeclared");
        long latqs = (Long) Fixtures.save("bdtaxr_templatetype", "number", "latqs").getPkValue();
        Fixtures.save("tsate_declare_base", "taxorgan", Fixtures.BEIJING, "sblx", new Object[]{latqs});
        Fixtures.save("tcvat_nsrxx", "org", b, "templatetype", latqs, "billstatus", "C");
        DynamicObject draft = Fixtures.declaration(b, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "undeclared");
        // billstatus A marks the draft, which the list leaves out.
        draft.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{draft});

        Screen list = open();
        assertEquals(Arrays.asList("A", "B"), column(list, "org.name"));
        // The second filter column offers zzsybnsr and yhs in that order, and neither kjqysds nor
        // latqs.
        CommonFilterColumn types = (CommonFilterColumn) list.list().getCommonFilterColumns().get(1);
        assertEquals(Arrays.asList("zzsybnsr", "yhs"), types.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // Both rows start in the month, but d2 ends with its quarter, so only A remains.
        list.filter("skssqq", Fixtures.date("2024-01-01"), Fixtures.date("2024-01-31"));
        assertEquals(Collections.singletonList("A"), column(list, "org.name"));
        // Calling filter with no values clears the period filter before the list is filtered by
        // org.
        list.filter("skssqq").filter("org.id", b);
        assertEquals(Collections.singletonList("B"), column(list, "org.name"));
    }

    /** A running direct declaration that the channel took and the bureau has since finished. */
    private static DynamicObject running(DynamicObject declaration) {
        // Registers a directdeclare task with the channel for the declaration and marks it
        // finished with success. The record saved below still says PROCESSING, so a refresh has a
        // result to pick up.
        String taskId = TaxChannel.request(new JSONObject().fluentPut("key", "directdeclare").fluentPut("supplier", "5")
                .fluentPut("nsrsbh", declaration.getString("nsrsbh")).fluentPut("businessId", declaration.getString("id"))
                .fluentPut("type", "zzsybnsr").fluentPut("skssqq", "2024-01-01").fluentPut("skssqz", "2024-01-31")).taskId;
        TaxChannel.finish(taskId, true, "申报成功");
        return Fixtures.record(declaration, SupplierEnum.ZWY, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.PROCESSING, "taskid", taskId);
    }

    @Test
    public void refreshAsksTheChannelAboutTheRunningRecordsOfTheSelectedDeclarations() {
        // unserved is a yhs declaration of A, whose channel covers only zzsybnsr.
        DynamicObject unserved = Fixtures.declaration(a, DeclareTypeEnum.YHS, "2024-01-01", "2024-01-31", "submitted");
        DynamicObject r1 = running(d1);
        DynamicObject r3 = running(unserved);
        Screen list = open();
        list.select(d1.getPkValue(), unserved.getPkValue()).operate("refresh");
        // d1's record moves to executestatus 2 and d1 becomes declared, and the open list shows
        // this without reopening.
        assertEquals("2", stored(r1, "executestatus"));
        assertEquals("declared", stored(d1, "declarestatus"));
        assertEquals("declared", column(list, "declarestatus").get(0));
        // unserved's record stays at 1 even though its task finished too.
        assertEquals("1", stored(r3, "executestatus"));
    }

    @Test
    public void sjfkOpensTheRefundAddressOnTheProxyWhenOneIsSet() {
        // The refund address is stored as sign info of d1.
        Fixtures.save("tsate_sign_info", "sbbid", d1.getString("id"),
                "sjfkxx_tag", "{\"taxRefundRsp\":{\"taxRefundUrl\":\"https://etax.example/refund/a?t=1\"}}");
        Screen list = open();
        // The sjfk cell has two slots, and d1's first slot offers handling because its sign info
        // has a refund address.
        assertEquals(Arrays.asList("[处理, ]", "[, ]"), column(list, "sjfk"));
        list.operate("sjfk");
        assertEquals("请先选择需要执行的记录", list.ui().last("tip"));
        // The selection stays in place for the next sjfk, which runs after the proxy is set.
        list.select(d1.getPkValue()).operate("sjfk");
        SystemParamUtil.setAppParameter("tsate", "zwy_sjfk_proxy", 100000L, "https://proxy.example");
        list.operate("sjfk");
        // The first address opens unchanged. With a proxy set, the same path and query are kept on
        // the proxy's host.
        assertEquals(Arrays.asList("https://etax.example/refund/a?t=1", "https://proxy.example/refund/a?t=1"), list.ui().urls);
    }

    @Test
    public void sjtcOpensThePopupOfItsChannelAndState() {
        Object failed = Fixtures.record(d1, SupplierEnum.YZF, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL).getPkValue();
        // The popup's projectName becomes the caption of the shown form.
        Fixtures.popup(d1, SupplierEnum.YZF, "INIT", "{\"taxDialogDto\":{\"projectName\":\"强制申报\"}}");
        Screen list = open();
        // A failed YZF record with a popup fills the second slot of the sjfk cell.
        assertEquals(Arrays.asList("[, 弹窗设置]", "[, ]"), column(list, "sjfk"));

        list.select(d1.getPkValue()).operate("sjtc");
        FormShowParameter yzf = shown(list);
        assertEquals("tsate_popup_yzf", yzf.getFormId());
        assertEquals(OperationStatus.ADDNEW, yzf.getStatus());
        assertEquals("强制申报", yzf.getCaption());
        assertEquals(d1.getString("id"), yzf.getCustomParam("sbbid"));
        // orgId is A's id and pkId is the failed record's key as text.
        assertEquals((Long) a, yzf.getCustomParam("orgId"));
        assertEquals(String.valueOf(failed), yzf.getCustomParam("pkId"));

        list.select(d2.getPkValue()).operate("sjtc");
        // d2 has no popup setting, so only a tip appears.
        assertEquals("该申报表不存在弹窗设置，请刷新界面。", list.ui().last("tip"));
    }

    @Test
    public void noticeOpensTheLogOfTheRecordOfTheDeclareStatus() {
        Object record = Fixtures.record(d1, SupplierEnum.ZWY, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL, "deallog", "数据有误").getPkValue();
        Screen list = open();
        // A failed record with a deallog marks d1's row with the notice flag.
        assertEquals(Arrays.asList("[通知]", "[]"), column(list, "noticeflag"));
        list.select(d1.getPkValue()).operate("notice");
        // notice opens the record dialog on that record.
        assertEquals(record, shownRecord(list));
        list.select(d2.getPkValue()).operate("notice");
        assertEquals("暂无任务提示信息，请刷新界面", list.ui().last("tip"));
    }

    @Test
    public void toolbarItemsAndLinksOpenTheirForms() {
        // viewflowchart needs exactly one selected row, and selecting none or two gives a tip.
        Screen list = open().itemClick("viewflowchart");
        assertEquals("请先选择需要查看的记录", list.ui().last("tip"));
        list.select(d1.getPkValue(), d2.getPkValue()).itemClick("viewflowchart");
        assertEquals("暂不支持查看多个流程记录，请选择一条申报记录再操作", list.ui().last("tip"));
        list.select(d1.getPkValue()).itemClick("viewflowchart");
        // The flow chart form receives the declaration id as billId.
        assertEquals(d1.getString("id"), shown(list).getCustomParam("billId"));
        list.itemClick("sbpz");
        // sbpz opens a list whose bill form is tsate_sbpz_admin.
        assertEquals("tsate_sbpz_admin", ((ListShowParameter) shown(list)).getBillFormId());
        list.link("riskstatus", d2.getPkValue());
        assertEquals("bdtaxr_declare_risk", shown(list).getFormId());

        Object failed = Fixtures.record(d1, SupplierEnum.ZWY, ExecuteTypeEnums.ZLSB, ExecuteStatusEnum.FAIL).getPkValue();
        // The second row, the undeclared d2, has no declarestatus link.
        assertTrue(list.list().noLinks.get(1).contains("declarestatus"));
        // The declarestatus link opens the failed ZLSB record.
        list.link("declarestatus", d1.getPkValue());
        assertEquals(failed, shownRecord(list));
        d1.set("paystatus", "payfailed");
        SaveServiceHelper.save(new DynamicObject[]{d1});
        Object payFailed = Fixtures.record(d1, SupplierEnum.ZWY, ExecuteTypeEnums.ZLJK, ExecuteStatusEnum.FAIL).getPkValue();
        // Refreshing makes the row carry the saved paystatus before its link is followed. The link
        // then opens the ZLJK record rather than the ZLSB one.
        list.operate("refresh");
        list.link("paystatus", d1.getPkValue());
        assertEquals(payFailed, shownRecord(list));

        Object config = Fixtures.save("tsate_declare_config", "org", a, "group", 2215407977718999040L, "specificsubjectlogin", false).getPkValue();
        // The org name link opens A's declare config.
        list.link("org_name", d1.getPkValue());
        assertEquals(config, list.child("tsate_declare_config").view().getModel().getDataEntity().getPkValue());
        PermissionServiceHelper.narrow(Collections.singletonList(b));
        list.link("org_name", d1.getPkValue());
        // Once A is no longer permitted, the link is refused with a tip.
        assertEquals("所选条目组织无目标菜单的权限，请联系管理员。", list.ui().last("tip"));
    }
}
