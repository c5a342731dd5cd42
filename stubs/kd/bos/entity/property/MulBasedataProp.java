// Stand-in for the host platform's multi-reference property: rows whose "fbasedataid" refers to
// another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    public static final String BASEDATA = "fbasedataid";

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(name));
        this.baseEntityId = baseEntityId;
        getItemType().addProperty(new BasedataProp(BASEDATA, baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
