/*
 * Exercises two record forms over records that Fixtures builds against one VAT declaration. The
 * detail form tsate_declare_record_detail opens with a record id and a log passed as custom
 * params. It shows a status title and a supplier-prefixed message, can switch to the raw log,
 * exports the log as a text file and shows pictures read from the record's piclog file. The view
 * form tsate_declare_record_view opens the record as a bill. It builds its log from deallog plus
 * extra lines taken from a FORCED picture file, and sets a title for each execute status. A log or
 * deallog of the form FILE:<path> is read from a file Fixtures stored at that path.
 */
package kd.taxc.tsate.formplugin.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Screen;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.formplugin.Fixtures;
import taxchannel.TaxChannel;

/** The record forms of DirectDeclareRecordPlugin (tsate_declare_record_detail) and DirectDeclareRecordViewPlugin. */
public class DirectDeclareRecordPluginTest {

    /**
     * The view's expected logs end every line with the platform separator, so assertions are built
     * with it rather than a literal newline.
     */
    private static final String SEP = System.lineSeparator();

    /**
     * The declaration that every record in a test belongs to, rebuilt before each test.
     */
    private DynamicObject declaration;

    @Before
    public void setUp() {
        Host.reset();
        TaxChannel.reset();
        declaration = Fixtures.vatDeclaration(SupplierEnum.ZWY, "declarefailed");
    }

    /**
     * Creates a direct-declare (ZLSB) record with the given supplier and status and returns its
     * pk. The varargs fields are name/value pairs, such as "billno", "JL001", passed on to
     * Fixtures.record.
     */
    private Object record(SupplierEnum supplier, ExecuteStatusEnum status, Object... fields) {
        return Fixtures.record(declaration, supplier, ExecuteTypeEnums.ZLSB, status, fields).getPkValue();
    }

    /**
     * The log comes from the params, not from the record, so passing null exercises the empty-log
     * path even when the record has data.
     */
    private static Screen detail(Object record, String log) {
        Map<String, Object> params = new HashMap<>();
        params.put("recordid", record);
        params.put("log", log);
        return Screen.open("tsate_declare_record_detail", params, null);
    }

    /**
     * Returns the plain text of the lognew rich text control, which holds the formatted message,
     * or the raw log once vieworigin is set.
     */
    private static String text(Screen screen) {
        return ((RichTextEditor) screen.view().getControl("lognew")).getText();
    }

    /**
     * Reads the first URL the screen recorded, which is the exported log because exporterrorbtn is
     * clicked before anything else.
     */
    private static String download(Screen screen) throws Exception {
        return new String(Meta.bytes(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(screen.ui().urls.get(0))), "UTF-8");
    }

    @Test
    public void theDetailShowsTheRecordExportsItsLogAndShowsItsPictures() throws Exception {
        Screen form = detail(record(SupplierEnum.QXY, ExecuteStatusEnum.FAIL, "billno", "JL001",
                "piclog", Fixtures.file("/pic/1", "{\"imageList\":[\"https://img.example/1.png\"]}")), "{\"message\":\"密码错误\"}");
        assertEquals("JL001", form.value("billno"));
        assertEquals("执行失败", form.value("logtitlenew"));
        // For a QXY record, the message field is pulled out of the JSON log and prefixed with that
        // channel's label, giving "…通道返回：密码错误".
        assertEquals("千喜云通道返回：密码错误", text(form));
        assertTrue(form.ui().isVisible("viewpicbtn"));
        // Setting vieworigin swaps the editor to the untouched log string.
        form.set("vieworigin", true);
        assertEquals("{\"message\":\"密码错误\"}", text(form));

        // itemClick returns the screen, so the two clicks chain. The export names the file after
        // billno JL001.
        form.itemClick("exporterrorbtn").itemClick("viewpicbtn");
        assertTrue(form.ui().urls.get(0).endsWith("JL001.txt"));
        assertEquals("{\"message\":\"密码错误\"}", download(form));
        // The first picture shown is the first entry of imageList in the piclog file.
        assertEquals("https://img.example/1.png", form.ui().pictures.get(0)[0]);
    }

    @Test
    public void theDetailExportsAStoredLogAndRefusesAnEmptyOne() throws Exception {
        Fixtures.file("/log/1", "通道日志全文");
        // A FILE: log is exported from the stored file's text. Without piclog, the picture button
        // stays hidden.
        Screen form = detail(record(SupplierEnum.ZWY, ExecuteStatusEnum.SUCCESS), "FILE:/log/1").itemClick("exporterrorbtn");
        assertEquals("执行成功", form.value("logtitlenew"));
        assertFalse(form.ui().isVisible("viewpicbtn"));
        assertEquals("通道日志全文", download(form));

        // A YZF record with a null log: the export reports "日志内容为空" (log is empty), and the
        // picture click, with no piclog, reports "图片内容为空。".
        form = detail(record(SupplierEnum.YZF, ExecuteStatusEnum.FAIL), null).itemClick("exporterrorbtn").itemClick("viewpicbtn");
        assertEquals("日志内容为空", form.ui().messages.get(0).text);
        assertEquals("图片内容为空。", form.ui().last("error"));
    }

    @Test
    public void theViewShowsTheLogWithTheForcedItemsAndTheTitleOfTheStatus() {
        Fixtures.file("/log/2", "申报失败");
        Screen view = Screen.openBill("tsate_declare_record_view", record(SupplierEnum.YZF, ExecuteStatusEnum.FAIL, "deallog", "FILE:/log/2",
                "piclog", Fixtures.file("/pic/2", Fixtures.FORCED)));
        // deallog comes from the stored file, and the FORCED picture content adds a "系统提示:" line
        // and its item, each followed by the separator.
        assertEquals("申报失败" + SEP + "系统提示:" + SEP + "申报表比对不符" + SEP, view.value("log"));
        assertEquals("执行失败", view.value("logtitle"));
        assertTrue(view.ui().isVisible("viewpic"));
        // The titles are looked up by ordinal, which only holds while INIT, PROCESSING and SUCCESS
        // have ordinals 0, 1 and 2 in that order.
        String[] titles = {"初始化", "执行中", "执行成功"};
        for (ExecuteStatusEnum status : new ExecuteStatusEnum[]{ExecuteStatusEnum.INIT, ExecuteStatusEnum.PROCESSING, ExecuteStatusEnum.SUCCESS}) {
            view = Screen.openBill("tsate_declare_record_view", record(SupplierEnum.ZWY, status, "deallog", "申报成功"));
            assertEquals(titles[status.ordinal()], view.value("logtitle"));
        }
        // After the loop, view is the SUCCESS record, whose plain deallog gives one line plus a
        // separator and no picture button.
        assertEquals("申报成功" + SEP, view.value("log"));
        assertFalse(view.ui().isVisible("viewpic"));
    }
}
