// Host stand-in: the attachments of stored rows. Saving a form keeps the files on its attachment
// panels as rows of bos_attachment (form, row pk, panel, name, and the file's path in the
// attachment file service; a file the user uploaded to the temp-file cache is copied there);
// opening a stored row puts them on its panels again.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

public final class Attachments {

    public static final String ENTITY = "bos_attachment";

    private Attachments() {
    }

    private static QFilter[] filters(String formId, Object pk, String panelKey) {
        return new QFilter[]{new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pk)).and("panel", "=", panelKey)};
    }

    /** Keeps the attachments now on a panel of a stored row, in place of those kept before. */
    public static void save(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        for (DynamicObject old : Query.load(ENTITY, filters(formId, pk, panelKey), null)) {
            Store.delete(ENTITY, old.getPkValue());
        }
        FileService files = FileServiceFactory.getAttachmentFileService();
        for (Map<String, Object> attachment : attachments) {
            String name = String.valueOf(attachment.get("name"));
            String url = attachment.get("url") == null ? null : String.valueOf(attachment.get("url"));
            if (url != null && !files.exists(url)) {
                InputStream temp = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                if (temp != null) {
                    byte[] bytes = bytes(temp);
                    url = files.upload(new FileItem(name, "attachment/" + formId + "/" + pk + "/" + Store.newId() + "/" + name,
                            new ByteArrayInputStream(bytes)));
                    attachment.put("url", url);
                }
            }
            DynamicObject row = new DynamicObject(Meta.entityType(ENTITY));
            row.set("formid", formId);
            row.set("pkid", String.valueOf(pk));
            row.set("panel", panelKey);
            row.set("name", name);
            row.set("url", url);
            row.set("createtime", new Date());
            Store.save(row);
        }
    }

    /** Puts the kept attachments of a stored row's panel on the panel. */
    public static void load(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        attachments.clear();
        for (DynamicObject row : Query.load(ENTITY, filters(formId, pk, panelKey), null)) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            attachments.add(attachment);
        }
    }

    private static byte[] bytes(InputStream in) {
        try {
            return Meta.bytes(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
