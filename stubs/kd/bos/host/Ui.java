// Host stand-in: what a user sees on one open form. Each thing is kept for a run or a test to
// read and printed as one line on standard output.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;

/**
 * Records what a form shows a user in public lists and maps for a run or test to read, and prints
 * each record as one line tagged with the form's name. Messages and confirms also land in
 * messages, and a key absent from visible or enabled reads as true.
 */
public class Ui {

    /** A message the user was shown: its kind (error, tip, success, message, confirm) and text. */
    public static final class Message {
        public final String kind;
        public final String text;

        Message(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** A confirm box waiting for the user's answer. */
    public static final class Confirm {
        public final String text;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String text, ConfirmCallBackListener listener, String customValue) {
            this.text = text;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    private final String name;
    public final List<String> lines = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> mustInput = new HashMap<>();
    public final Map<String, String> captions = new HashMap<>();
    public final Map<String, List<ComboItem>> comboItems = new HashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<FormView> children = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();
    public final List<String[]> pictures = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public Object returnData;
    public boolean closed;

    public Ui(String name) {
        this.name = name;
    }

    /**
     * Casts the view to FormView, so any other IFormView throws ClassCastException.
     */
    public static Ui of(IFormView view) {
        return ((FormView) view).ui();
    }

    public static void print(IFormView view, String text) {
        of(view).print(text);
    }

    public void print(String text) {
        lines.add(text);
        System.out.println("[" + name + "] " + text);
    }

    public void message(String kind, String text) {
        messages.add(new Message(kind, text));
        print(kind + ": " + text);
    }

    public void confirm(String text, ConfirmCallBackListener listener, String customValue) {
        confirms.add(new Confirm(text, listener, customValue));
        message("confirm", text);
    }

    public void mustInput(String key, boolean must) {
        mustInput.put(key, must);
        print(key + (must ? " is required" : " is optional"));
    }

    public void caption(String key, String caption) {
        captions.put(key, caption);
        print("caption of " + key + ": " + caption);
    }

    public void comboItems(String key, List<ComboItem> items) {
        comboItems.put(key, items == null ? new ArrayList<>() : new ArrayList<>(items));
        print("options of " + key + ": " + comboItems.get(key));
    }

    /** The last message of a kind, or null. */
    public String last(String kind) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).kind.equals(kind)) {
                return messages.get(i).text;
            }
        }
        return null;
    }

    /** Whether a control shows: true unless it was hidden. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }
}
