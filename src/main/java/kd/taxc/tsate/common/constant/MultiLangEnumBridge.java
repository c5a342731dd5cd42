/*
 * Subclass that only forwards the description, resource id and system type to the bdtaxr bridge,
 * so the enums in this module inherit its loadKDString.
 */
package kd.taxc.tsate.common.constant;

/**
 * 枚举多语言文本，与基础税务应用的同名类一致
 */
public class MultiLangEnumBridge extends kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        super(description, resourceId, systemType);
    }
}
