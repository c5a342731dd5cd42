// Host stand-in: drives an open screen as a user would, and reads what the user sees.
//   Screen s = Screen.openList("tsate_msg_receive");   // also open(...) for a form, openBill(...)
//   s.select(pk).operate("delete"); s.link("data", pk); s.set("org", orgId); s.click("btnok");
//   s.confirm(MessageBoxResult.Yes); s.child("tsate_x").closeWith(data); s.ui().last("error");
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Screen {

    private final FormView view;

    public Screen(FormView view) {
        this.view = view;
    }

    /** Opens a form by its form number, as a new page. */
    public static Screen open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return new Screen(Host.show(p, null));
    }

    /** Opens a form with custom parameters, as a child of a parent screen when one is given. */
    public static Screen open(String formId, Map<String, Object> customParams, Screen parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(new HashMap<>(customParams));
        return new Screen(Host.show(p, parent == null ? null : parent.view));
    }

    /** Opens the list of a form number. */
    public static Screen openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        return new Screen(Host.show(p, null));
    }

    /** Opens a bill: new when pk is null, else the stored row in edit status. */
    public static Screen openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return new Screen(Host.show(p, null));
    }

    /** The user copies a stored bill: a new bill with its values (afterCopyData). */
    public static Screen copyBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setCopyFromPkId(pk);
        p.setStatus(OperationStatus.ADDNEW);
        return new Screen(Host.show(p, null));
    }

    public FormView view() {
        return view;
    }

    public Ui ui() {
        return view.ui();
    }

    public ListView list() {
        return (ListView) view;
    }

    public Object value(String key) {
        return view.getModel().getValue(key);
    }

    /** The last child screen opened with the form number. */
    public Screen child(String formId) {
        List<FormView> children = ui().children;
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).getFormShowParameter().getFormId().equals(formId)) {
                return new Screen(children.get(i));
            }
        }
        throw new IllegalStateException("no child form " + formId + " of " + view.getFormShowParameter().getFormId());
    }

    /** The user sets a field (a large text also fills its full-text field). */
    public Screen set(String key, Object value) {
        ui().print("user sets " + key + " = " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        view.getModel().setValue(key, value);
        if (view.getControl(key) instanceof LargeTextEdit) {
            view.getModel().setValue(((LargeTextEdit) view.getControl(key)).getTagFieldKey(), value);
        }
        return this;
    }

    /** The user types text into a code editor. */
    public Screen type(String key, String text) {
        ui().print("user types into " + key);
        ((kd.bos.form.control.CodeEdit) view.getControl(key)).setText(text);
        return this;
    }

    public Screen set(String key, Object value, int row) {
        ui().print("user sets " + key + "[" + row + "] = " + value);
        view.getModel().setValue(key, value, row);
        return this;
    }

    /** The user clicks a control: its click listeners hear of it. */
    public Screen click(String key) {
        ui().print("user clicks " + key);
        Control control = view.getControl(key);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(new EventObject(control));
        }
        return this;
    }

    /**
     * The user clicks a toolbar item: the plug-ins that listen to item clicks on the form hear of
     * it, and on a list every list plug-in does.
     */
    public Screen itemClick(String itemKey) {
        ui().print("user clicks item " + itemKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                listeners.add((ItemClickListener) p);
            }
        }
        for (Control c : view.controls()) {
            listeners.addAll(c.getItemClickListeners());
        }
        ItemClickEvent evt = new ItemClickEvent(view.getControl(itemKey), itemKey, itemKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(evt);
        }
        return this;
    }

    /** The user runs an operation. */
    public OperationResult operate(String operateKey) {
        return view.invokeOperation(operateKey);
    }

    /** The user imports rows (fields as JSON, references as {"number": ...}) through the list. */
    public OperationResult importData(List<com.alibaba.fastjson.JSONObject> rows) {
        list().importRows(rows);
        return operate("importdata");
    }

    /** The user selects list rows by their pk. */
    public Screen select(Object... pks) {
        list().select(pks);
        return this;
    }

    /** The user clicks the link of a list cell. */
    public Screen link(String fieldName, Object pk) {
        list().link(fieldName, pk);
        return this;
    }

    /** The user searches the list with the values of one filter field. */
    public Screen filter(String fieldName, Object... values) {
        list().search(fieldName, Arrays.asList(values));
        return this;
    }

    /** The user opens the F7 of a reference field: the rows it offers, or none when cancelled. */
    public List<DynamicObject> f7(String fieldName) {
        BasedataEdit edit = view.getControl(fieldName);
        IDataEntityProperty prop = edit.getProperty();
        String ref = ((BasedataProp) (prop instanceof MulBasedataProp
                ? ((MulBasedataProp) prop).getItemType().getProperty(MulBasedataProp.BASEDATA) : prop)).getBaseEntityId();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(ref);
        lsp.setLookUp(true);
        lsp.setMultiSelect(prop instanceof MulBasedataProp);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, lsp, -1);
        ui().print("user opens F7 of " + fieldName);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            ui().print("F7 of " + fieldName + " cancelled");
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.add(edit.getQFilter());
        filters.addAll(lsp.getListFilterParameter().getQFilters());
        return offer(fieldName, ref, filters);
    }

    private List<DynamicObject> offer(String fieldName, String ref, List<QFilter> filters) {
        List<DynamicObject> rows = Query.load(ref, filters.toArray(new QFilter[0]), null);
        List<Object> names = new ArrayList<>();
        for (DynamicObject row : rows) {
            names.add(row.get("name") != null ? row.get("name") : row.getPkValue());
        }
        ui().print("F7 of " + fieldName + " offers " + names);
        return rows;
    }

    /** The user opens the F7 of a list filter field (a path whose head refers to an entity). */
    public List<DynamicObject> filterF7(String fieldName) {
        String head = fieldName.split("\\.")[0];
        IDataEntityProperty prop = Meta.entityType(Meta.entityOf(view.getFormShowParameter().getFormId())).getProperty(head);
        String ref = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, fieldName, ref);
        ui().print("user opens filter F7 of " + fieldName);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        kd.bos.filter.FilterContainer container = view.getControl("filtercontainerap");
        for (BeforeFilterF7SelectListener l : container.getBeforeFilterF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQfilters());
        filters.addAll(e.getCustomQFilters());
        return e.isCancel() ? new ArrayList<>() : offer(fieldName, ref, filters);
    }

    /** The user answers the confirm box shown last. */
    public Screen confirm(MessageBoxResult result) {
        List<Ui.Confirm> confirms = ui().confirms;
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm box is shown");
        }
        Ui.Confirm c = confirms.remove(confirms.size() - 1);
        ui().print("user answers " + result + " to: " + c.text);
        if (c.listener == null) {
            return this;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, c.listener.getCallBackId(), result, c.customValue);
        if (c.listener.getPlugin() != null) {
            c.listener.getPlugin().confirmCallBack(e);
        } else {
            view.fire(p -> p.confirmCallBack(e));
        }
        return this;
    }

    /** The user closes this (child) screen, which hands the data back to its opener. */
    public Screen closeWith(Object returnData) {
        view.returnDataToParent(returnData);
        view.close();
        return this;
    }

    /**
     * The user closes a form the host only showed (such as a lookup list, bos_listf7) with the
     * data picked in it: its opener's close callback gets the data.
     */
    public Screen closeShown(String formId, Object returnData) {
        for (int i = ui().shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = ui().shownForms.get(i);
            if (p.getFormId().equals(formId)) {
                ui().print("user closes " + formId + " with " + returnData);
                if (p.getCloseCallBack() != null) {
                    p.getCloseCallBack().getPlugin().closedCallBack(
                            new kd.bos.form.events.ClosedCallBackEvent(view, p.getCloseCallBack().getActionId(), returnData));
                }
                return this;
            }
        }
        throw new IllegalStateException("no form " + formId + " shown by " + view.getFormShowParameter().getFormId());
    }

    /** The user selects a tab page of a tab control (its listeners hear of it unless it was shown). */
    public Screen selectTab(String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        ui().print("user selects tab " + pageKey);
        tab.activeTab(pageKey);
        return this;
    }

    /** The user clicks a node of a tree control. */
    public Screen treeNode(String treeKey, String parentId, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        tree.getTreeState().setFocusNodeId(nodeId);
        ui().print("user clicks tree node " + nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            l.treeNodeClick(new TreeNodeEvent(tree, parentId, nodeId));
        }
        return this;
    }

    /** The user uploads an attachment (name and url) to an attachment panel. */
    public Screen upload(String panelKey, String name, String url) {
        AttachmentPanel panel = view.getControl(panelKey);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", name);
        attachment.put("url", url);
        panel.getAttachmentData().add(attachment);
        ui().print("user uploads " + name);
        for (UploadListener l : new ArrayList<>(panel.getUploadListeners())) {
            l.afterUpload(new UploadEvent(panel, new Object[]{attachment}));
        }
        return this;
    }

    /** The user removes the attachments of a panel. */
    public Screen removeAttachments(String panelKey) {
        AttachmentPanel panel = view.getControl(panelKey);
        Object[] removed = panel.getAttachmentData().toArray();
        panel.getAttachmentData().clear();
        ui().print("user removes attachments");
        for (UploadListener l : new ArrayList<>(panel.getUploadListeners())) {
            l.afterRemove(new UploadEvent(panel, removed));
        }
        return this;
    }

    /** The client answers the timed callback asked for first. */
    public Screen clientCallBack() {
        String name = view.getClientCallBacks().remove(0);
        try {
            view.fire(p -> p.clientCallBack(new ClientCallBackEvent(view, name)));
        } catch (kd.bos.exception.KDBizException e) {
            // the host shows a plug-in's business exception to the user
            ui().message("error", e.getMessage());
        }
        return this;
    }
}
