/*
 * Collects the attachments of the rows selected in a list and keeps only rows the user may
 * download. It delivers them as zip files of at most 50 attachments each through the temporary
 * file cache. The first zip is sent at once. The remaining file list, the next batch number and
 * the batch count travel as JSON in the confirm box's custom value. The owning plugin must route
 * the continue_download confirm callback to continueDownload to get the next zip. Apart from the
 * plugin and the permission item, the helper keeps no state between batches.
 */
package kd.taxc.tsate.formplugin.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.util.FileUploadUtils;

/**
 * 批量下载列表所选单据的附件：附件按批打成压缩包下载，每批之后还有附件时询问是否继续下载下一批。
 * 只下载用户在单据组织上有下载权限的单据的附件。
 */
public class DownloadAttachmentFileHelper {

    private static final Log logger = LogFactory.getLog(DownloadAttachmentFileHelper.class);

    /**
     * 继续下载确认框的回调标识，插件在 confirmCallBack 中据此调用 continueDownload
     */
    private static final String CALLBACK_CONTINUE_DOWNLOAD = "continue_download";

    /**
     * 每批（每个压缩包）的附件数
     */
    private static final int BATCH_SIZE = 50;

    /**
     * 临时文件的有效时间（秒）
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    private final AbstractListPlugin plugin;

    /**
     * 下载附件的权限项
     */
    private final String permItemId;

    /**
     * plugin supplies the view and receives the confirm callback. permItemId is checked against
     * the organization of each selected row.
     */
    public DownloadAttachmentFileHelper(AbstractListPlugin plugin, String permItemId) {
        this.plugin = plugin;
        this.permItemId = permItemId;
    }

    /**
     * 下载所选单据的附件：第一批直接下载，还有附件时询问是否继续
     */
    public void batchDownloadAttachmentFiles() {
        // The cast assumes the plugin is shown as a list view.
        IListView view = (IListView) plugin.getView();
        String formId = getBillFormId(view);
        // Rows the user may not download are removed silently, so a partly permitted selection
        // still downloads the permitted rows.
        List<Object> pkIds = getPermittedPkIds(view, formId, view.getSelectedRows().getPrimaryKeyValues());
        if (pkIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有所选数据的附件下载权限。", "DownloadAttachmentFileHelper_0", "taxc-tsate-formplugin"));
            return;
        }
        // Each attachment is cut down to name and relativeUrl. These two fields are all that zip
        // needs and all that is carried in the confirm value between batches.
        List<Map<String, Object>> fileInfos = FileUploadUtils.getFileInfos(formId, pkIds, null, false);
        if (fileInfos.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选数据没有附件。", "DownloadAttachmentFileHelper_1", "taxc-tsate-formplugin"));
            return;
        }
        List<JSONObject> files = new ArrayList<>(fileInfos.size());
        for (Map<String, Object> fileInfo : fileInfos) {
            JSONObject file = new JSONObject();
            file.put("name", fileInfo.get("name"));
            file.put("relativeUrl", fileInfo.get("relativeUrl"));
            files.add(file);
        }
        // Ceiling division: 120 files give (120 + 49) / 50 = 3 batches, 50 files give 1 and 51
        // give 2.
        int batchCount = (files.size() + BATCH_SIZE - 1) / BATCH_SIZE;
        download(view, formId, files, 1, batchCount);
    }

    /**
     * 用户确认继续后下载下一批附件（待下载的附件记在确认框的自定义值里）
     */
    public void continueDownload(MessageBoxClosedEvent e) {
        // If parsing gives null, the call returns without downloading. The batch number in the
        // state is already the next batch's number.
        JSONObject state = JSON.parseObject(e.getCustomVaule());
        if (state == null) {
            return;
        }
        List<JSONObject> files = state.getJSONArray("files").toJavaList(JSONObject.class);
        download(plugin.getView(), state.getString("formId"), files, state.getIntValue("batch"), state.getIntValue("batchCount"));
    }

    /**
     * 把前一批附件打成压缩包下载；还有附件时询问是否继续
     */
    private void download(IFormView view, String formId, List<JSONObject> files, int batch, int batchCount) {
        // This zip takes the first files, up to 50. rest is copied into a new list because subList
        // is only a view over files.
        List<JSONObject> current = files.subList(0, Math.min(BATCH_SIZE, files.size()));
        List<JSONObject> rest = new ArrayList<>(files.subList(current.size(), files.size()));
        // The timestamp together with the batch number keeps the zip names of successive batches
        // apart.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String zipName = ResManager.loadKDString("附件_%1$s_%2$s.zip", "DownloadAttachmentFileHelper_2", "taxc-tsate-formplugin", time, batch);
        // The zip is built fully in memory and stays in the temporary file cache for 7200 seconds.
        // The client only gets the URL, after saving.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(zipName, new ByteArrayInputStream(zip(current)), TEMP_FILE_TIMEOUT);
        view.download(url);
        // With nothing left, the chain of confirm boxes ends here with a success message.
        if (rest.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("下载附件成功", "DownloadAttachmentFileHelper_3", "taxc-tsate-formplugin"));
            return;
        }
        // batch is advanced before it is stored, and batchCount stays fixed. With 3 batches, the
        // confirm after batch 1 carries batch 2 and the remaining up to 100 files.
        JSONObject state = new JSONObject();
        state.put("formId", formId);
        state.put("batch", batch + 1);
        state.put("batchCount", batchCount);
        state.put("files", rest);
        String message = ResManager.loadKDString("已下载第%1$s批附件（共%2$s批），是否继续下载下一批？", "DownloadAttachmentFileHelper_4", "taxc-tsate-formplugin", batch, batchCount);
        // The Yes/No answer goes back to the plugin under the continue_download tag. The state
        // JSON rides along as the custom value that continueDownload reads.
        view.showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(CALLBACK_CONTINUE_DOWNLOAD, plugin), null, state.toJSONString());
    }

    /**
     * 附件打成的压缩包；同名文件加序号区分，读不到的文件略过
     */
    private byte[] zip(List<JSONObject> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Set<String> entryNames = new HashSet<>(files.size());
        // Try-with-resources closes the zip stream, which finishes the archive, before
        // out.toByteArray runs below. Reading the bytes before the close would give an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (JSONObject file : files) {
                String name = file.getString("name");
                // Each attachment stream is closed after its entry is copied. A RuntimeException
                // while reading one file is logged, and that file is left out of the zip. An
                // IOException breaks out of the loop and surfaces as UncheckedIOException.
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("relativeUrl"))) {
                    // The entry name is reserved only once the input stream has opened, so a file
                    // that cannot be opened does not use up a name.
                    zip.putNextEntry(new ZipEntry(uniqueName(name, entryNames)));
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                    zip.closeEntry();
                } catch (RuntimeException e) {
                    logger.error("DownloadAttachmentFileHelper: attachment " + name + " can not be read: " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Adds (1), (2) and so on before the extension until the name is unused. A second report.pdf
     * becomes report(1).pdf and a third becomes report(2).pdf. A name with no dot, or whose only
     * dot is its first character, gets the counter at the end, so .env becomes .env(1).
     */
    private static String uniqueName(String name, Set<String> used) {
        String unique = name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; used.contains(unique); i++) {
            unique = base + "(" + i + ")" + ext;
        }
        used.add(unique);
        return unique;
    }

    /**
     * 列表所列单据的表单编码
     */
    private static String getBillFormId(IListView view) {
        // A list opened for a bill reports the bill's form id through ListShowParameter. Otherwise
        // the view's own form id is used.
        FormShowParameter showParameter = view.getFormShowParameter();
        if (showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null) {
            return ((ListShowParameter) showParameter).getBillFormId();
        }
        return showParameter.getFormId();
    }

    /**
     * 用户在其组织上有下载权限的单据主键；单据没有组织时不校验
     */
    private List<Object> getPermittedPkIds(IListView view, String formId, Object[] pks) {
        List<Object> pkIds = new ArrayList<>(pks.length);
        long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getServiceAppId();
        // Rows are loaded with the bill's entity type so their org field can be read for the
        // permission check.
        for (DynamicObject row : BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(formId))) {
            long orgId = row.getLong("org");
            // An org of 0 means the bill has no organization, so no check is made. For other rows,
            // only a checkPermission result of 1 counts as permitted.
            if (orgId == 0L || PermissionServiceHelper.checkPermission(userId, orgId, appId, formId, permItemId) == 1) {
                pkIds.add(row.getPkValue());
            }
        }
        return pkIds;
    }
}
