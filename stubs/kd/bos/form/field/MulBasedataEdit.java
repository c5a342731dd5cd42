// Stand-in for the host platform's multi-reference field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
