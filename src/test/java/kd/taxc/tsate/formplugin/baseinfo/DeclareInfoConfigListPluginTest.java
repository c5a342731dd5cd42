/*
 * Drives the declaration-config list through Screen: it opens tsate_declare_config, filters,
 * selects rows, fires operations and clicks links, then checks what the list showed, what Store
 * holds and which jobs JobClient dispatched. setUp resets Host and TaxChannel and then builds the
 * same data for every test. The data is Beijing and Shanghai tax offices, a Haidian office under
 * Beijing and three QYS configs for 甲, 乙 and 丙公司. Only Beijing gets a QXY declare base and
 * channel, and the permission scope is narrowed to orgA and orgC. JobClient.dispatched() keeps
 * growing within a test, so tests record its size first and then inspect only the jobs added after
 * that point.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import kd.taxc.tsate.formplugin.task.MessageSendTaskTest;
import taxchannel.TaxChannel;

public class DeclareInfoConfigListPluginTest {

    /**
     * Import row written in the relaxed JSON that fastjson parses (unquoted keys, single quotes);
     * %s fills org.number, and the import test passes the taxpayer numbers of 甲公司 and 丙公司.
     */
    private static final String QYS_ROW = "{taxmanname:'13900000000',specificsubjectlogin:true,specificsubjecttype:'1',taxofficelocation:{number:'110000'},org:{number:'%s'}}";
    /**
     * 甲公司, registered under the Haidian office; it is the org the list shows by default.
     */
    private long orgA;
    private long configA;
    /**
     * Belongs to 乙公司, which the permission narrowing leaves out, so no list in these tests ever
     * shows it.
     */
    private long configB;
    private long configC;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        // Beijing is created with a fixed id and no parent, Shanghai with an explicit id, and
        // Haidian with a null id and Beijing as its parent.
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        long shanghai = Fixtures.taxOffice(31000000000L, "上海市税务局", null);
        long haidian = Fixtures.taxOffice(null, "海淀区税务局", Fixtures.BEIJING);
        orgA = Fixtures.taxpayer("甲公司", "91110000000000000A", haidian);
        long orgC = Fixtures.taxpayer("丙公司", "91310000000000000C", shanghai);
        // Login types "1,7" for Beijing only; because no QXY base or channel exists for Shanghai,
        // configs under Shanghai count as lacking QXY.
        Fixtures.declareBase(Fixtures.BEIJING, SupplierEnum.QXY, "1,7", DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        configA = Fixtures.config(LoginCategoryFormEnum.QYS, orgA, Fixtures.BEIJING);
        configB = Fixtures.config(LoginCategoryFormEnum.QYS, Fixtures.taxpayer("乙公司", "91110000000000000B", haidian), Fixtures.BEIJING);
        configC = Fixtures.config(LoginCategoryFormEnum.QYS, orgC, shanghai);
        // Limits visible orgs to 甲 and 丙; the assertions on combo sizes and row sets depend on
        // this.
        PermissionServiceHelper.narrow(Arrays.asList(orgA, orgC));
    }

    /**
     * Returns the form the list's UI showed most recently; it fails with an index error if the
     * list has shown nothing yet.
     */
    private static FormShowParameter lastShown(Screen list) {
        return list.ui().shownForms.get(list.ui().shownForms.size() - 1);
    }

    /**
     * before must be a size read earlier from JobClient.dispatched(); for example, a before of 3
     * with 5 dispatched yields the 4th and 5th jobs.
     */
    private static List<JobInfo> jobsSince(int before) {
        return JobClient.dispatched().subList(before, JobClient.dispatched().size());
    }

    @Test
    public void rowsShowTaxpayerDataUnderTheOrgAndPermissionFiltersAndLink() {
        Screen list = Screen.openList("tsate_declare_config");
        // Two combo items, one for each org left by the permission narrowing.
        assertEquals(2, ((CommonFilterColumn) list.list().getCommonFilterColumns().get(0)).getComboItems().size());
        // Before any org filter only 甲公司's row is present; its taxorgan shows the top office
        // 北京市税务局 even though 甲 sits under Haidian, and logintype and validatestatus are still
        // blank. The regex strips the list's outer brackets.
        assertEquals("{org=甲公司, nsrmc=甲公司, nsrsbh=91110000000000000A, sbblx=" + DeclareTypeEnum.ZZSYBNSR.getName()
                + ", taxorgan=北京市税务局, logintype=, validatestatus=}", list.list().cells.toString().replaceAll("^\\[|\\]$", ""));
        // Filtering on org.id widens the rows to both permitted orgs, in configA, configC order.
        list.filter("org.id");
        assertEquals(Arrays.asList(configA, configC), Arrays.asList(list.list().getRows().get(0).getPkValue(), list.list().getRows().get(1).getPkValue()));
        // The nsrmc link opens tctb_tax_info_home and passes the org id as a string in listOrgId,
        // while the org_name link opens the config itself in VIEW status.
        list.link("nsrmc", configA);
        assertEquals("tctb_tax_info_home", lastShown(list).getFormId());
        assertEquals(String.valueOf(orgA), lastShown(list).getCustomParams().get("listOrgId"));
        list.link("org_name", configA);
        assertEquals(configA, ((BillShowParameter) lastShown(list)).getPkId());
        assertEquals(OperationStatus.VIEW, lastShown(list).getStatus());

        // With an empty permission scope a freshly opened list has no rows at all.
        PermissionServiceHelper.narrow(Collections.emptyList());
        assertTrue(Screen.openList("tsate_declare_config").list().getRows().isEmpty());
    }

    @Test
    public void closingTheListReleasesTheFiltersItKeptForItsPage() throws Exception {
        Screen list = Screen.openList("tsate_declare_config");
        // cacheQFilterMap is static, hence field.get(null); the list stores an entry under its
        // page id when it opens, and closing the view must remove that entry.
        Field field = DeclareInfoConfigListPlugin.class.getDeclaredField("cacheQFilterMap");
        field.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) field.get(null);
        String pageId = list.view().getPageCache().getPageId();
        assertTrue(cache.containsKey(pageId));
        list.view().close();
        assertFalse(cache.containsKey(pageId));
    }

    @Test
    public void eachListShowsOnlyTheConfigsOfItsOwnCategory() {
        // A GRS config for the same org and office, so the two lists differ only by category.
        long personal = Fixtures.config(LoginCategoryFormEnum.GRS, orgA, Fixtures.BEIJING);
        Screen list = Screen.openList("tsate_declare_config");
        assertEquals(Collections.singletonList(configA), list.list().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        list = Screen.openList("tsate_declare_config_grs");
        assertEquals(Collections.singletonList(personal), list.list().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    public void verificationMakesARecordAndAJobPerConfigAndRefreshPollsRunningOnes() {
        Screen list = Screen.openList("tsate_declare_config");
        // select() with no ids leaves the selection empty, so sjyz only shows the no-selection tip
        // and dispatches nothing.
        list.select().operate("sjyz");
        assertEquals("请先选择需要执行的记录。", list.ui().last("tip"));
        int before = JobClient.dispatched().size();
        // Reading the next number before the operation gives the billno the new record is expected
        // to receive.
        String billno = ServiceFactory.getService(ICodeRuleService.class).readNumber("tsate_declare_record", null, null);
        list.select(configA).operate("sjyz");
        DynamicObject record = Store.all("tsate_declare_record").get(0);
        assertEquals(billno, record.getString("billno"));
        // The record is of type SJYZ with status 1, while the config's validatestatus becomes "3"
        // for as long as verification runs.
        assertEquals("SJYZ/1", record.getString("executetype") + "/" + record.getString("executestatus"));
        assertEquals("3", Store.find("tsate_declare_config", configA).getString("validatestatus"));
        assertEquals("数据验证中，请稍后刷新查看验证结果或前往任务监控中心查看进度。", list.ui().last("success"));
        // Each dispatched job carries the config id and the id of the record made for it.
        assertEquals(configA, jobsSince(before).get(0).getParams().get("configid"));
        assertEquals(record.getPkValue(), jobsSince(before).get(0).getParams().get("recordid"));
        // The selection still holds configA, whose status is "3", so a second sjyz is refused with
        // the already-verifying tip.
        list.operate("sjyz");
        assertEquals("选择的记录都在验证中，不允许重复验证。", list.ui().last("tip"));
        // Refresh dispatches one query job (isQuery TRUE) for the running record, which brings the
        // count to 2.
        list.itemClick("tblrefresh");
        assertEquals(2, jobsSince(before).size());
        assertEquals(Boolean.TRUE, jobsSince(before).get(1).getParams().get("isQuery"));
        // The validatestatus link opens the verification record; index 0 works because this list
        // has shown no other form.
        list.link("validatestatus", configA);
        assertEquals(record.getPkValue(), ((BillShowParameter) list.ui().shownForms.get(0)).getPkId());
    }

    @Test
    public void theVerificationResultReachesTheConfigWhenTheChannelFinishesOrRefuses() {
        // The org.id filter makes both configA and configC selectable.
        Screen list = Screen.openList("tsate_declare_config").filter("org.id");
        int before = JobClient.dispatched().size();
        list.select(configA, configC).operate("sjyz");
        // Running the dispatched jobs submits them to TaxChannel, which leaves a taskid on each
        // record.
        MessageSendTaskTest.run(jobsSince(before));
        DynamicObject recordA = BusinessDataServiceHelper.loadSingle("tsate_declare_record", "id,taskid", new QFilter[]{new QFilter("org", "=", orgA)});
        // 甲's task finishes as failed with a message, and the other record's task finishes as
        // passed.
        TaxChannel.finish(recordA.getString("taskid"), false, "申报表数据不符");
        TaxChannel.finish(BusinessDataServiceHelper.loadSingle("tsate_declare_record", "id,taskid",
                new QFilter[]{new QFilter("org", "!=", orgA)}).getString("taskid"), true, null);
        before = JobClient.dispatched().size();
        list.itemClick("tblrefresh");
        MessageSendTaskTest.run(jobsSince(before));
        // After the polling jobs run, the failed task gives "2" and the passed task gives "1".
        assertEquals("2/1", Store.find("tsate_declare_config", configA).getString("validatestatus") + "/"
                + Store.find("tsate_declare_config", configC).getString("validatestatus"));
        assertEquals("申报表数据不符", Store.find("tsate_declare_record", recordA.getPkValue()).getString("deallog"));

        // After TaxChannel.reset the operation still reports success, because it only dispatches;
        // the outcome of "2" is set when the job runs.
        TaxChannel.reset();
        before = JobClient.dispatched().size();
        list.select(configC).operate("sjyz");
        assertEquals("数据验证中，请稍后刷新查看验证结果或前往任务监控中心查看进度。", list.ui().last("success"));
        MessageSendTaskTest.run(jobsSince(before));
        assertEquals("2", Store.find("tsate_declare_config", configC).getString("validatestatus"));
    }

    @Test
    public void importedConfigsLoseQxyOnlyFieldsWithoutQxyAndAreSyncedEach() {
        Screen list = Screen.openList("tsate_declare_config");
        // The first row's org falls under Beijing, which has QXY; the second falls under Shanghai,
        // which does not.
        List<Object> ids = list.importData(Arrays.asList(JSON.parseObject(String.format(QYS_ROW, "91110000000000000A")),
                JSON.parseObject(String.format(QYS_ROW, "91310000000000000C")))).getSuccessPkIds();
        DynamicObject withQxy = Store.find("tsate_declare_config", ids.get(0));
        DynamicObject withoutQxy = Store.find("tsate_declare_config", ids.get(1));
        assertEquals("true/110000/1", withQxy.get("specificsubjectlogin") + "/" + withQxy.getString("taxofficelocation.number") + "/" + withQxy.get("specificsubjecttype"));
        // Without QXY, specificsubjectlogin becomes false and taxofficelocation and
        // specificsubjecttype are cleared to null.
        assertEquals("false/null/null", withoutQxy.get("specificsubjectlogin") + "/" + withoutQxy.get("taxofficelocation") + "/" + withoutQxy.get("specificsubjecttype"));
        assertEquals("1/1", withQxy.getString("syncstatus") + "/" + withoutQxy.getString("syncstatus"));
    }

    @Test
    public void accountCheckListsConfigsWithoutEnterpriseOrChannelAndSendsTheOthers() {
        // Only 甲 and 丙 get a register row on channel "1"; 乙 has none.
        Fixtures.save("tsate_declare_register", "nsrsbh", "91110000000000000A", "channel", "1", "authorizationcode", "K1");
        Fixtures.save("tsate_declare_register", "nsrsbh", "91310000000000000C", "channel", "1", "authorizationcode", "K2");
        // 丁公司 exists only as a bos_org, with no taxpayer record behind it.
        long noTaxpayerInfo = Fixtures.config(LoginCategoryFormEnum.QYS, (Long) Fixtures.save("bos_org", "name", "丁公司").getPkValue(), Fixtures.BEIJING);
        Screen list = Screen.openList("tsate_declare_config");
        int before = JobClient.dispatched().size();
        list.select(configA, configB, configC, noTaxpayerInfo).operate("checkaccount");
        String error = list.ui().last("error");
        // Of 4 selected, 3 fail, each for its own reason: 乙 has no enterprise id, 丙's channel
        // lacks account check and 丁 lacks taxpayer info. Only 甲 proceeds.
        assertTrue(error.startsWith("共选择4 条税务组织数据， 3条账目检查失败，1条数据账密检查中"));
        assertTrue(error.contains("乙公司未在通道侧创建企业ID") && error.contains("丙公司通道未支持账密检查功能") && error.contains("丁公司未维护纳税人信息"));
        assertEquals(1, jobsSince(before).size());
        // The single job's params map the config id, as a string, to the taxpayer number.
        assertEquals(Collections.singletonMap(String.valueOf(configA), "91110000000000000A"), jobsSince(before).get(0).getParams());
    }

    @Test
    public void openedForExportTheListExportsAfterBinding() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("tsate_declare_config");
        // The exportlist custom param set to "true" makes the list run its exportlist operation
        // once binding is done.
        p.setCustomParam("exportlist", "true");
        assertTrue(Host.show(p, null).ui().lines.contains("operation exportlist"));
    }
}
