// Stand-in for the host platform's list view. After the form events it builds the filter panel
// (filterContainerInit), then binds: setFilter, beforeCreateListColumns,
// beforeCreateListDataProvider, the provider's getData, beforePackageData and packageData for
// each cell, then the grid's after-bind listeners. It keeps the filter values, the rows shown,
// the selection and the focused row.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeListModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Query;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends kd.bos.mvc.form.FormView implements ITreeListView {

    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private boolean filtersBuilt;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    /** The text of each shown cell, by row and column key. */
    public final List<Map<String, String>> cells = new ArrayList<>();
    /** The columns of each shown row that carry no link. */
    public final List<Set<String>> noLinks = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Object focus;
    private TreeListModel treeModel;
    private final List<JSONObject> importRows = new ArrayList<>();

    public ListView(FormShowParameter showParameter, IFormView parent) {
        super(showParameter, parent);
    }

    @Override
    protected String pluginKind() {
        return "list";
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void bindData() {
        if (!filtersBuilt) {
            filtersBuilt = true;
            JSONObject tree = Meta.form(formId).getJSONObject("tree");
            if (tree != null) {
                TreeNode root = new TreeNode(null, "0", tree.getString("root"));
                for (DynamicObject node : Store.all(tree.getString("entity"))) {
                    root.addChild(new TreeNode("0", String.valueOf(node.getPkValue()), node.getString("name")));
                }
                treeModel = new TreeListModel(root);
                fireList(p -> {
                    if (p instanceof AbstractTreeListPlugin) {
                        ((AbstractTreeListPlugin) p).initTreeToolbar(new EventObject(this));
                    }
                });
            }
            for (Object field : Meta.form(formId).getJSONArray("filters") == null ? new ArrayList<>() : Meta.form(formId).getJSONArray("filters")) {
                // "field=value" gives the column its default value
                String[] nameAndDefault = String.valueOf(field).split("=", 2);
                CommonFilterColumn column = new CommonFilterColumn(nameAndDefault[0]);
                if (nameAndDefault.length > 1) {
                    column.setDefaultValue(nameAndDefault[1]);
                }
                // a reference offers its rows (value: the id, caption: the name)
                String ref = refOf(column.getFieldName());
                if (ref != null) {
                    for (DynamicObject row : Store.all(ref)) {
                        column.getComboItems().add(new kd.bos.form.field.ComboItem(
                                new kd.bos.dataentity.entity.LocaleString(row.getString("name")), String.valueOf(row.getPkValue())));
                    }
                }
                commonFilterColumns.add(column);
            }
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(commonFilterColumns, schemeFilterColumns));
            fireList(p -> p.filterContainerInit(args));
            for (FilterColumn column : commonFilterColumns) {
                List<Object> defaults = column.getDefaultValues();
                if (defaults != null && !defaults.isEmpty() && defaults.get(0) != null) {
                    // a reference filters by the ids of the rows chosen
                    String name = column.getFieldName();
                    if (refOf(name) == null) {
                        controlFilters.setFilter(name, defaults);
                    } else {
                        // an "enum" column holds its options' text values; a reference column the ids
                        boolean enumColumn = "enum".equals(((CommonFilterColumn) column).getType());
                        List<Object> ids = new ArrayList<>();
                        defaults.forEach(v -> ids.add(enumColumn ? v : Long.valueOf(String.valueOf(v))));
                        controlFilters.setFilter(name.split("\\.")[0] + ".id", ids);
                    }
                }
            }
        }
        refresh();
    }

    /** The entity a filter field's head refers to, or null. */
    private String refOf(String fieldName) {
        IDataEntityProperty head = Meta.entityType(Meta.entityOf(formId)).getProperty(fieldName.split("\\.")[0]);
        return fieldName.contains(".") && head instanceof BasedataProp ? ((BasedataProp) head).getBaseEntityId() : null;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The user's search in the filter panel: the values of one field, then the list binds again. */
    public void search(String fieldName, List<Object> values) {
        if (values == null || values.isEmpty()) {
            controlFilters.getFilters().remove(fieldName);
        } else {
            controlFilters.setFilter(fieldName, values);
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            Map<String, List<Object>> item = new HashMap<>();
            List<Object> name = new ArrayList<>();
            name.add(f.getKey());
            item.put("FieldName", name);
            item.put("Value", new ArrayList<>(f.getValue()));
            custom.add(item);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        filterValues.put("schemefilter", new ArrayList<>());
        filterValues.put("fastfilter", new ArrayList<>());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues));
        ui.print("filter " + fieldName + " = " + values);
        fireList(p -> p.filterContainerSearchClick(args));
        rebind();
        fireList(p -> p.filterContainerAfterSearchClick(args));
    }

    private List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            List<Object> values = f.getValue();
            // a reference field's column (org.number, org.name) holds the ids of the rows picked
            String key = f.getKey();
            int dot = key.indexOf('.');
            if (dot > 0 && Meta.entityType(Meta.entityOf(formId)).getProperty(key.substring(0, dot)) instanceof BasedataProp) {
                key = key.substring(0, dot) + ".id";
            }
            if (values.size() == 2 && values.get(0) instanceof Date && values.get(1) instanceof Date) {
                Calendar end = Calendar.getInstance();
                end.setTime((Date) values.get(1));
                end.add(Calendar.DAY_OF_MONTH, 1);
                filters.add(new QFilter(key, ">=", values.get(0)).and(key, "<", end.getTime()));
            } else {
                filters.add(values.size() == 1 ? new QFilter(key, "=", values.get(0)) : new QFilter(key, "in", values));
            }
        }
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        }
        // the list's preset condition in the metadata file ("listfilter": field and value)
        JSONObject preset = Meta.form(formId).getJSONObject("listfilter");
        if (preset != null) {
            preset.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        }
        if (treeModel != null && !treeModel.getRoot().getId().equals(String.valueOf(treeModel.getCurrentNodeId()))) {
            filters.add(new QFilter(Meta.form(formId).getJSONObject("tree").getString("field"), "=", treeModel.getCurrentNodeId()));
        }
        return filters;
    }

    private List<IListColumn> columns() {
        List<IListColumn> columns = new ArrayList<>();
        Object declared = Meta.form(formId).get("columns");
        if (declared != null) {
            for (String key : declared.toString().split(",")) {
                columns.add(new ListColumn(key.trim()));
            }
        } else {
            for (IDataEntityProperty p : Meta.entityType(Meta.entityOf(formId)).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    columns.add(new ListColumn(p.getName()));
                }
            }
        }
        return columns;
    }

    /** A new bind of the list form (a search, a refresh, a tree node): beforeBindData, the grid, afterBindData. */
    public void rebind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Binds the list again with the current filters, as the host does on refresh. */
    @Override
    public void refresh() {
        SetFilterEvent setFilter = new SetFilterEvent(this, filters());
        fireList(p -> p.setFilter(setFilter));
        List<IListColumn> columns = columns();
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        List<ListField> fields = new ArrayList<>();
        List<IListColumn> shown = new ArrayList<>();
        for (IListColumn c : columns) {
            fields.add(new ListField(c.getListFieldKey()));
            if (c.getVisible() != 0) {
                shown.add(c);
            }
        }
        provider.setEntityType((EntityType) Meta.entityType(Meta.entityOf(formId)));
        provider.setListFields(fields);
        provider.setQFilters(setFilter.getQFilters());
        provider.setOrderBy(setFilter.getOrderBy());
        rows = provider.getData(0, 0);
        fireList(p -> p.beforePackageData(new BeforePackageDataEvent(this, rows)));
        cells.clear();
        noLinks.clear();
        // These printed lines are this stub's own trace of what the list shows; the platform's
        // list view prints no such lines.
        ui.print("list shows " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            Map<String, String> rowCells = new LinkedHashMap<>();
            Set<String> rowNoLinks = new HashSet<>();
            for (IListColumn column : shown) {
                String key = column.getListFieldKey();
                List<OperationColItem> items = operationItems(key);
                PackageDataEvent e = new PackageDataEvent(column, row, items != null ? items : cell(row, key));
                fireList(p -> p.packageData(e));
                Object shownValue = e.isFormatted() || items != null ? e.getFormatValue() : cell(row, key);
                rowCells.put(key, shownValue instanceof DynamicObject ? ((DynamicObject) shownValue).getString("name") : shownValue == null ? "" : String.valueOf(shownValue));
                rowNoLinks.addAll(e.getNoLinkKey());
            }
            cells.add(rowCells);
            noLinks.add(rowNoLinks);
            ui.print("  row " + row.getPkValue() + ": " + rowCells + (rowNoLinks.isEmpty() ? "" : " no links " + rowNoLinks));
        }
        BillList list = getControl(BillList.KEY);
        for (Consumer<EventObject> l : new ArrayList<>(list.getAfterBindDataListeners())) {
            l.accept(new EventObject(list));
        }
    }

    /** The items of an operation column the metadata file declares ("key:name" each), or null. */
    private List<OperationColItem> operationItems(String columnKey) {
        JSONObject opColumns = Meta.form(formId).getJSONObject("opcolumns");
        if (opColumns == null || opColumns.getJSONArray(columnKey) == null) {
            return null;
        }
        List<OperationColItem> items = new ArrayList<>();
        for (Object item : opColumns.getJSONArray(columnKey)) {
            String[] parts = String.valueOf(item).split(":");
            items.add(new OperationColItem(parts[0], new kd.bos.dataentity.entity.LocaleString(parts.length > 1 ? parts[1] : parts[0])));
        }
        return items;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** Rows the user chose to import; the next "importdata" operation imports them. */
    public void importRows(List<JSONObject> rows) {
        importRows.addAll(rows);
    }

    /**
     * The host's import: the bill form's import plug-ins see the rows, then each row is saved,
     * references given as {"number": ...} found by their number.
     */
    private void doImport(OperationResult result) {
        String billFormId = showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null
                ? ((ListShowParameter) showParameter).getBillFormId() : formId;
        List<ImportBillData> rows = new ArrayList<>();
        for (JSONObject row : importRows) {
            rows.add(new ImportBillData(row));
        }
        importRows.clear();
        ImportLogger logger = new ImportLogger();
        for (String className : Meta.plugins(billFormId, "import")) {
            try {
                ((BatchImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance()).runBeforeSave(rows, logger);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        for (ImportBillData data : rows) {
            DynamicObject row = new DynamicObject(Meta.entityType(billFormId));
            Meta.defaults(billFormId, row);
            for (Map.Entry<String, Object> field : data.getData().entrySet()) {
                IDataEntityProperty prop = row.getDataEntityType().getProperty(field.getKey());
                Object v = field.getValue();
                if (prop instanceof MulBasedataProp && v instanceof JSONArray) {
                    List<Object> ids = new ArrayList<>();
                    for (Object item : (JSONArray) v) {
                        ids.add(byNumber(((MulBasedataProp) prop).getBaseEntityId(), item));
                    }
                    row.set(field.getKey(), ids);
                } else if (prop instanceof BasedataProp && v instanceof JSONObject) {
                    row.set(field.getKey(), byNumber(((BasedataProp) prop).getBaseEntityId(), v));
                } else {
                    row.set(field.getKey(), v);
                }
            }
            Store.save(row);
            result.getSuccessPkIds().add(row.getPkValue());
        }
        ui.print("imported " + result.getSuccessPkIds().size() + " rows");
        refresh();
    }

    private static Object byNumber(String entity, Object ref) {
        String number = ref instanceof JSONObject ? ((JSONObject) ref).getString("number") : String.valueOf(ref);
        List<DynamicObject> found = Query.load(entity, new QFilter[]{new QFilter("number", "=", number)}, null);
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    /** The rows the list shows now. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The user selects rows by their pk; the first is the focused row. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(pk);
        }
        focus = pks.length > 0 ? pks[0] : null;
        ui.print("selects " + selected);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rowsSelected = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rowsSelected.add(selectedRow(pk));
        }
        return rowsSelected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus == null ? null : selectedRow(focus);
    }

    /** A cell's value: on a list of entry rows, a column of an entry field reads the entry's value. */
    private Object cell(DynamicObject row, String key) {
        String entry = Meta.form(formId).getString("entry");
        String head = key.split("\\.")[0];
        if (entry == null || !row.containsProperty(entry + "." + head)) {
            return row.get(key);
        }
        Object value = row.get(entry + "." + head);
        return head.equals(key) ? value : value instanceof DynamicObject ? ((DynamicObject) value).get(key.substring(head.length() + 1)) : null;
    }

    /** A list row's key: its pk, or on a list of entry rows the entry row's id. */
    private Object rowKey(DynamicObject row) {
        String entry = Meta.form(formId).getString("entry");
        return entry == null ? row.getPkValue() : row.get(entry + ".id");
    }

    /** The selected row of a key; on a list of entry rows, its header's pk and the entry row's id. */
    private ListSelectedRow selectedRow(Object key) {
        for (DynamicObject row : Meta.form(formId).getString("entry") == null ? new ArrayList<DynamicObject>() : rows) {
            if (Query.same(rowKey(row), key)) {
                ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue());
                selectedRow.setEntryPrimaryKeyValue(key);
                return selectedRow;
            }
        }
        return new ListSelectedRow(key);
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected ListSelectedRowCollection selection() {
        return getSelectedRows();
    }

    /**
     * The user clicks the link of a cell: the row becomes the focused row, the plug-ins handle
     * billListHyperLinkClick, and unless one cancels, the host opens the row's bill.
     */
    public void link(String fieldName, Object pk) {
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (kd.bos.host.Query.same(rowKey(rows.get(i)), pk)) {
                index = i;
            }
        }
        if (index < 0 || noLinks.get(index).contains(fieldName)) {
            throw new IllegalStateException("no link on " + fieldName + " of row " + pk);
        }
        focus = rowKey(rows.get(index));
        ui.print("clicks link " + fieldName + " of row " + focus);
        BillList list = getControl(BillList.KEY);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, fieldName, index, selectedRow(focus)));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            String billFormId = showParameter instanceof ListShowParameter && ((ListShowParameter) showParameter).getBillFormId() != null
                    ? ((ListShowParameter) showParameter).getBillFormId() : formId;
            bill.setFormId(billFormId);
            bill.setPkId(rows.get(index).getPkValue());
            bill.setStatus(OperationStatus.EDIT);
            fireList(p -> p.beforeShowBill(new BeforeShowBillFormEvent(this, bill)));
            showForm(bill);
        }
    }

    /** The host's own list work: delete, refresh, enable and disable act on the selected rows. */
    @Override
    protected OperationResult doOperation(FormOperate operate) {
        OperationResult result = new OperationResult();
        String entity = Meta.entityOf(formId);
        if (operate instanceof Delete) {
            for (Object pk : selected) {
                Store.delete(entity, pk);
                result.getSuccessPkIds().add(pk);
            }
            refresh();
        } else if (operate instanceof StatusConvert) {
            for (Object pk : selected) {
                DynamicObject row = Store.find(entity, pk);
                row.set("enable", "enable".equals(operate.getOperateKey()) ? "1" : "0");
                Store.save(row);
                result.getSuccessPkIds().add(pk);
            }
            refresh();
        } else if (operate instanceof Refresh) {
            rebind();
        } else if ("importdata".equals(operate.getOperateKey())) {
            doImport(result);
        }
        return result;
    }
}
