// Stand-in for the host platform's combo field: the options the user can pick from.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> comboItems) {
        kd.bos.host.Ui.of(view).comboItems(key, comboItems);
    }
}
