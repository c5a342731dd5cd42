// Stand-in for the host platform's form view. Opening it attaches the plug-ins that the metadata
// file names for the form and fires the host's events in order: preOpenForm, initialize,
// registerListener, afterCreateNewData (or loadData / afterLoadData for a bill with a pk),
// beforeBindData, afterBindData. It records what the user sees (kd.bos.host.Ui) and runs
// operations: beforeDoOperation, the host's own work for save / delete / refresh / enable /
// disable, then afterDoOperation. Saving keeps the files on its attachment panels
// (kd.bos.host.Attachments); a stored row's panels show them again. A save that leaves a field
// the metadata file requires (`required`) empty is refused with a failed operation result.
// Closing the form fires destroy on its plug-ins.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Ui;
import kd.bos.list.BillList;

public class FormView implements IFormView {

    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();

    static {
        for (Class<? extends Control> c : Arrays.<Class<? extends Control>>asList(Control.class, Button.class, Toolbar.class, CodeEdit.class,
                RichTextEditor.class, AttachmentPanel.class, TreeView.class, Tab.class, Wizard.class, FieldEdit.class, TextEdit.class,
                LargeTextEdit.class, DateRangeEdit.class, ComboEdit.class, BasedataEdit.class, MulBasedataEdit.class, BillList.class,
                kd.bos.filter.FilterContainer.class)) {
            CONTROL_TYPES.put(c.getSimpleName(), c);
        }
    }

    protected final String formId;
    protected final FormShowParameter showParameter;
    protected final IFormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Ui ui;
    protected FormModel model;
    private final PageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();

    public FormView(FormShowParameter showParameter, IFormView parent) {
        this.formId = showParameter.getFormId();
        this.showParameter = showParameter;
        this.parent = parent;
        if (parent != null) {
            showParameter.setParentPageId(parent.getPageId());
        }
        this.pageCache = new PageCache(showParameter.getPageId());
        this.ui = new Ui(formId);
    }

    /** The plug-in kind the metadata file lists for this view: "form" (or "bill" when none). */
    protected String pluginKind() {
        return Meta.plugins(formId, "form").isEmpty() ? "bill" : "form";
    }

    public Ui ui() {
        return ui;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Attaches the plug-ins and fires the opening events in the host's order. */
    public void open() {
        for (String className : Meta.plugins(formId, pluginKind())) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of " + formId, e);
            }
        }
        Host.register(this);
        ui.print("opened" + (showParameter.getCaption() == null ? "" : " (" + showParameter.getCaption() + ")"));
        fire(p -> p.preOpenForm(new PreOpenFormEventArgs(this, showParameter)));
        model = new FormModel(this, new DynamicObject(Meta.entityType(Meta.entityOf(formId))));
        Meta.defaults(formId, model.getDataEntity());
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        createData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Creates the new row the form edits. */
    protected void createData() {
        fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    protected void bindData() {
    }

    /** Fires an event on every plug-in of the form. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            if (control instanceof AttachmentPanel) {
                loadAttachments((AttachmentPanel) control);
            }
        }
        return (T) control;
    }

    /** Puts the kept attachments of the stored row the form shows on an attachment panel. */
    protected void loadAttachments(AttachmentPanel panel) {
        Object pk = model == null ? null : model.getDataEntity().getPkValue();
        if (pk != null && Store.exists(Meta.entityOf(formId), pk)) {
            kd.bos.host.Attachments.load(formId, pk, panel.getKey(), panel.getAttachmentData());
        }
    }

    private Control newControl(String key) {
        String declared = Meta.form(formId).getJSONObject("controls") == null ? null
                : Meta.form(formId).getJSONObject("controls").getString(key);
        Class<? extends Control> type = declared != null ? CONTROL_TYPES.get(declared) : null;
        if (type == null) {
            IDataEntityProperty prop = model == null ? null : model.getDataEntityType().getProperty(key);
            type = BillList.KEY.equals(key) ? BillList.class : "filtercontainerap".equals(key) ? kd.bos.filter.FilterContainer.class
                    : prop instanceof MulBasedataProp ? MulBasedataEdit.class
                    : prop instanceof BasedataProp ? BasedataEdit.class
                    : prop instanceof ComboProp ? ComboEdit.class : TextEdit.class;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controls the form has handed out so far. */
    public java.util.Collection<Control> controls() {
        return controls.values();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            ui.visible.put(key, visible);
        }
        ui.print((visible ? "shows " : "hides ") + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            ui.enabled.put(key, enable);
        }
        ui.print((enable ? "enables " : "locks ") + Arrays.toString(keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public void showErrorNotification(String message) {
        ui.message("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        ui.message("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        ui.message("success", message);
    }

    @Override
    public void showMessage(String message) {
        ui.message("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options and types are ignored in this stub, so every confirm is recorded the same
        // way; the host's message box takes its buttons and style from them.
        ui.confirm(message, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        ui.confirm(message, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        ui.confirm(detail == null || detail.isEmpty() ? message : message + " " + detail, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps) {
        // The button captions are dropped here; the host shows them on the box's buttons.
        showConfirm(message, detail, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue) {
        ui.confirm(detail == null || detail.isEmpty() ? message : message + " " + detail, listener, customValue);
    }

    /**
     * Shows a form: one that the metadata file knows opens as a child view with its own plug-ins
     * (this view is its parent); any other is only recorded.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        ui.shownForms.add(parameter);
        ui.print("shows form " + parameter.getFormId() + (parameter.getCaption() == null ? "" : " (" + parameter.getCaption() + ")")
                + " " + parameter.getCustomParams());
        if (Meta.known(parameter.getFormId())) {
            ui.children.add(Host.show(parameter, this));
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder text = new StringBuilder(String.valueOf(result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(" | ").append(info.getMessage());
        }
        ui.message(result.isSuccess() ? "success" : "error", text.toString());
    }

    @Override
    public void showLoading(LocaleString text) {
        ui.print("loading: " + text);
    }

    @Override
    public void showLoading(LocaleString text, int delay) {
        // The delay is ignored: the text is recorded at once, while the host waits that long
        // before it shows the loading mask.
        showLoading(text);
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void hideLoading(boolean immediately) {
    }

    @Override
    public void showPictureView(String[] urls, int index) {
        ui.pictures.add(urls);
        ui.print("picture view: " + Arrays.toString(urls));
    }

    @Override
    public void openUrl(String url) {
        ui.urls.add(url);
        ui.print("opens url " + url);
    }

    @Override
    public void download(String url) {
        ui.urls.add(url);
        ui.print("downloads " + url);
    }

    @Override
    public void returnDataToParent(Object data) {
        ui.returnData = data;
        ui.print("returns " + data);
    }

    @Override
    public void setReturnData(Object data) {
        returnDataToParent(data);
    }

    /** Closes the form; its opener's close callback gets the returned data. */
    @Override
    public void close() {
        if (ui.closed) {
            return;
        }
        ui.closed = true;
        ui.print("closed");
        if (showParameter.getCloseCallBack() != null) {
            showParameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parent, showParameter.getCloseCallBack().getActionId(), ui.returnData));
        }
        fire(IFormPlugin::destroy);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = newOperate(operateKey);
        operate.setOperateKey(operateKey);
        operate.setView(this);
        operate.setOption(option);
        ui.print("operation " + operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            ui.print("operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = doOperation(operate);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** The operation kind the metadata file names for a key, else the kind the key implies. */
    private FormOperate newOperate(String key) {
        String declared = Meta.form(formId).getJSONObject("operations") == null ? null
                : Meta.form(formId).getJSONObject("operations").getString(key);
        String kind = declared != null ? declared
                : "save".equals(key) ? "Save" : "delete".equals(key) ? "Delete" : "refresh".equals(key) ? "Refresh"
                : "enable".equals(key) || "disable".equals(key) ? "StatusConvert" : "Donothing";
        switch (kind) {
            case "Save":
                return new Save();
            case "Delete":
                return new Delete();
            case "Refresh":
                return new Refresh();
            case "StatusConvert":
                return new StatusConvert();
            default:
                return new Donothing();
        }
    }

    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    /** The host's own work for an operation. */
    protected OperationResult doOperation(FormOperate operate) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        String missing = operate instanceof Save ? missingRequired(data) : null;
        if (missing != null) {
            // The host refuses a save that leaves a field the form requires empty.
            result.setSuccess(false);
            result.setMessage("请填写“" + missing + "”。");
            result.getAllErrorInfo().add(new OperateErrorInfo(result.getMessage(), data.getPkValue()));
            ui.message("error", result.getMessage());
        } else if (operate instanceof Save) {
            Store.save(data);
            for (Control control : controls.values()) {
                if (control instanceof AttachmentPanel) {
                    kd.bos.host.Attachments.save(formId, data.getPkValue(), control.getKey(), ((AttachmentPanel) control).getAttachmentData());
                }
            }
            result.getSuccessPkIds().add(data.getPkValue());
            setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
            ui.print("saved " + data.getPkValue());
        } else if (operate instanceof Delete) {
            Store.delete(data.getDataEntityType().getName(), data.getPkValue());
            result.getSuccessPkIds().add(data.getPkValue());
        }
        // Refresh, StatusConvert and Donothing leave the row as it is and return the empty result,
        // whereas the host's refresh reloads the stored row and its enable and disable change the
        // row's enable status.
        return result;
    }

    /** The first field that the metadata file requires on this form and the row leaves empty, or null. */
    private String missingRequired(DynamicObject data) {
        String required = Meta.form(formId).getString("required");
        for (String field : required == null ? new String[0] : required.split(",")) {
            Object value = data.get(field);
            if (value == null || "".equals(value)) {
                return field;
            }
        }
        return null;
    }

    /** Timed callbacks the plug-ins asked for, in order; a run or test fires them. */
    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored and nothing fires the name by itself, whereas the host calls the
        // plug-ins' clientCallBack once the given milliseconds have passed.
        clientCallBacks.add(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (key, property, value) -> ui.print("sets " + property + " of " + key + ": " + value);
        }
        // Any other service type gives null in this stub, while the host hands out its own service
        // for each type it supports.
        return null;
    }

    /** The pk a bill form opens with, or null. */
    protected Object pkOf() {
        return showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
    }
}
