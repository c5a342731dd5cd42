package kd.taxc.tsate.formplugin.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TsateSbsxDownloadPluginTest {

    private long orgA;
    private long orgB;
    private long orgC;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        long beijing = Fixtures.taxOffice(null, "北京市税务局", null);
        long tianjin = Fixtures.taxOffice(null, "天津市税务局", null);
        orgA = Fixtures.taxpayer("甲公司", "91110000000000001A", beijing);
        orgB = Fixtures.taxpayer("乙公司", "91120000000000002B", tianjin);
        orgC = Fixtures.taxpayer("丙公司", "91130000000000003C", Fixtures.taxOffice(null, "河北省税务局", null));
        Fixtures.channel(SupplierEnum.SZYH, beijing, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.QXY, tianjin, DeclareTypeEnum.ZZSYBNSR);
    }

    /** The download dialog, opened from the checklist list. */
    private static Screen dialog() {
        return Screen.open("tsate_sbsx_download", Collections.emptyMap(), Screen.openList("tsate_checklist_group"));
    }

    private static List<Long> ids(Object references) {
        return ((DynamicObjectCollection) references).stream().map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    private static List<String> channelOptions(Screen dialog) {
        return dialog.ui().comboItems.get("downloadchannel").stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    private static List<DynamicObject> records() {
        return Arrays.asList(kd.bos.servicehelper.BusinessDataServiceHelper.load("tsate_declare_record",
                "org,tasktype,executetype,channel,declarechannel,executestatus,skssqq,skssqz,taskcontext_tag", new QFilter[0]));
    }

    @Test
    public void opensWithDefaultsAndRebuildsTheOptionsAsOrgsChannelAndDateTypeChange() {
        Screen dialog = dialog();
        assertEquals(Collections.singletonList(orgA), ids(dialog.value("org")));
        Date lastMonth = DateUtils.addMonth(new Date(), -1);
        assertEquals(DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)), DateUtils.format((Date) dialog.value("startdate")));
        assertEquals(DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)), DateUtils.format((Date) dialog.value("enddate")));
        assertEquals("SBQC", ((DynamicObject) dialog.value("tasktypenew")).getString("number"));
        assertEquals(Collections.singletonList("3"), channelOptions(dialog));
        assertFalse(dialog.ui().isVisible("downloadchannel"));
        assertEquals(Arrays.asList(1008L, 1013L, 1014L, 1015L), ids(dialog.value("tasktypes")).stream().sorted().collect(Collectors.toList()));

        dialog.set("org", new Object[]{orgA, orgB});
        assertEquals(Arrays.asList("1", "3"), channelOptions(dialog));
        assertTrue(dialog.ui().isVisible("downloadchannel"));
        dialog.set("downloadchannel", "1");
        assertEquals(Collections.singletonList(1008L), ids(dialog.value("tasktypes")));
        dialog.set("org", new Object[]{orgA});
        assertNull(dialog.value("downloadchannel"));

        dialog.set("datetype", "JKRQ");
        assertEquals("缴款日期", dialog.ui().captions.get("daterange"));
        dialog.set("datetype", "SKSSQ");
        assertEquals("税款所属期", dialog.ui().captions.get("daterange"));

        List<DynamicObject> offered = dialog.f7("org");
        assertEquals(Arrays.asList(orgA, orgB), offered.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toList()));
        assertFalse(offered.stream().anyMatch(o -> o.getPkValue().equals(orgC)));
    }

    @Test
    public void downloadCreatesARecordPerOrgAndRefusesOrgsStillDownloading() {
        Screen dialog = dialog().set("tasktypenew", ExecuteTypeEnums.SBSXXZ.getId()).click("btnok");
        assertEquals("申报事项下载中，请稍后刷新界面查看下载结果，或前往报税任务监控查看进度。", dialog.ui().last("message"));
        assertTrue(dialog.ui().closed);
        List<DynamicObject> records = records();
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(orgA, record.getLong("org.id"));
        assertEquals("SBSXXZ", record.getString("tasktype.number"));
        assertEquals("SBSXXZ", record.getString("executetype"));
        assertEquals("3", record.getString("channel"));
        assertEquals(3L, record.getLong("declarechannel.id"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals(RequestContext.get().getCurrUserId(), JobClient.dispatched().get(JobClient.dispatched().size() - 1).getParams().get("operatorid"));

        Screen again = dialog().set("tasktypenew", ExecuteTypeEnums.SBSXXZ.getId()).click("btnok");
        assertEquals("您选中1个税务组织的申报事项下载正在下载中，请勿重复操作。 【甲公司】不符合条件。" + System.lineSeparator(),
                again.ui().last("confirm"));
        assertTrue(again.ui().closed);
        assertEquals(1, records().size());

        // 超过10分钟仍在执行的下载不再拦截
        record.set("createtime", new Date(System.currentTimeMillis() - 11 * 60 * 1000L));
        SaveServiceHelper.save(new DynamicObject[]{record});
        dialog().set("tasktypenew", ExecuteTypeEnums.SBSXXZ.getId()).click("btnok");
        assertEquals(2, records().size());
    }

    @Test
    public void paymentResultsKeepThePeriodAndOnlyGoThroughChannelsThatSupportThem() {
        Screen dialog = dialog().set("org", new Object[]{orgA, orgB}).set("downloadchannel", "3").set("datetype", "JKRQ")
                .set("tasktypenew", ExecuteTypeEnums.JKJGXX.getId()).click("btnok");
        assertEquals("申报事项下载中，请稍后刷新界面查看下载结果，或前往报税任务监控查看进度。", dialog.ui().last("message"));
        DynamicObject record = records().get(0);
        assertEquals(1, records().size());
        assertEquals(orgA, record.getLong("org.id"));
        assertEquals("{\"dateType\":\"JKRQ\"}", record.getString("taskcontext_tag"));
        assertEquals(DateUtils.format((Date) dialog.value("startdate")), DateUtils.format(record.getDate("skssqq")));
        assertEquals(DateUtils.format((Date) dialog.value("enddate")), DateUtils.format(record.getDate("skssqz")));

        Screen qxy = dialog().set("org", new Object[]{orgB}).set("tasktypenew", ExecuteTypeEnums.JKJGXX.getId()).click("btnok");
        assertEquals("任务未下发，请确认是否已正确配置通道信息。", qxy.ui().last("message"));
        assertEquals(1, records().size());
        assertEquals(0, QueryServiceHelper.query("tsate_declare_record", "id",
                new QFilter[]{new QFilter("org", "=", orgB)}).size());
    }
}
