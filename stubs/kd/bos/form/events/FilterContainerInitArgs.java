// Stand-in for the host platform's event when a list's filter panel is built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return event.getSchemeFilterColumns();
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : event.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) c;
            }
        }
        for (FilterColumn c : event.getSchemeFilterColumns()) {
            if (c.getFieldName().equals(fieldName) && c instanceof CommonFilterColumn) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }
}
