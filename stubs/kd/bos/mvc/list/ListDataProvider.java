// Stand-in for the host platform's list data provider: queries the list's entity in the store
// with the list's filters, one page at a time. Plug-ins may extend it and hand it in. A list of
// entry rows (the form's "entry" in the metadata file) gives one row per entry row: the header's
// values and the entry's under "entry.field" (its id under "entry.id").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private EntityType entityType;
    private List<ListField> listFields = new ArrayList<>();
    private List<ListField> visibleSelectFieldList = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private ListUserOption listUserOption;

    public DynamicObjectCollection getData(int start, int limit) {
        // This stub loads every matching row with all of the entity's properties and then takes
        // the page out of the list in memory. It ignores the list fields and the visible select
        // fields it is given, unlike the platform's provider, which selects the list's fields.
        List<DynamicObject> rows = Query.load(entityType.getName(), getQFilters().toArray(new QFilter[0]), orderBy);
        EntityType pageType = new EntityType(entityType.getName());
        for (IDataEntityProperty p : entityType.getProperties()) {
            pageType.addProperty(p);
        }
        String entry = Meta.form(entityType.getName()).getString("entry");
        if (entry != null) {
            rows = entryRows(rows, entry, pageType);
        }
        int max = listUserOption != null && listUserOption.getMaxReturnData() > 0 ? listUserOption.getMaxReturnData() : Integer.MAX_VALUE;
        int end = limit > 0 ? Math.min(rows.size(), Math.min(start + limit, max)) : Math.min(rows.size(), max);
        return new DynamicObjectCollection(pageType, null, start < end ? rows.subList(start, end) : new ArrayList<DynamicObject>());
    }

    private List<DynamicObject> entryRows(List<DynamicObject> headers, String entry, EntityType pageType) {
        for (IDataEntityProperty p : ((EntryProp) entityType.getProperty(entry)).getItemType().getProperties()) {
            pageType.addProperty(p instanceof BasedataProp ? new BasedataProp(entry + "." + p.getName(), ((BasedataProp) p).getBaseEntityId())
                    : new DynamicSimpleProperty(entry + "." + p.getName(), Object.class, null));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject header : headers) {
            for (DynamicObject item : header.getDynamicObjectCollection(entry)) {
                DynamicObject row = new DynamicObject(pageType);
                header.values().forEach((k, v) -> {
                    if (!k.equals(entry)) {
                        row.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                });
                item.values().forEach((k, v) -> row.set(entry + "." + k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                rows.add(row);
            }
        }
        return rows;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getVisibleSelectFieldList() {
        return visibleSelectFieldList;
    }

    public void setVisibleSelectFieldList(List<ListField> visibleSelectFieldList) {
        this.visibleSelectFieldList = visibleSelectFieldList;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }
}
