/*
 * Maps each declaration channel to a string code and a Long id, both running 1 to 8 in declaration
 * order, plus a localized display name. The lookups by code and by id scan values() in order and
 * return the first match, or null when nothing matches. getName calls loadKDString on every call
 * and does not cache the text in the constant.
 */
package kd.taxc.tsate.common.constant;

/**
 * 申报通道（通道商）：编码即通道资料 tsate_channel 的编号，id 为其主键
 */
public enum SupplierEnum {

    QXY("1", 1L, new MultiLangEnumBridge("千喜云", "SupplierEnum_0", "taxc-tsate-common")),
    YZF("2", 2L, new MultiLangEnumBridge("云帐房", "SupplierEnum_1", "taxc-tsate-common")),
    SZYH("3", 3L, new MultiLangEnumBridge("数字银行", "SupplierEnum_2", "taxc-tsate-common")),
    GXSJ("4", 4L, new MultiLangEnumBridge("高新数据", "SupplierEnum_3", "taxc-tsate-common")),
    ZWY("5", 5L, new MultiLangEnumBridge("中微云", "SupplierEnum_4", "taxc-tsate-common")),
    CLOUDCC("6", 6L, new MultiLangEnumBridge("云呼叫中心", "SupplierEnum_5", "taxc-tsate-common")),
    SINGPORE("7", 7L, new MultiLangEnumBridge("新加坡", "SupplierEnum_6", "taxc-tsate-common")),
    DSFZL("8", 8L, new MultiLangEnumBridge("第三方直连", "SupplierEnum_7", "taxc-tsate-common"));

    private final String code;
    private final Long id;
    private final MultiLangEnumBridge name;

    SupplierEnum(String code, Long id, MultiLangEnumBridge name) {
        this.code = code;
        this.id = id;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The comparison runs on this.code, so a null argument gives false and does not throw.
     */
    public boolean codeEqual(String code) {
        return this.code.equals(code);
    }

    /**
     * 按编码查找，找不到返回 null
     */
    public static SupplierEnum valueOfCode(String code) {
        // Exact, case-sensitive match: valueOfCode("3") returns SZYH, while null, "" or "03" fall
        // through to null.
        for (SupplierEnum supplier : values()) {
            if (supplier.code.equals(code)) {
                return supplier;
            }
        }
        return null;
    }

    /**
     * 按通道主键查找，找不到返回 null
     */
    public static SupplierEnum valueOfId(Long id) {
        // Long values are compared with equals, not identity, so valueOfId(5L) finds ZWY whichever
        // boxed instance is passed; a null id returns null.
        for (SupplierEnum supplier : values()) {
            if (supplier.id.equals(id)) {
                return supplier;
            }
        }
        return null;
    }
}
