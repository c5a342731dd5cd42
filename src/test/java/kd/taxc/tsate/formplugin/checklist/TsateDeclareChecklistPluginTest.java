/*
 * Exercises the grouped checklist list: its opening filters, column hiding per task type, the
 * comparestatus and refresh operations, and the detail link to attached pictures. setUp builds a
 * two-level office tree with the district under the top office, places two taxpayers under the
 * district, and adds an SZYH channel on the top office. checklist() saves group bills whose entry
 * rows the list flattens into one row per entry. The tests then query tsate_declare_record and
 * tsate_msg_send to see what each operation wrote.
 */
package kd.taxc.tsate.formplugin.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Attachments;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

public class TsateDeclareChecklistPluginTest {

    /**
     * Entity id shared by the list opened in every test and by the group bills that checklist()
     * saves.
     */
    private static final String FORM = "tsate_checklist_group";

    private long top;
    private long office;
    private long orgA;
    private long orgB;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        top = Fixtures.taxOffice(null, "国家税务总局北京市税务局", null);
        office = Fixtures.taxOffice(null, "国家税务总局北京市朝阳区税务局", top);
        orgA = Fixtures.taxpayer("甲公司", "91110000000000001A", office);
        orgB = Fixtures.taxpayer("乙公司", "91110000000000002B", office);
        Fixtures.channel(SupplierEnum.SZYH, top, DeclareTypeEnum.ZZSYBNSR);
    }

    /** A downloaded checklist of an org and task type; each entry row holds its declaration matters. */
    private DynamicObject checklist(long org, ExecuteTypeEnums type, String swjgmc, String... sbsx) {
        // The header is saved first and saved again after rows are added. Only matters starting
        // with 印花税 get a non-empty skssswjgmc, so the other rows are the ones the list later fills
        // from the header swjgmc.
        DynamicObject group = Fixtures.save(FORM, "org", org, "tasktype", type.getId(), "swjgmc", swjgmc);
        for (String matter : sbsx) {
            DynamicObject entry = group.getDynamicObjectCollection("checklist").addNew();
            entry.set("taxorg", office);
            entry.set("sbsx", matter);
            entry.set("skssswjgmc", matter.startsWith("印花税") ? "自有税务机关" : "");
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
        return group;
    }

    /**
     * Primary key of the entry at a given row; list selection and the xqzs link address entries,
     * not group headers.
     */
    private static long entryId(DynamicObject group, int row) {
        return (Long) group.getDynamicObjectCollection("checklist").get(row).getPkValue();
    }

    /**
     * Values of one column across all displayed rows, in display order.
     */
    private static List<String> column(Screen list, String key) {
        return list.list().cells.stream().map(c -> c.get(key)).collect(Collectors.toList());
    }

    @Test
    public void opensOnTheChecklistOfTheCurrentOrgAndHidesColumnsByTaskType() {
        // The current org is orgB, so the default org filter should keep orgB's checklists and
        // leave orgA's out.
        kd.bos.context.RequestContext.get().setOrgId(orgB);
        checklist(orgA, ExecuteTypeEnums.SBQC, "", "增值税");
        checklist(orgB, ExecuteTypeEnums.SBQC, "北京朝阳税务", "增值税", "印花税");
        checklist(orgB, ExecuteTypeEnums.JKJGXX, "", "企业所得税");
        Screen list = Screen.openList(FORM);

        // Filter column 0 is the org and column 1 the task type. The task type defaults to 1011,
        // while its combo lists 1008, 1013, 1014 and 1015.
        CommonFilterColumn taskType = (CommonFilterColumn) list.list().getCommonFilterColumns().get(1);
        assertEquals(Collections.singletonList("1011"), taskType.getDefaultValues());
        assertEquals(Arrays.asList("1008", "1013", "1014", "1015"),
                taskType.getComboItems().stream().map(i -> i.getValue()).sorted().collect(Collectors.toList()));
        assertEquals(Collections.singletonList(String.valueOf(orgB)), list.list().getCommonFilterColumns().get(0).getDefaultValues());
        // The task-type F7 offers five values, one more than the combo, and the org F7 offers both
        // taxpayers.
        assertEquals(5, list.filterF7("tasktype.id").size());
        assertEquals(2, list.filterF7("org.id").size());
        // With the defaults, only orgB's SBQC entries appear, one row per entry in entry order.
        assertEquals(Arrays.asList("增值税", "印花税"), column(list, "sbsx"));
        Map<String, String> row = list.list().cells.get(0);
        assertEquals("91110000000000002B", row.get("nsrsbh"));
        assertEquals("乙公司", row.get("nsrmc"));
        // taxorg.name shows the header swjgmc when it is set, not the name of the entry's tax
        // office.
        assertEquals("北京朝阳税务", row.get("taxorg.name"));
        // The key order fixes which columns are visible under the default task type and in what
        // sequence.
        assertEquals(Arrays.asList("org", "nsrsbh", "nsrmc", "taxorg.name", "sbsx", "sbqx", "sbzt", "jkzt", "xqzs"),
                Arrays.asList(row.keySet().toArray()));

        // Switching to JKJGXX leaves one row and hides every column except org and nsrmc.
        list.filter("tasktype.id", ExecuteTypeEnums.JKJGXX.getId());
        assertEquals(1, list.list().getRows().size());
        assertEquals("企业所得税", list.list().getRows().get(0).getString("checklist.sbsx"));
        assertEquals(Arrays.asList("org", "nsrmc"), Arrays.asList(list.list().cells.get(0).keySet().toArray()));

        // 不选业务类型时不隐藏列；税务机关名称补入空的税款所属税务机关
        list.filter("tasktype.id");
        // Worked case for orgB's three rows: 增值税 has an empty skssswjgmc and takes the header
        // value 北京朝阳税务; 印花税 keeps its own value; 企业所得税 belongs to a header whose swjgmc is empty,
        // so its skssswjgmc stays empty and its taxorg.name falls back to the district office.
        assertEquals(Arrays.asList("北京朝阳税务", "自有税务机关", ""), column(list, "skssswjgmc"));
        assertEquals("国家税务总局北京市朝阳区税务局", list.list().cells.get(2).get("taxorg.name"));
    }

    @Test
    public void comparingRefusesAnEmptySelectionAndListsTheOrgsStillBeingCompared() {
        // Each group holds one SBQC entry. The SBJC records give orgA executestatus 1 and orgB
        // executestatus 2, and only orgA is later reported as still comparing.
        DynamicObject groupA = checklist(orgA, ExecuteTypeEnums.SBQC, "", "增值税");
        DynamicObject groupB = checklist(orgB, ExecuteTypeEnums.SBQC, "", "增值税");
        Fixtures.save("tsate_declare_record", "org", orgA, "tasktype", ExecuteTypeEnums.SBJC.getId(), "executestatus", "1");
        Fixtures.save("tsate_declare_record", "org", orgB, "tasktype", ExecuteTypeEnums.SBJC.getId(), "executestatus", "2");
        Screen list = Screen.openList(FORM).filter("org.id", orgA, orgB);

        // With nothing selected, the operation returns null and shows only a tip.
        assertNull(list.operate("comparestatus"));
        assertEquals("请先选择要执行的数据。", list.ui().last("tip"));

        // Selecting both entries also returns null, and the result dialog names only the org whose
        // record has status 1.
        assertNull(list.select(entryId(groupA, 0), entryId(groupB, 0)).operate("comparestatus"));
        FormShowParameter result = list.ui().shownForms.get(0);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("1个税务组织的申报清册数据正在比对中，请勿重复操作。", result.getCustomParam("title"));
        assertEquals(Collections.singleton("甲公司"), result.getCustomParam("errorMsg"));

        // orgB's entry alone passes, returns a non-null result and opens no second dialog.
        assertNotNull(list.select(entryId(groupB, 0)).operate("comparestatus"));
        assertEquals(1, list.ui().shownForms.size());
    }

    /**
     * Records of one task type sorted by org, so their positions stay stable between runs.
     */
    private static List<DynamicObject> records(ExecuteTypeEnums type) {
        return QueryServiceHelper.query("tsate_declare_record", "org,channel,executestatus,deallog,skssqq",
                new QFilter[]{new QFilter("tasktype", "=", type.getId())}, "org");
    }

    @Test
    public void refreshSendsTheDownloadOfTheChosenTaskTypeToEveryOrgOfItsChannel() {
        // Adds QXY and YZF channels on the top office next to the SZYH one from setUp. Both
        // taxpayers get a declare config pointing at the district office.
        Fixtures.channel(SupplierEnum.QXY, top, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.channel(SupplierEnum.YZF, top, DeclareTypeEnum.ZZSYBNSR);
        Fixtures.save("tsate_declare_config", "org", orgA, "taxorgan", office);
        Fixtures.save("tsate_declare_config", "org", orgB, "taxorgan", office);
        // TaxChannel is reset again and only orgA's number is enrolled. orgB's record therefore
        // ends with status 3 and a deallog naming its unknown number.
        TaxChannel.reset();
        TaxChannel.enrol("91110000000000001A");
        Screen list = Screen.openList(FORM);

        // Refresh with the default task type writes one SBQC record per org, both on channel 1,
        // and two sbqc messages, including one for the org that fails.
        list.operate("refresh");
        List<DynamicObject> sbqc = records(ExecuteTypeEnums.SBQC);
        assertEquals(2, sbqc.size());
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(sbqc.get(0).getString("channel"), sbqc.get(1).getString("channel")));
        assertEquals("1", sbqc.get(0).getString("executestatus"));
        assertEquals("3", sbqc.get(1).getString("executestatus"));
        assertEquals("纳税人识别号不存在：91110000000000002B", sbqc.get(1).getString("deallog"));
        assertEquals(2, QueryServiceHelper.query("tsate_msg_send", "id", new QFilter[]{new QFilter("msgtype", "=", "sbqc")}).size());

        // With JKJGXX chosen, the records use channel 2 and skssqq is the first day of the
        // previous month. For a run in month M, skssqq is day 1 of month M-1. The messages go out
        // as sbsxxz.
        list.filter("tasktype.id", ExecuteTypeEnums.JKJGXX.getId()).operate("refresh");
        List<DynamicObject> jkjgxx = records(ExecuteTypeEnums.JKJGXX);
        assertEquals(2, jkjgxx.size());
        assertEquals("2", jkjgxx.get(0).getString("channel"));
        assertEquals(DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new java.util.Date(), -1))),
                DateUtils.format(jkjgxx.get(0).getDate("skssqq")));
        assertEquals(2, QueryServiceHelper.query("tsate_msg_send", "id", new QFilter[]{new QFilter("msgtype", "=", "sbsxxz")}).size());
    }

    @Test
    public void theDetailLinkShowsTheChecklistPicturesOrSaysThereAreNone() {
        // Two groups of orgA. Only the first gets a picture, uploaded through the attachment file
        // service and saved in attachmentpanelap.
        DynamicObject withPictures = checklist(orgA, ExecuteTypeEnums.SBQC, "", "增值税");
        DynamicObject without = checklist(orgA, ExecuteTypeEnums.SBQC, "", "印花税");
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("sbqc.png", "attachment/sbqc.png", new ByteArrayInputStream(new byte[]{1, 2, 3})));
        Map<String, Object> picture = new HashMap<>();
        picture.put("name", "sbqc.png");
        picture.put("url", path);
        Attachments.save(FORM, withPictures.getPkValue(), "attachmentpanelap", Collections.singletonList(picture));
        Screen list = Screen.openList(FORM);

        // The xqzs link on an entry shows its group's pictures. The second link finds none, raises
        // an error, and the picture count stays at one.
        list.link("xqzs", entryId(withPictures, 0));
        assertEquals(1, list.ui().pictures.size());
        assertTrue(list.ui().pictures.get(0)[0].endsWith("sbqc.png"));

        list.link("xqzs", entryId(without, 0));
        assertEquals("图片内容为空。", list.ui().last("error"));
        assertEquals(1, list.ui().pictures.size());
    }
}
