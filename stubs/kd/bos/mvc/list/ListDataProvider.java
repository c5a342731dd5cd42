// Stand-in for the host platform's list data provider: queries the list's entity in the store
// with the list's filters, one page at a time. Plug-ins may extend it and hand it in.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.option.ListUserOption;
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
        List<DynamicObject> rows = Query.load(entityType.getName(), getQFilters().toArray(new QFilter[0]), orderBy);
        int max = listUserOption != null && listUserOption.getMaxReturnData() > 0 ? listUserOption.getMaxReturnData() : Integer.MAX_VALUE;
        int end = limit > 0 ? Math.min(rows.size(), Math.min(start + limit, max)) : Math.min(rows.size(), max);
        EntityType pageType = new EntityType(entityType.getName());
        for (IDataEntityProperty p : entityType.getProperties()) {
            pageType.addProperty(p);
        }
        return new DynamicObjectCollection(pageType, null, start < end ? rows.subList(start, end) : new ArrayList<DynamicObject>());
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
