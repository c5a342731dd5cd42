/*
 * Tax-source types keyed by a Long id, running from 3001 to 3007 in declaration order; valueOfId
 * is the only lookup.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * 税源类型：id 为税源类型资料 tsate_taxsourcetype 的主键
 */
public enum TaxSourceTypeEnum {

    /**
     * 房产税税源（从价计征）
     */
    FCS_CJ(3001L),
    /**
     * 房产税税源（从租计征）
     */
    FCS_CZ(3002L),
    /**
     * 城镇土地使用税税源
     */
    CZTDSYS(3003L),
    /**
     * 印花税税源
     */
    YHS(3004L),
    /**
     * 契税税源
     */
    QS(3005L),
    /**
     * 耕地占用税税源
     */
    GDZYS(3006L),
    /**
     * 土地增值税税源
     */
    TDZZS(3007L);

    private final Long id;

    TaxSourceTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * 按税源类型主键查找，找不到返回 null
     */
    public static TaxSourceTypeEnum valueOfId(Long id) {
        // Uses equals because ids above 127 may arrive as distinct boxed Long objects, where ==
        // would miss; valueOfId(3004L) gives YHS and null gives null.
        for (TaxSourceTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
