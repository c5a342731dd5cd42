/*
 * Exercises the declaration history list tsate_declare_history through the Screen host. Each test
 * seeds history rows with the history helper. Where conversion or comparison needs a counterpart,
 * it also adds a local tcvat_nsrxx declaration of the same org and period with local. It then
 * opens the list, drives filters, cell links, toolbar items and operations, and checks rows, shown
 * forms, message boxes and stored fields. setUp resets the host and the tax channel before
 * creating one office and two taxpayers in it, so no test sees another's data. Statuses that
 * operations write are read back through stored rather than from the saved objects.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class HistoryListPluginTest {

    /**
     * org is created first, so it becomes the first option and the default of the org filter.
     * other is a second taxpayer in the same office, and its rows stay hidden until it is chosen.
     */
    private long org;
    private long other;

    @Before
    public void setUp() {
        // The resets come before the fixtures, so every test starts from empty storage and a fresh
        // channel.
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京", null);
        org = Fixtures.taxpayer("甲公司", "91110000A", Fixtures.BEIJING);
        other = Fixtures.taxpayer("乙公司", "91110000B", Fixtures.BEIJING);
    }

    /** A declaration downloaded from the bureau: org, type, period, compare and convert status, declared data. */
    private static Object history(long org, String type, String qq, String qz, String compare, String convert, String data) {
        // Only org, type, period, the two statuses and declaredata_tag vary. taxlimit is always
        // month and the office is always the one from setUp. Tests select, link and reload the row
        // by the returned primary key.
        return Fixtures.save("tsate_declare_history", "org", org, "type", type, "skssqq", DateUtils.stringToDate(qq),
                "skssqz", DateUtils.stringToDate(qz), "comparestatus", compare, "convertstatus", convert, "taxlimit", "month",
                "taxauthority", Fixtures.BEIJING, "declaredata_tag", data).getPkValue();
    }

    /** The local declaration of the same org, type and period. */
    private static Object local(long org, String qq, String qz, String declareStatus, String data) {
        // Type is always zzsybnsr and billstatus always C, so this row can only pair with zzsybnsr
        // history rows. The convert and compare tests pair it by org and period, using one local
        // row per period.
        return Fixtures.save("tcvat_nsrxx", "org", org, "type", "zzsybnsr", "skssqq", DateUtils.stringToDate(qq),
                "skssqz", DateUtils.stringToDate(qz), "billstatus", "C", "declarestatus", declareStatus, "declaredata_tag", data).getPkValue();
    }

    private static DynamicObject stored(Object pk) {
        // Reloads from storage so assertions see what an operation persisted.
        return BusinessDataServiceHelper.loadSingle(pk, "tsate_declare_history");
    }

    @Test
    public void theOrgFilterOffersTheOrgsAndDefaultsToTheFirstAndThePeriodFilterReadsTheEndDate() {
        // The two rows of org share a start and differ in end, one month against a quarter. The
        // row of other only appears once its org is chosen.
        history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "same", "undo", "{}");
        history(org, "zzsybnsr", "2024-01-01", "2024-03-31", "same", "undo", "{}");
        history(other, "zzsybnsr", "2024-01-01", "2024-01-31", "same", "undo", "{}");
        Screen list = Screen.openList("tsate_declare_history");
        CommonFilterColumn orgColumn = (CommonFilterColumn) list.list().getCommonFilterColumns().get(0);
        assertEquals("enum", orgColumn.getType());
        // Options appear in taxpayer creation order, with org first.
        assertEquals(Arrays.asList(String.valueOf(org), String.valueOf(other)),
                orgColumn.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // Two rows means only org's rows are shown, which is the default taken from the first
        // option.
        assertEquals(2, list.list().getRows().size());
        // The period column shows start and end joined by a hyphen in one cell.
        assertEquals("2024-01-01-2024-01-31", list.list().cells.get(0).get("skssqq"));
        // Both org rows start inside the one-month range, yet only the one that also ends inside
        // it survives, so the filter compares against the end date.
        list.filter("skssqq", DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-01-31"));
        assertEquals(1, list.list().getRows().size());
        assertEquals(DateUtils.stringToDate("2024-01-31"), list.list().getRows().get(0).getDate("skssqz"));
        // With no permitted orgs, a freshly opened list has no rows.
        PermissionServiceHelper.narrow(Collections.emptyList());
        assertTrue(Screen.openList("tsate_declare_history").list().getRows().isEmpty());
    }

    @Test
    public void linksStayOnlyOnFailedStatuses() {
        // Each row pairs a compare and a convert status. A column keeps its link when its status
        // is fail and loses it for same or success.
        history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "fail", "fail", "{}");
        history(org, "zzsybnsr", "2024-02-01", "2024-02-29", "same", "fail", "{}");
        history(org, "zzsybnsr", "2024-03-01", "2024-03-31", "fail", "success", "{}");
        history(org, "zzsybnsr", "2024-04-01", "2024-04-30", "same", "success", "{}");
        // noLinks holds, per row in list order, the set of columns whose link was removed.
        List<java.util.Set<String>> noLinks = Screen.openList("tsate_declare_history").list().noLinks;
        assertEquals(Collections.emptySet(), noLinks.get(0));
        assertEquals(Collections.singleton("comparestatus"), noLinks.get(1));
        assertEquals(Collections.singleton("convertstatus"), noLinks.get(2));
        assertEquals(new HashSet<>(Arrays.asList("comparestatus", "convertstatus")), noLinks.get(3));
    }

    @Test
    public void thePeriodLinkOpensTheDeclarationReadOnly() {
        Object vat = history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "fail", "fail", "{}");
        Object stamp = history(org, "yhs", "2024-01-01", "2024-03-31", "fail", "fail", "{}");
        Screen list = Screen.openList("tsate_declare_history");
        // Following the period link opens the row's declaration form.
        list.link("skssqq", vat);
        FormShowParameter shown = list.ui().shownForms.get(0);
        // For zzsybnsr the form id is tpo_sbb_ followed by the type.
        assertEquals("tpo_sbb_zzsybnsr", shown.getFormId());
        // The caption is the type's name followed by a suffix marking the bureau's declared data.
        assertEquals("增值税及附加税费申报（一般纳税人适用）（税局已申报数据）", shown.getCaption());
        Map<String, Object> params = shown.getCustomParams();
        // The form opens read-only, with taxperiod in year-month form and a request whose
        // operation is read.
        assertEquals(Boolean.TRUE, params.get("readonly"));
        assertEquals("2024-01", params.get("taxperiod"));
        assertTrue(params.get("declareRequestData").toString().contains("\"operation\":\"read\""));
        list.link("skssqq", stamp);
        // A yhs row opens the ccxws form, so the form id comes from a mapping rather than from the
        // type alone.
        assertEquals("tpo_sbb_ccxws", list.ui().shownForms.get(1).getFormId());
        // The row was stored with taxlimit month, but its three-month period makes the form
        // receive season.
        assertEquals("season", list.ui().shownForms.get(1).getCustomParams().get("taxlimit"));
    }

    @Test
    public void theCompareLinkTellsWhyTheTypeIsNotCompared() {
        // The ccxws row carries its tax name in declaredata_tag under the
        // tcret_ccxws_zb_hb#1#taxtype key.
        Object stamp = history(org, "yhs", "2024-01-01", "2024-01-31", "fail", "fail", "{}");
        Object property = history(org, "ccxws", "2024-01-01", "2024-01-31", "fail", "fail", "{\"tcret_ccxws_zb_hb#1#taxtype\":\"房产税\"}");
        Object vat = history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "fail", "fail", "{}");
        Screen list = Screen.openList("tsate_declare_history");
        // Each box is answered with OK before the next link is followed.
        list.link("comparestatus", stamp).confirm(MessageBoxResult.OK);
        // For yhs the message names the type by a fixed label, while for ccxws it quotes the tax
        // name read from the row's data.
        assertEquals("暂不支持\"财产行为税_印花税\"进行数据比对。", list.ui().last("confirm"));
        list.link("comparestatus", property).confirm(MessageBoxResult.OK);
        assertEquals("暂不支持\"财产行为税_房产税\"进行数据比对。", list.ui().last("confirm"));
        // A zzsybnsr row that failed comparison gets only a general message asking the user to
        // contact the administrator.
        list.link("comparestatus", vat);
        assertEquals("请联系管理员。", list.ui().last("confirm"));
    }

    @Test
    public void theConvertLinkTellsWhyTheRowCannotBeConverted() {
        // The three failed rows differ in one way each: one has empty data, one has a declared
        // local declaration, and one has a local declaration that is still undeclared.
        Object empty = history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "fail", "fail", "");
        Object declared = history(org, "zzsybnsr", "2024-02-01", "2024-02-29", "fail", "fail", "{\"a\":1}");
        Object open = history(org, "zzsybnsr", "2024-03-01", "2024-03-31", "fail", "fail", "{\"a\":1}");
        local(org, "2024-02-01", "2024-02-29", "declared", "{}");
        local(org, "2024-03-01", "2024-03-31", "undeclared", "{}");
        Screen list = Screen.openList("tsate_declare_history");
        // Empty data is refused with a message that there is nothing to convert.
        list.link("convertstatus", empty).confirm(MessageBoxResult.OK);
        assertEquals("税局申报数据为空，无需转换。", list.ui().last("confirm"));
        // A local declaration that is already declared may not be overwritten.
        list.link("convertstatus", declared).confirm(MessageBoxResult.OK);
        assertEquals("本地申报表已申报成功，不能覆盖。", list.ui().last("confirm"));
        list.link("convertstatus", open);
        // The open row raises no box, since its data is present and its local declaration is
        // undeclared.
        assertTrue(list.ui().confirms.isEmpty());
    }

    @Test
    public void refreshQueriesTheRunningDownloadsOfTheDirectChannels() {
        // Two download records for the same declaration: an LSXZ one on QXY and a QCXZ one on YZF.
        TsateDeclareRecordBusiness.assembleDeclareRecord(org, DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-01-31"),
                "zzsybnsr", SupplierEnum.QXY, ExecuteTypeEnums.LSXZ, null);
        TsateDeclareRecordBusiness.assembleDeclareRecord(org, DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-01-31"),
                "zzsybnsr", SupplierEnum.YZF, ExecuteTypeEnums.QCXZ, null);
        // Refresh sends exactly one query message, for the LSXZ record, and the QCXZ record sends
        // nothing.
        Screen.openList("tsate_declare_history").itemClick("tblrefresh");
        List<DynamicObject> sent = QueryServiceHelper.query("tsate_msg_send", "nodetype,msgtype,reqcontent_tag", null);
        assertEquals(1, sent.size());
        assertEquals("1", sent.get(0).getString("nodetype"));
        assertEquals("lsxz", sent.get(0).getString("msgtype"));
        // The request is marked as a query and goes out with nodetype 1 and msgtype lsxz.
        assertTrue(sent.get(0).getString("reqcontent_tag").contains("\"isQuery\":true"));
    }

    @Test
    public void downloadOpensTheDownloadFormForTheFilteredOrgAndRefreshesOnReturn() {
        // A QXY channel for the office and for zzsybnsr is registered before the download
        // operation runs.
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        Screen list = Screen.openList("tsate_declare_history");
        // The org filter is set to other, so the download form must start from it instead of from
        // the default org.
        list.filter("org.id", String.valueOf(other));
        list.operate("downloadhistory");
        Screen download = list.child("tsate_download_history");
        assertEquals(other, download.view().getModel().getDataEntity().getLong("org.fbasedataid.id"));
        // This row is saved while the child form is open, so the list can only show it after a
        // refresh.
        history(other, "zzsybnsr", "2024-01-01", "2024-01-31", "same", "undo", "{}");
        // Closing the child, even with a null result, refreshes the list, which now shows the new
        // row.
        download.closeWith(null);
        assertEquals(1, list.list().getRows().size());
    }

    @Test
    public void compareRefusesBlockedRowsOrStartsTheComparison() {
        // The noneed and comparing rows block comparison, and the land row is a ccxws whose tax is
        // not supported. diff has a local counterpart with differing data, while missing has none.
        Object noneed = history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "noneed", "undo", "");
        Object comparing = history(org, "zzsybnsr", "2024-02-01", "2024-02-29", "comparing", "undo", "{\"a\":1}");
        Object land = history(org, "ccxws", "2024-01-01", "2024-01-31", "fail", "undo", "{\"tcret_ccxws_zb_hb#1#taxtype\":\"城镇土地使用税\"}");
        Object diff = history(org, "zzsybnsr", "2024-03-01", "2024-03-31", "undo", "undo", "{\"a\":\"1.00\",\"b\":2}");
        Object missing = history(org, "zzsybnsr", "2024-04-01", "2024-04-30", "undo", "undo", "{\"a\":1}");
        local(org, "2024-03-01", "2024-03-31", "undeclared", "{\"a\":1,\"b\":3}");
        Screen list = Screen.openList("tsate_declare_history");
        // With nothing selected, only a tip appears.
        list.operate("comparedata");
        assertEquals("请先选择需要执行的记录。", list.ui().last("tip"));
        // A noneed row in the selection fails the whole operation with an error naming the org.
        list.select(noneed, comparing).operate("comparedata");
        assertTrue(list.ui().last("error").startsWith("操作失败，无需比对的数据无法操作数据差异比对：甲公司"));
        // A row that is already comparing fails the selection, and the error lists its org, period
        // and type name.
        list.select(comparing, diff).operate("comparedata");
        assertEquals("存在比对中的数据，请勿重复操作：甲公司 2024年02月01日 至 2024年02月29日 增值税及附加税费申报（一般纳税人适用）不满足条件。",
                list.ui().last("error"));
        // An unsupported ccxws tax is answered with a confirmation box rather than an error.
        list.select(land).operate("comparedata");
        assertEquals("暂不支持\"财产行为税_城镇土地使用税\"进行数据比对。", list.ui().last("confirm"));
        // Comparison finishes within the operation, so statuses can be checked right after it.
        list.select(diff, missing).operate("comparedata");
        assertEquals("数据比对中，请稍后刷新界面查看比对结果。", list.ui().last("success"));
        // diff's history data {"a":"1.00","b":2} is compared with local {"a":1,"b":3}. a matches
        // because 1.00 and 1 are equal as numbers, but b differs, so the status is diff and the
        // message lists only b.
        assertEquals("diff", stored(diff).getString("comparestatus"));
        assertEquals("以下项目与本地申报表不一致：b", stored(diff).getString("comparemsg"));
        // missing has no local declaration for its period, so its comparison fails.
        assertEquals("fail", stored(missing).getString("comparestatus"));
    }

    @Test
    public void overrideRefusesBlockedRowsOrAsksAndConverts() {
        // done has already converted and comparing is still comparing, so both are refused.
        Object done = history(org, "zzsybnsr", "2024-01-01", "2024-01-31", "diff", "success", "{\"a\":1}");
        Object comparing = history(org, "zzsybnsr", "2024-02-01", "2024-02-29", "comparing", "undo", "{\"a\":1}");
        Object ready = history(org, "zzsybnsr", "2024-03-01", "2024-03-31", "diff", "fail", "{\"a\":2}");
        Object local = local(org, "2024-03-01", "2024-03-31", "undeclared", "{\"a\":1}");
        Screen list = Screen.openList("tsate_declare_history");
        // Refused rows open bos_operationresult with one error per row instead of a message box.
        list.select(done, comparing).operate("overridedata");
        assertEquals("bos_operationresult", list.ui().shownForms.get(0).getFormId());
        assertEquals(2, ((List<?>) list.ui().shownForms.get(0).getCustomParams().get("errorMsg")).size());
        // ready was compared as diff and its last conversion failed, so the operation asks before
        // converting.
        list.select(ready).operate("overridedata");
        assertEquals("请确认是否要覆盖申报数据。", list.ui().last("confirm"));
        // Answering Yes runs the conversion at once.
        list.confirm(MessageBoxResult.Yes);
        assertEquals("数据覆盖中，请稍后刷新界面查看覆盖结果。", list.ui().last("success"));
        assertEquals("success", stored(ready).getString("convertstatus"));
        // The local declaration's data is replaced by the history row's data.
        assertEquals("{\"a\":2}", BusinessDataServiceHelper.loadSingle(local, "tcvat_nsrxx").getString("declaredata_tag"));
        // A diff row with undo conversion and empty data still reaches the question, so empty data
        // is not checked before it.
        list.select(history(org, "zzsybnsr", "2024-04-01", "2024-04-30", "diff", "undo", "")).operate("overridedata");
        assertEquals("请确认是否要覆盖申报数据。", list.ui().last("confirm"));
    }
}
