/*
 * Names the channels that can sync declaration status from the tax bureau, including status after
 * cancellation; the returned set holds only ZWY.
 */
package kd.taxc.tsate.business.declare;

import java.util.EnumSet;
import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 同步申报状态（含作废后的状态）：从税局重新取回申报表状态的服务
 */
public class SyncCancelStatusServiceImpl {

    /**
     * 能从税局同步申报状态的通道
     */
    public Set<SupplierEnum> getSupportSuppliers() {
        return EnumSet.of(SupplierEnum.ZWY);
    }
}
