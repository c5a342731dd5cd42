/*
 * Saves tsate_msg_receive rows, each with a transeq and a data body, then opens their list and
 * checks the data column. Rows with a body show the download label, and those without show an
 * empty cell. Clicking the link either downloads the body as a text file named after transeq,
 * reads a body kept in the attachment file service when data holds a FILE: reference, or shows an
 * error when data is null. Each download is read back from the common temp file cache through the
 * last URL the screen recorded.
 */
package kd.taxc.tsate.formplugin.message.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MsgReceiveListPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Saves one message row and returns its primary key, which the tests pass to list.link to
     * click that row's data cell.
     */
    private static Object message(String transeq, String data) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("tsate_msg_receive");
        msg.set("transeq", transeq);
        msg.set("data", data);
        SaveServiceHelper.save(new DynamicObject[]{msg});
        return msg.getPkValue();
    }

    /**
     * Takes the most recent URL the screen recorded and decodes the cached bytes as UTF-8. A link
     * must have pushed a URL before this runs; with none, get(-1) throws.
     */
    private static String downloaded(Screen list) throws Exception {
        String url = list.ui().urls.get(list.ui().urls.size() - 1);
        return new String(Meta.bytes(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)), StandardCharsets.UTF_8);
    }

    @Test
    public void theDataColumnShowsTheDownloadLabelOrNothing() {
        message("T1", "{\"a\":1}");
        // A body of only spaces counts as no data, so the second row's cell is expected to be
        // empty rather than labelled.
        message("T2", "  ");
        Screen list = Screen.openList("tsate_msg_receive");
        // Rows follow save order here, so row 0 is T1, whose JSON body shows the label "下载"
        // (download).
        assertEquals("下载", list.list().cells.get(0).get("data"));
        assertEquals("", list.list().cells.get(1).get("data"));
    }

    @Test
    public void theLinkDownloadsTheBodyAsText() throws Exception {
        Object pk = message("T1", "{\"a\":1}");
        Screen list = Screen.openList("tsate_msg_receive");
        list.link("data", pk);
        // The file name is the transeq plus .txt, so T1 gives a URL ending in "T1.txt".
        assertTrue(list.ui().urls.get(0).endsWith("T1.txt"));
        assertEquals("{\"a\":1}", downloaded(list));
    }

    @Test
    public void aStoredBodyIsReadFromTheFileService() throws Exception {
        // The body is uploaded to /tsate/T2 before the message is saved, so the FILE: reference
        // below points at existing content.
        FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("body", "/tsate/T2", new ByteArrayInputStream("stored body".getBytes(StandardCharsets.UTF_8))));
        // A data value of the form FILE:<path> makes the download return the stored file's content
        // rather than the literal text.
        Object pk = message("T2", "FILE:/tsate/T2");
        Screen list = Screen.openList("tsate_msg_receive");
        list.link("data", pk);
        assertEquals("stored body", downloaded(list));
    }

    @Test
    public void aMessageWithoutDataShowsTheError() {
        // A null body makes the link show "消息内容为空" (message content is empty) instead of starting
        // a download.
        Object pk = message("T3", null);
        Screen list = Screen.openList("tsate_msg_receive");
        list.link("data", pk);
        assertEquals("消息内容为空", list.ui().last("error"));
    }
}
