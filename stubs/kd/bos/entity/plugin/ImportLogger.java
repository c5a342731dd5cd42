// Stand-in for the host platform's import log: the messages written for imported rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();

    public void log(int row, String message) {
        messages.add(row + ": " + message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
