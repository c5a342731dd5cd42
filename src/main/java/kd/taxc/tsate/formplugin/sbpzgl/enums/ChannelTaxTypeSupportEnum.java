/*
 * For each channel, lists the tax category numbers that may be given when downloading tax payment
 * certificates. valueOfSupplier finds an entry by comparing the SupplierEnum constant by identity.
 */
package kd.taxc.tsate.formplugin.sbpzgl.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 各通道下载完税凭证时可指定的税种（税种资料 bd_taxcategory 的编号），按 SupplierEnum 区分
 */
public enum ChannelTaxTypeSupportEnum {

    /**
     * 房产税、城镇土地使用税、印花税、土地增值税、车船税、耕地占用税、契税、资源税、环境保护税、烟叶税
     */
    QXY(SupplierEnum.QXY, new String[]{"10110", "10112", "10111", "10113", "10114", "10118", "10119", "10107", "10121", "10120"}),
    YZF(SupplierEnum.YZF, new String[]{"10110", "10112", "10111", "10113", "10114", "10118", "10119", "10107", "10121", "10120"});

    private SupplierEnum supplier;

    private String[] taxTypes;

    public String[] getTaxTypes() {
        return taxTypes;
    }

    private ChannelTaxTypeSupportEnum(SupplierEnum supplier, String[] taxTypes) {
        this.supplier = supplier;
        this.taxTypes = taxTypes;
    }

    /**
     * 通道为 null 或未配置时返回 null，否则返回该通道的配置
     */
    public static ChannelTaxTypeSupportEnum valueOfSupplier(SupplierEnum supplier) {
        if (supplier == null) {
            return null;
        }
        // Linear scan where the first constant holding the same SupplierEnum wins.
        // SupplierEnum.YZF gives YZF, and a supplier with no entry falls through to null.
        for (ChannelTaxTypeSupportEnum support : values()) {
            if (support.supplier == supplier) {
                return support;
            }
        }
        return null;
    }
}
