// Stand-in for the host platform's form model: holds the row the form edits; a change of value
// fires beforePropertyChanged and propertyChanged on the form's plug-ins, unless the model is
// being initialised.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Query;

public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** A field the metadata file names in "attachmentcounts" counts the files on its panel. */
    @Override
    public Object getValue(String key) {
        com.alibaba.fastjson.JSONObject counts = kd.bos.host.Meta.form(view.getFormShowParameter().getFormId()).getJSONObject("attachmentcounts");
        if (counts != null && counts.containsKey(key)) {
            return ((kd.bos.form.control.AttachmentPanel) view.getControl(counts.getString(key))).getAttachmentData().size();
        }
        Object value = dataEntity.get(key);
        // a row not stored yet has the long pk 0, as on the host
        return value == null && "id".equals(key) ? Long.valueOf(0L) : value;
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(entryOf(key)).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = row < 0 ? dataEntity : getEntryEntity(entryOf(key)).get(row);
        Object old = target.get(key);
        if (initDepth > 0) {
            target.set(key, value);
            return;
        }
        IDataEntityProperty declared = target.getDataEntityType().getProperty(key);
        IDataEntityProperty prop = declared != null ? declared : new DynamicSimpleProperty(key, Object.class, null);
        int index = Math.max(row, 0);
        view.fire(p -> p.beforePropertyChanged(new PropertyChangedArgs(this, prop, new ChangeData[]{new ChangeData(index, target, old, value)})));
        // The value is stored exactly as given; the host turns a pk set on a base data field into
        // the loaded base data row.
        target.set(key, value);
        Object now = target.get(key);
        if (!Query.same(old, now)) {
            dataChanged = true;
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(this, prop, new ChangeData[]{new ChangeData(index, target, old, now)})));
        }
    }

    /** The entry that declares the field, or else the form's only entry. */
    private String entryOf(String key) {
        String only = null;
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                if (((EntryProp) p).getItemType().getProperty(key) != null) {
                    return p.getName();
                }
                only = p.getName();
            }
        }
        return only;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // No row events fire here, whereas the host fires afterAddRow on the form's plug-ins for
        // the new row.
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
