// Stand-in for the host platform's event when the user searches in a list's filter panel.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The first value chosen for a field, or null. */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> f : searchClickEvent.getFilterValues().get("customfilter")) {
            if (f.get("FieldName") != null && f.get("FieldName").contains(fieldName)) {
                List<Object> values = f.get("Value");
                return values == null || values.isEmpty() ? null : values.get(0);
            }
        }
        return null;
    }
}
