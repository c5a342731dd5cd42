// Stand-in for the host platform's main entity type: the type of a stored entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties) {
        super(name, properties);
    }
}
