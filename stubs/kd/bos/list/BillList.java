// Stand-in for the host platform's list grid control: the selection, the focused row, refresh,
// and the listeners told after each bind.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/**
 * Grid control that hands selection, focus and refresh to its view, which must be a ListView.
 */
public class BillList extends Control {

    public static final String KEY = "billlistap";

    private final List<Consumer<EventObject>> afterBindDataListeners = new ArrayList<>();
    private Object fieldControlRules;

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void refresh() {
        list().refresh();
    }

    public String getEntityId() {
        return kd.bos.host.Meta.entityOf(view.getFormShowParameter().getFormId());
    }

    public void addAfterBindDataListener(Consumer<EventObject> listener) {
        afterBindDataListeners.add(listener);
    }

    public List<Consumer<EventObject>> getAfterBindDataListeners() {
        return afterBindDataListeners;
    }

    public Object getFieldControlRules() {
        return fieldControlRules;
    }

    public IListModel getListModel() {
        // The returned model only stores rules into this control.
        return rules -> fieldControlRules = rules;
    }
}
