// Stand-in for the host platform's code editor: the text the user typed into it.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        kd.bos.host.Ui.print(view, "text of " + key + ": " + text);
    }
}
