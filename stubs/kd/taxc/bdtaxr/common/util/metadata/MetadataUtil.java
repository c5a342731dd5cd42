// Replacement for the sibling tax application's metadata utility: the same job as this
// application's own kd.taxc.tsate.common.metadata.MetadataUtil, to which it hands the call.
package kd.taxc.bdtaxr.common.util.metadata;

public class MetadataUtil {

    /**
     * 实体头上的全部字段（不含分录和多选基础资料），逗号分隔，含 id
     */
    public static String getAllFieldString(String entityNumber) {
        return kd.taxc.tsate.common.metadata.MetadataUtil.getAllFieldString(entityNumber);
    }
}
