/*
 * Drives the all-login-configurations tree list through Screen. Each test starts from a Beijing
 * taxpayer with a QXY declare base for login types 2 and 7 and two declare types, plus one
 * enterprise (QYS) and one personal (GRS) login configuration. The tests check which rows and
 * columns each tree node shows and how toolbar operations open forms for the chosen node. They
 * also cover copying, opening by link under permissions, and dispatching the account-check job.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobClient;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class AllDeclareInfoConfigTreeListPluginTest {

    /**
     * Tree node ids of the two login categories, kept as text because treeNode takes them in that
     * form.
     */
    private static final String QYS = String.valueOf(LoginCategoryFormEnum.QYS.getLoginCategoryId());
    private static final String GRS = String.valueOf(LoginCategoryFormEnum.GRS.getLoginCategoryId());
    private long enterprise;
    private long personal;

    @Before
    public void setUp() {
        // Host and TaxChannel are reset first, so no stored data or channel state carries over
        // from another test.
        Host.reset();
        TaxChannel.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        long org = Fixtures.taxpayer("甲公司", "91110000000000000A", Fixtures.BEIJING);
        // The base lists two declare types while the channel serves only ZZSYBNSR. So the
        // enterprise row shows two declare type names and the personal row shows only
        // IIT_ZHSD_SBB.
        Fixtures.declareBase(Fixtures.BEIJING, SupplierEnum.QXY, "2,7", DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.IIT_ZHSD_SBB);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
        // Only the enterprise configuration has a check result, which identifies its row in the
        // list.
        enterprise = Fixtures.config(LoginCategoryFormEnum.QYS, org, Fixtures.BEIJING, "checkresult", "账密正确");
        personal = Fixtures.config(LoginCategoryFormEnum.GRS, org, Fixtures.BEIJING);
    }

    /**
     * Returns the form most recently shown from the list, and fails when no form has been shown.
     */
    private static FormShowParameter lastShown(Screen list) {
        return list.ui().shownForms.get(list.ui().shownForms.size() - 1);
    }

    @Test
    public void theTreeFocusesEnterpriseConfigsAndShowsColumnsByNode() {
        Screen tree = Screen.openList("tsate_declare_config_all");
        Map<String, String> row = tree.list().cells.get(0);
        assertEquals("账密正确", row.get("checkresult"));
        assertEquals(2, row.get("sbblx").split(" ").length);
        assertFalse(row.containsKey("syncstatus"));
        assertTrue(tree.ui().isVisible("checkaccount"));
        // Under the GRS node the row has no checkresult or syncstatus column and an empty
        // logintype, and the check button is hidden.
        tree.treeNode("treeview", "0", GRS);
        row = tree.list().cells.get(0);
        assertEquals("{org=甲公司, nsrmc=甲公司, nsrsbh=91110000000000000A, sbblx=" + DeclareTypeEnum.IIT_ZHSD_SBB.getName()
                + ", taxorgan=北京市税务局, taxofficelocation=北京市, logintype=}", row.toString());
        assertFalse(tree.ui().isVisible("checkaccount"));
        // The root node lists both configurations.
        tree.treeNode("treeview", null, "0");
        assertEquals(2, tree.list().cells.size());
    }

    @Test
    public void toolbarOperationsOpenTheFormsOfTheCategoryAndAreRefusedOnTheRoot() {
        Screen tree = Screen.openList("tsate_declare_config_all");
        // On the root node the operation is refused with an error and no form opens.
        tree.treeNode("treeview", null, "0").operate("tnew");
        assertEquals("请先选择登录类型分组子节点。", tree.ui().last("error"));
        assertTrue(tree.ui().shownForms.isEmpty());
        tree.treeNode("treeview", "0", GRS).operate("tnew");
        assertEquals("tsate_declare_config_grs", lastShown(tree).getFormId());
        tree.treeNode("treeview", "0", QYS).operate("importdata1");
        Map<String, Object> params = lastShown(tree).getCustomParams();
        assertEquals("bos_importstart/tsate_declare_config", lastShown(tree).getFormId() + "/" + params.get("BillFormId"));
        assertEquals(LoginCategoryFormEnum.QYS.getImportplugin(), ((List<Map<String, Object>>) params.get("plugins")).get(0).get("ClassName"));
        tree.select(enterprise).operate("exportlist1");
        assertEquals("tsate_declare_config", ((kd.bos.list.ListShowParameter) lastShown(tree)).getBillFormId());
        assertEquals("true", lastShown(tree).getCustomParams().get("exportlist"));
        tree.operate("exportlistbyselectfields1");
        assertEquals("true", lastShown(tree).getCustomParams().get("exportlistbyselectfields"));
        // Counts the forms shown before the refused batch copy, to prove that copy opens nothing.
        int shown = tree.ui().shownForms.size();
        tree.select(enterprise, personal).operate("copy");
        assertEquals("不支持批量复制，请重新选择数据。", tree.ui().last("tip"));
        assertEquals(shown, tree.ui().shownForms.size());
        tree.select(personal).operate("copy");
        assertEquals("tsate_declare_config_grs", lastShown(tree).getFormId());
        assertEquals(personal, ((BillShowParameter) lastShown(tree)).getPkId());
        assertEquals(Boolean.TRUE, lastShown(tree).getCustomParams().get("iscopy"));
    }

    @Test
    public void aCopySavesANewConfigurationAndLeavesTheSourceAlone() {
        Screen tree = Screen.openList("tsate_declare_config_all");
        tree.select(enterprise).operate("copy");
        // The copy form is prefilled from the source, so checkresult carries over, and only the
        // copy's taxmanname is changed.
        Screen copy = tree.child("tsate_declare_config").set("taxmanname", "13900000000");
        assertEquals("账密正确", copy.value("checkresult"));
        copy.itemClick("btn_save");
        // Two configurations come from setUp, plus the saved copy.
        assertEquals(3, Store.all("tsate_declare_config").size());
        assertNull(Store.find("tsate_declare_config", enterprise).get("taxmanname"));
    }

    @Test
    public void theLinkOpensTheCategoryFormInEditOrViewByPermission() {
        Screen tree = Screen.openList("tsate_declare_config_all").link("nsrmc", enterprise);
        assertEquals("tsate_declare_config", lastShown(tree).getFormId());
        assertEquals(OperationStatus.EDIT, lastShown(tree).getStatus());
        // With permissions narrowed to none, the same link opens the form read-only.
        PermissionServiceHelper.narrow(Collections.emptyList());
        tree.link("nsrmc", enterprise);
        assertEquals(OperationStatus.VIEW, lastShown(tree).getStatus());
    }

    @Test
    public void accountCheckNeedsTheEnterpriseNodeAndSendsTheConfigsThatPass() {
        // A register row for the taxpayer number on channel "1" with an authorization code.
        Fixtures.save("tsate_declare_register", "nsrsbh", "91110000000000000A", "channel", "1", "authorizationcode", "K1");
        // An org saved without taxpayer info. Its list row has an empty nsrmc and nsrsbh, and the
        // check is refused with an error naming it.
        long noTaxpayerInfo = Fixtures.config(LoginCategoryFormEnum.QYS, (Long) Fixtures.save("bos_org", "name", "丁公司").getPkValue(), Fixtures.BEIJING);
        Screen tree = Screen.openList("tsate_declare_config_all");
        assertEquals("丁公司//", tree.list().cells.get(1).get("org") + "/" + tree.list().cells.get(1).get("nsrmc") + "/" + tree.list().cells.get(1).get("nsrsbh"));
        tree.treeNode("treeview", "0", GRS).select(personal).operate("checkaccount");
        assertEquals("请先选择企业税登录类型分组子节点。", tree.ui().last("error"));
        // Counting dispatched jobs first lets the test pick out the one job this check adds.
        int before = JobClient.dispatched().size();
        tree.treeNode("treeview", "0", QYS).select(enterprise).operate("checkaccount");
        assertEquals("共选择1 条税务组织数据，1条数据账密检查中，请稍后刷新界面查看账密检查结果。", tree.ui().last("success"));
        // The job parameters map the configuration id, as text, to its taxpayer number.
        assertEquals(Collections.singletonMap(String.valueOf(enterprise), "91110000000000000A"), JobClient.dispatched().get(before).getParams());
        assertEquals(before + 1, JobClient.dispatched().size());
        tree.select(noTaxpayerInfo).operate("checkaccount");
        assertTrue(tree.ui().last("error").contains("丁公司未维护纳税人信息"));
    }
}
