/*
 * Filters a combo field's options against its ComboProp metadata and then resets the bound model
 * value when it falls outside the new list. The items are set before the value is checked, so the
 * field shows the new list even when the value is kept.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 下拉字段工具
 */
public class ComboEditUtils {

    /**
     * 下拉字段只保留给定的选项（按给定的顺序，名称取字段元数据中的名称）；
     * 当前值不在可选范围内时改为第一个可选项
     *
     * @param comboEdit 下拉字段
     * @param options   可选的值
     */
    public static void setOptions(ComboEdit comboEdit, List<String> options) {
        List<ComboItem> items = new ArrayList<>(options.size());
        // If the property is not a ComboProp, no item is found and the field is left with an empty
        // list.
        if (comboEdit.getProperty() instanceof ComboProp) {
            List<ValueMapItem> all = ((ComboProp) comboEdit.getProperty()).getComboItems();
            for (String option : options) {
                for (ValueMapItem item : all) {
                    // Options are matched by value, and options without metadata are dropped.
                    // Options [B, A] over metadata A, B, C give items B, A, named as in the
                    // metadata.
                    if (item.getValue().equals(option)) {
                        items.add(new ComboItem(item.getName(), item.getValue()));
                    }
                }
            }
        }
        comboEdit.setComboItems(items);
        // With no items left, the model value is not changed.
        if (items.isEmpty()) {
            return;
        }
        IDataModel model = comboEdit.getView().getModel();
        Object value = model.getValue(comboEdit.getKey());
        for (ComboItem item : items) {
            if (item.getValue().equals(value)) {
                return;
            }
        }
        // Uses the first option in the caller's order, which is B in the example above.
        model.setValue(comboEdit.getKey(), items.get(0).getValue());
    }
}
