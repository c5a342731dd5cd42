// Stand-in for the host platform's rich text editor: the text it shows.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        kd.bos.host.Ui.print(view, "text of " + key + ": " + text);
    }
}
