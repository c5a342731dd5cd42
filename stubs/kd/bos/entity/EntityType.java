// Stand-in for the host platform's entity type.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private LocaleString displayName;

    public EntityType(String name) {
        super(name);
        this.displayName = new LocaleString(name);
    }

    public EntityType(String name, kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties) {
        super(name, properties);
        this.displayName = new LocaleString(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
