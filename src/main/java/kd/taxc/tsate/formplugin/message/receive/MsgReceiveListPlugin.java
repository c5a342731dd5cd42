/*
 * Backs the received-message list. While rows are built, the stored content column is replaced by
 * an empty cell or a localized download label. Clicking that link reloads the full record from
 * tsate_msg_receive and serves its content as a text file. Content is either held inline as text
 * or, when prefixed with "FILE:", referenced in the attachment file service. Both kinds are copied
 * into the temporary file cache and opened by a URL whose file is named after the record's transeq
 * value.
 */
package kd.taxc.tsate.formplugin.message.receive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsgReceiveListPlugin extends AbstractListPlugin {

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    // Stops the platform's own hyperlink handling so only the download below runs.
    args.setCancel(true);
    BillList billlist = this.getControl("billlistap");
    ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
    // The row's cell holds only the label set in packageData, so the record is loaded again by
    // primary key to reach the real content.
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_msg_receive");
    DynamicObject msg = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
        mainEntityType);
    String data = msg.getString("data");
    if (data != null) {
      InputStream in = null;
      // "FILE:" marks content kept in the attachment file service; otherwise the text itself is the content
      if (data.startsWith("FILE:")) {
        // Strips the five-character prefix, so "FILE:a/b" is read from path "a/b".
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        in = fileService.getInputStream(data.substring(5));
      } else {
        in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
      }
      String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
          .saveAsUrl(msg.getString("transeq") + ".txt", in, 5000);
      this.getView().openUrl(url);
    } else {
      this.getView().showErrorNotification(ResManager.loadKDString("消息内容为空", "MsgReceiveListPlugin_0", "taxc-tsate-formplugin"));
    }
  }

  @Override
  public void packageData(PackageDataEvent e) {
    DynamicObject data = e.getRowData();
    String dataString = data.getString("data");
    // Whitespace-only content counts as empty and shows nothing, so only rows with real content
    // offer a link.
    if (dataString == null || dataString.trim().length() == 0) {
      data.set("data", "");
    } else {
      data.set("data", ResManager.loadKDString("下载", "MsgReceiveListPlugin_1", "taxc-tsate-formplugin"));
    }
  }
}
