// Stand-in for the host platform's field of a list query.
package kd.bos.entity.datamodel;

public class ListField {

    private final String key;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return key;
    }
}
