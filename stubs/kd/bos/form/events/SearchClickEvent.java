// Stand-in for the host platform's search in a list's filter panel: the values the user chose.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    /** "customfilter" and "fastfilter", each a list of {FieldName: [..], Value: [..]}. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
