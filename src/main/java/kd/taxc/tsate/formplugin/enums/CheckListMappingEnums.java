/*
 * Links each supplier to a cache key and to the check-list task types it supports, with a lookup
 * by the supplier's code.
 */
package kd.taxc.tsate.formplugin.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 核对清单 供应商与对应缓存key值
 */
public enum CheckListMappingEnums {

    SZYH(SupplierEnum.SZYH, "szyh_orgs", "SBSXXZ-YQXX-SBJGXX-JKJGXX"),
    GXSJ(SupplierEnum.GXSJ, "gxsj_orgs", "SBSXXZ"),
    KD_ZWY(SupplierEnum.ZWY,"zwy_orgs","SBSXXZ-WDTX-WDDB-DJKXX"),
    QXY(SupplierEnum.QXY,"qxy_orgs","SBSXXZ"),
    /**
     * Support types are task codes joined by hyphens. For example, SZYH supports four: SBSXXZ,
     * YQXX, SBJGXX and JKJGXX, while GXSJ and QXY support only SBSXXZ.
     */
    YZF(SupplierEnum.YZF,"yzf_orgs","SBSXXZ-JKJGXX"),;

    private SupplierEnum supplier;

    private String cacheKey;
    /**
     * 可用功能
     */
    private String supportTypes;

    CheckListMappingEnums(SupplierEnum supplier, String cacheKey, String supportTypes) {
        this.supplier = supplier;
        this.cacheKey = cacheKey;
        this.supportTypes = supportTypes;
    }


    public SupplierEnum getSupplier() {
        return supplier;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getSupportTypes() {
        return supportTypes;
    }

    /**
     * Compares supplierKey with SupplierEnum.getCode() of each entry in order. Returns null when
     * no supplier matches, so the result must be null-checked before use.
     */
    public static CheckListMappingEnums getCheckListMappingInfo(String supplierKey){
        for (CheckListMappingEnums c : CheckListMappingEnums.values()) {
            if (c.getSupplier().getCode().equals(supplierKey)) {
                return c;
            }
        }
        return null;
    }
}
