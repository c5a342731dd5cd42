// Stand-in for the host platform's file service: files kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Meta;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the file's bytes under its path and returns the path. */
    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), Meta.bytes(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /** The file's content; a path that holds no file gives an error, as a missing file does. */
    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        return new ByteArrayInputStream(bytes);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }

    public void clear() {
        files.clear();
    }
}
