// Stand-in for the host platform's large text field: the full text sits in its "_tag" field.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {

    public String getTagFieldKey() {
        return key + "_tag";
    }
}
