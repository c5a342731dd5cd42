/*
 * Builds the comma-separated select list for an entity from its runtime metadata, for queries that
 * need every header field.
 */
package kd.taxc.tsate.common.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 实体头上的全部字段（不含分录和多选基础资料），逗号分隔，含 id
     */
    public static String getAllFieldString(String entityNumber) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entityNumber).getProperties()) {
            // Entry properties are skipped because their fields belong to child rows. The contains
            // check stops id, which is added first, from appearing twice.
            if (!(property instanceof EntryProp) && !fields.contains(property.getName())) {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }
}
