// Stand-in for the host platform's simple (value) property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    private final Object defaultValue;

    public DynamicSimpleProperty() {
        this(null, Object.class, null);
    }

    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
