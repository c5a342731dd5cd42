// Stand-in for the host platform's row type: the entity number and its declared properties.
// Properties that the metadata file does not declare are plain values and need no declaration.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties;
    private boolean columnsOnly;

    public DynamicObjectType(String name) {
        this(name, new DataEntityPropertyCollection());
    }

    /** A type that shares its properties with another type, as entity numbers of one table do. */
    public DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this.name = name;
        this.properties = properties;
    }

    /** A query's row type: its rows hold only the selected columns, and reading another throws. */
    public DynamicObjectType columnsOnly() {
        columnsOnly = true;
        return this;
    }

    public boolean isColumnsOnly() {
        return columnsOnly;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
        }
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }
}
