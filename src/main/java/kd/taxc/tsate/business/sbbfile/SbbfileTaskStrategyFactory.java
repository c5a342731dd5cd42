/*
 * Keeps one strategy per supported channel; ZWY, YZF and QXY all map to the same shared instance.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报表文件（pdf）下载任务参数策略的工厂
 */
public class SbbfileTaskStrategyFactory {

    private static final Map<SupplierEnum, SbbfileTaskStrategy> STRATEGIES = new EnumMap<>(SupplierEnum.class);

    static {
        SbbfileTaskStrategy strategy = new SbbfileTaskStrategy();
        STRATEGIES.put(SupplierEnum.ZWY, strategy);
        STRATEGIES.put(SupplierEnum.YZF, strategy);
        STRATEGIES.put(SupplierEnum.QXY, strategy);
    }

    /**
     * 该通道的策略；通道不支持申报表文件下载时抛出异常
     */
    public static SbbfileTaskStrategy get(SupplierEnum supplier) {
        // A null channel and an unsupported channel end in the same exception; for a null channel,
        // the name in the message is left empty.
        SbbfileTaskStrategy strategy = supplier == null ? null : STRATEGIES.get(supplier);
        if (strategy == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("通道%s不支持申报表文件下载。", "SbbfileTaskStrategyFactory_0",
                    "taxc-tsate-business"), supplier == null ? "" : supplier.getName()));
        }
        return strategy;
    }
}
