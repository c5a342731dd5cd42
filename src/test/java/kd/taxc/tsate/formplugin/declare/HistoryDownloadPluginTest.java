/*
 * Exercises the history download dialog tsate_download_history: which org and declare type it
 * opens with, how changes to taxtype, taxlimit and org rebuild the options and dates, which
 * taxpayers the org F7 offers, and the checks submit runs before writing tsate_declare_record
 * rows. setUp puts jia under the Beijing office, yi under a Beijing district, tianjin under an
 * office whose YZF channel covers VAT only, and shanghai under an office with no channel. The QXY
 * channel on Beijing covers four declare types. open() passes the org id as a string parameter,
 * optionally over a parent list.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class HistoryDownloadPluginTest {

    private long jia;
    private long yi;
    private long tianjin;
    private long shanghai;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京", null);
        long district = Fixtures.taxOffice(null, "北京海淀", Fixtures.BEIJING);
        long tj = Fixtures.taxOffice(null, "天津", null);
        jia = Fixtures.taxpayer("甲公司", "91110000A", Fixtures.BEIJING);
        yi = Fixtures.taxpayer("乙公司", "91110000B", district);
        tianjin = Fixtures.taxpayer("津公司", "91120000C", tj);
        shanghai = Fixtures.taxpayer("沪公司", "91310000D", Fixtures.taxOffice(null, "上海", null));
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.QYSDSJB, DeclareTypeEnum.YHS,
                DeclareTypeEnum.ZDSYBS_JD);
        Fixtures.channel(SupplierEnum.YZF, tj, DeclareTypeEnum.ZZSYBNSR);
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    private static List<String> options(Screen form, String key) {
        return form.ui().comboItems.get(key).stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    private static Screen open(Screen parent, Object org) {
        Map<String, Object> params = new HashMap<>();
        params.put("org", String.valueOf(org));
        return Screen.open("tsate_download_history", params, parent);
    }

    private static Screen period(Screen form, String start, String end) {
        // Sets both ends of the period from yyyy-MM-dd strings.
        return form.set("startdate", date(start)).set("enddate", date(end));
    }

    private static List<DynamicObject> records() {
        // Ordered by org and then skssqq, so one org's records appear in period order.
        return QueryServiceHelper.query("tsate_declare_record", "org,skssqq,skssqz,executetype,channel,executestatus", null, "org,skssqq");
    }

    @Test
    public void itOpensWithTheGivenOrVisibleOrgTheVatTypeAndLastMonth() {
        // yi sits under a district whose parent is Beijing and is accepted as given. For shanghai,
        // whose office has no channel, the dialog falls back to jia.
        Screen form = open(null, yi);
        assertEquals(yi, form.view().getModel().getDataEntity().getLong("org.fbasedataid.id"));
        assertEquals("zzsybnsr", form.view().getModel().getDataEntity().getString("taxtype.number"));
        // VAT offers month then season, and declaredatatype 0 and 1 with 0 chosen. The period is
        // last month, and taxperiod is disabled.
        assertEquals(Arrays.asList("month", "season"), options(form, "taxlimit"));
        assertEquals(Arrays.asList("0", "1"), options(form, "declaredatatype"));
        assertEquals("0", form.value("declaredatatype"));
        assertEquals(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)), form.value("startdate"));
        assertEquals(DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1)), form.value("enddate"));
        assertEquals(false, form.ui().isEnabled("taxperiod"));
        assertEquals(jia, open(null, shanghai).view().getModel().getDataEntity().getLong("org.fbasedataid.id"));
    }

    @Test
    public void changesResetTheOptionsAndDates() {
        Screen form = open(null, jia);
        Date thisSeason = DateUtils.getFirstDateOfSeason(new Date());
        // QYSDSJB puts season first and moves the dates to the last full quarter. If this quarter
        // starts on month Q, the range runs from the first day of Q-3 to the last day of Q-1.
        form.set("taxtype", DeclareTypeEnum.QYSDSJB.getId());
        assertEquals(Arrays.asList("season", "month"), options(form, "taxlimit"));
        assertEquals(DateUtils.addMonth(thisSeason, -3), form.value("startdate"));
        assertEquals(DateUtils.addDay(thisSeason, -1), form.value("enddate"));
        // YHS allows only declaredatatype 1 and offers year, season and single. Year starts on the
        // first day of last year, and single makes the start equal the end.
        form.set("taxtype", DeclareTypeEnum.YHS.getId());
        assertEquals(Collections.singletonList("1"), options(form, "declaredatatype"));
        assertEquals(Arrays.asList("year", "season", "single"), options(form, "taxlimit"));
        form.set("taxlimit", "year");
        assertEquals(DateUtils.addYear(DateUtils.getFirstDateOfYear(new Date()), -1), form.value("startdate"));
        form.set("taxlimit", "single");
        assertEquals(form.value("startdate"), form.value("enddate"));
        // VAT for the Tianjin org, whose channel covers only VAT, limits declaredatatype to 1 and
        // enables taxperiod.
        form.set("taxtype", DeclareTypeEnum.ZZSYBNSR.getId()).set("org", new Object[]{tianjin});
        assertEquals(Collections.singletonList("1"), options(form, "declaredatatype"));
        assertEquals(true, form.ui().isEnabled("taxperiod"));
        // FCSCZTDSYS forces halfyear, and taxlimit stays halfyear even after it is set to month
        // and taxcategory changes.
        form.set("taxtype", DeclareTypeEnum.FCSCZTDSYS.getId());
        assertEquals("halfyear", form.value("taxlimit"));
        form.set("taxlimit", "month").set("taxcategory", 10110L);
        assertEquals("halfyear", form.value("taxlimit"));
    }

    @Test
    public void theOrgF7OffersTheTaxpayersOfTheServedTaxOffices() {
        // A fifth taxpayer under Beijing is saved with istaxpayer false and is left out, as is
        // shanghai, leaving jia, yi and tianjin in creation order.
        DynamicObject notTaxpayer = BusinessDataServiceHelper.loadSingle(Fixtures.taxpayer("丁公司", "91110000E", Fixtures.BEIJING), "bastax_taxorg");
        notTaxpayer.set("istaxpayer", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{notTaxpayer});
        List<Object> offered = open(null, jia).f7("org").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.<Object>asList(jia, yi, tianjin), offered);
    }

    @Test
    public void submitChecksTheDatesAgainstThePeriodType() {
        // Each submit fails on one rule, and the next call changes the input before breaking
        // another. Month ranges must cover whole months, season ranges must match the quarters,
        // and single ranges must be one day. ZDSYBS_JD rejects this month range.
        Screen form = period(open(null, jia), "2024-01-02", "2024-01-31").click("submit");
        assertEquals("税期起止日期请分别选择月份的第一天和最后一天。", form.ui().last("error"));
        period(form.set("taxlimit", "season"), "2024-02-01", "2024-04-30").click("submit");
        assertEquals("税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期。", form.ui().last("error"));
        period(form.set("taxtype", DeclareTypeEnum.YHS.getId()).set("taxlimit", "single"), "2024-01-15", "2024-01-16").click("submit");
        assertEquals("“税期起止日期”选择“同一天”的数据才能提交。", form.ui().last("error"));
        period(form.set("taxtype", DeclareTypeEnum.ZDSYBS_JD.getId()), "2024-05-01", "2024-05-31").click("submit");
        assertEquals("当前所属税期不支持 “重点税源报送（季度）”初始化数据，请重新选择“申报表类型”。", form.ui().last("error"));
        // None of the refused submits wrote a record.
        assertTrue(records().isEmpty());
    }

    @Test
    public void submitRefusesWhileADownloadOfTheSameKindRuns() {
        // Two running LSXZ records: jia for February, and yi for January to March, both VAT
        // through QXY.
        TsateDeclareRecordBusiness.assembleDeclareRecord(jia, date("2024-02-01"), date("2024-02-29"), "zzsybnsr", SupplierEnum.QXY,
                ExecuteTypeEnums.LSXZ, null);
        TsateDeclareRecordBusiness.assembleDeclareRecord(yi, date("2024-01-01"), date("2024-03-31"), "zzsybnsr", SupplierEnum.QXY,
                ExecuteTypeEnums.LSXZ, null);
        // jia's January-to-March request overlaps its running February download, so a single
        // conflict is shown as an error.
        Screen form = period(open(null, jia), "2024-01-01", "2024-03-31").click("submit");
        assertEquals("甲公司 2024年02月01日 至 2024年02月29日 增值税及附加税费申报（一般纳税人适用）。存在正在下载的任务，请勿重复操作。",
                form.ui().last("error"));
        // With two orgs, the conflicts go to a result form with yi's listed first, and no record
        // joins the two seeded ones.
        period(form.set("org", new Object[]{yi, jia}), "2024-01-01", "2024-03-31").click("submit");
        List<?> conflicts = (List<?>) form.ui().shownForms.get(0).getCustomParams().get("errorMsg");
        assertEquals("乙公司 2024年01月01日 至 2024年03月31日 增值税及附加税费申报（一般纳税人适用）。", conflicts.get(0));
        assertEquals(2, conflicts.size());
        assertEquals(2, records().size());
    }

    @Test
    public void submitAsksBeforeOverwritingHistoryThenCreatesARecordPerOrgAndPeriod() {
        Screen list = Screen.openList("tsate_declare_history");
        // A saved history row for jia covering February makes submit ask before overwriting.
        Fixtures.save("tsate_declare_history", "org", jia, "type", "zzsybnsr", "skssqq", date("2024-02-01"), "skssqz", date("2024-02-29"));
        list.operate("downloadhistory");
        Screen form = period(list.child("tsate_download_history").set("org", new Object[]{jia, yi}).set("declaredatatype", "1"),
                "2024-01-01", "2024-03-31");
        form.click("submit");
        assertTrue(form.ui().last("confirm").contains("甲公司 2024年02月01日 至 2024年02月29日"));
        // Cancel writes nothing. Yes writes one record per org and month: 2 orgs × 3 months = 6,
        // and in org-then-date order index 2 is jia's March.
        form.confirm(MessageBoxResult.Cancel);
        assertTrue(records().isEmpty());
        form.click("submit").confirm(MessageBoxResult.Yes);
        List<DynamicObject> records = records();
        assertEquals(6, records.size());
        assertEquals(date("2024-03-01"), records.get(2).getDate("skssqq"));
        // Each record is LSXZ on channel 1 with status 1. The dialog closes, and the list shows
        // the success message and still one history row.
        assertEquals(Arrays.asList(jia, "LSXZ", "1", "1"), Arrays.asList(records.get(0).getLong("org"), records.get(0).getString("executetype"),
                records.get(0).getString("channel"), records.get(0).getString("executestatus")));
        assertTrue(form.ui().closed);
        assertEquals("数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。", list.ui().last("success"));
        assertEquals(1, list.list().getRows().size());
    }

    @Test
    public void orgsWithoutASupportingChannelAreSummedUpOnTheParent() {
        Screen list = Screen.openList("tsate_declare_history");
        list.operate("downloadhistory");
        // tianjin has no channel that supports this download, so one of the two orgs fails. jia's
        // record is written with executetype QCXZ, which goes with declaredatatype 0, whereas
        // declaredatatype 1 above gave LSXZ.
        period(list.child("tsate_download_history").set("org", new Object[]{jia, tianjin}).set("declaredatatype", "0"), "2024-01-01", "2024-02-29")
                .click("submit");
        assertEquals("共选择2条税务组织数据，1条下载失败，1条数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。 “津公司:组织未配置支持该申报表下载功能的通道”。",
                list.ui().last("confirm").trim());
        assertEquals("QCXZ", records().get(0).getString("executetype"));
        list.operate("downloadhistory");
        // YHS single for tianjin alone fails outright, and the summary reports one org selected
        // and one failed.
        list.child("tsate_download_history").set("org", new Object[]{tianjin}).set("taxtype", DeclareTypeEnum.YHS.getId())
                .set("taxlimit", "single").click("submit");
        assertTrue(list.ui().last("confirm").startsWith("共选择1条税务组织数据，1条下载失败。"));
    }
}
