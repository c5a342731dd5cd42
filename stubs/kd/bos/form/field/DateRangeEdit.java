// Stand-in for the host platform's date range field.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
