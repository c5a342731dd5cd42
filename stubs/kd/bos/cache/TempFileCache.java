// Stand-in for the host platform's temporary file cache: keeps bytes in memory and hands out a
// URL that reads them back.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Meta;
import kd.bos.host.Store;

public class TempFileCache {

    public static final String HOST = "http://localhost/ierp";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * The timeout is ignored and the bytes stay in memory for the whole run, where the platform's
     * cache drops the file once the timeout passes.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/download.do?configKey=" + Store.newId() + "&name=" + name;
        try {
            files.put(url, Meta.bytes(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        return HOST + "/" + saveAsUrl(name, in, timeout);
    }

    public String saveAsUrl(String name, byte[] bytes, int timeout) {
        return saveAsUrl(name, new ByteArrayInputStream(bytes), timeout);
    }

    /** Reads back the bytes behind a URL this cache handed out. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url.startsWith(HOST + "/") ? url.substring(HOST.length() + 1) : url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
