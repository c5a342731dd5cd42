/*
 * Turns a form's attachments into temporary download URLs. getFileInfos queries bos_attachment
 * once for all keys. Then, for each key in order, it streams every matching file from the
 * attachment file service into the temp file cache and records the file's name, stored path and
 * URL; getFilePaths keeps only the URLs. A file that cannot be read is logged and skipped, so the
 * result can be shorter than the number of attachments.
 */
package kd.taxc.tsate.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附件工具：单据附件面板上的附件。附件记录在 bos_attachment（formid 表单、pkid 单据主键、panel 附件面板、
 * name 文件名、url 文件在附件文件服务中的路径），取用时从附件文件服务读出，放入临时文件缓存后给出下载地址
 */
public class FileUploadUtils {

    private static final Log logger = LogFactory.getLog(FileUploadUtils.class);

    private static final String BOS_ATTACHMENT = "bos_attachment";

    /**
     * 临时文件的有效时间（秒）
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    /**
     * 单据附件的下载地址，按单据主键的顺序
     *
     * @param formId   表单编码
     * @param pkIds    单据主键
     * @param panelKey 附件面板标识，为空时取所有附件面板
     * @param fullUrl  是否给出含主机的完整地址，否则为相对主机的地址
     */
    public static List<String> getFilePaths(String formId, List<Object> pkIds, String panelKey, boolean fullUrl) {
        // Because failed files are skipped, the positions in this list do not line up with the
        // input keys.
        return getFileInfos(formId, pkIds, panelKey, fullUrl).stream().map(info -> (String) info.get("url")).collect(Collectors.toList());
    }

    /**
     * 单据附件的信息，按单据主键的顺序：name 文件名，relativeUrl 文件在附件文件服务中的路径，
     * url 下载地址；附件文件服务中读不到的文件略过
     *
     * @param formId   表单编码
     * @param pkIds    单据主键
     * @param panelKey 附件面板标识，为空时取所有附件面板
     * @param fullUrl  下载地址是否含主机，否则为相对主机的地址
     */
    public static List<Map<String, Object>> getFileInfos(String formId, List<Object> pkIds, String panelKey, boolean fullUrl) {
        List<Map<String, Object>> fileInfos = new ArrayList<>(8);
        // If the form or the keys are missing, an empty list is returned without querying.
        if (EmptyCheckUtils.isEmpty(formId) || EmptyCheckUtils.isEmpty(pkIds)) {
            return fileInfos;
        }
        // Keys are turned into text so that the in filter and the later equality check compare
        // like with like; both Long 100 and "100" become "100".
        List<String> pkTexts = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "in", pkTexts);
        if (EmptyCheckUtils.isNotEmpty(panelKey)) {
            filter.and("panel", "=", panelKey);
        }
        DynamicObjectCollection attachments = QueryServiceHelper.query(BOS_ATTACHMENT, "id,pkid,name,url", new QFilter[]{filter});
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Looping over keys rather than rows keeps the output grouped in key order, and a
        // duplicated key repeats its attachments.
        for (String pkText : pkTexts) {
            for (DynamicObject attachment : attachments) {
                if (!pkText.equals(attachment.getString("pkid"))) {
                    continue;
                }
                String name = attachment.getString("name");
                String path = attachment.getString("url");
                String url;
                // try-with-resources closes the stream even when saving it fails.
                try (InputStream in = fileService.getInputStream(path)) {
                    url = fullUrl ? tempFileCache.saveAsFullUrl(name, in, TEMP_FILE_TIMEOUT)
                            : tempFileCache.saveAsUrl(name, in, TEMP_FILE_TIMEOUT);
                } catch (IOException | RuntimeException e) {
                    logger.error("FileUploadUtils: attachment " + name + " of " + formId + " " + pkText + " can not be read: " + e.getMessage(), e);
                    continue;
                }
                Map<String, Object> fileInfo = new HashMap<>(4);
                fileInfo.put("name", name);
                fileInfo.put("relativeUrl", path);
                fileInfo.put("url", url);
                fileInfos.add(fileInfo);
            }
        }
        return fileInfos;
    }
}
