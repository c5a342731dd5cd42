/*
 * Finds the certificate download strategy for a channel. It loads each listed class by name, reads
 * its Supplier annotation and instantiates the first class that serves the channel by id or code.
 * Every returned strategy has had setChannel called on it. A channel with no strategy gets a
 * NotSupportedStrategy instead of null, so callers do not need a null check.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;

/**
 * 申报凭证通道策略工厂：在本应用的策略类中按 {@link Supplier} 注解找出某通道的策略
 */
public class SbpzChannelStrategyAnnotationBaseFactory {

    private static final Log LOGGER = LogFactory.getLog(SbpzChannelStrategyAnnotationBaseFactory.class);

    /**
     * 本应用的申报凭证通道策略类
     */
    private static final List<String> STRATEGY_CLASSES = Arrays.asList(
            "kd.taxc.tsate.formplugin.task.sbpz.QxySbpzStrategy");

    /**
     * 该通道的策略；没有策略的通道返回不支持下载的策略
     */
    public static ISbpzChannelStrategy getStrategy(Long channelId, String channelNumber) {
        for (String className : STRATEGY_CLASSES) {
            Class<?> type;
            try {
                // A listed class that cannot be loaded is logged and skipped; it does not stop the
                // search.
                type = Class.forName(className);
            } catch (ClassNotFoundException e) {
                LOGGER.error("tsate sbpz strategy not found: {}", className);
                continue;
            }
            Supplier supplier = type.getAnnotation(Supplier.class);
            // Classes without the annotation are never chosen, even when they are in the list.
            if (supplier == null || !serves(supplier, channelId, channelNumber)) {
                continue;
            }
            try {
                // Needs an accessible no-argument constructor. Reflection failures become
                // IllegalStateException, while a class that is not an AbstractSbpzChannelStrategy
                // makes asSubclass throw, which is not caught here.
                AbstractSbpzChannelStrategy strategy = type.asSubclass(AbstractSbpzChannelStrategy.class).getDeclaredConstructor().newInstance();
                strategy.setChannel(channelId, channelNumber);
                return strategy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        NotSupportedStrategy strategy = new NotSupportedStrategy();
        strategy.setChannel(channelId, channelNumber);
        return strategy;
    }

    private static boolean serves(Supplier supplier, Long channelId, String channelNumber) {
        for (SupplierEnum value : supplier.values()) {
            // Either a matching id or a codeEqual match on the number is enough for the annotation
            // to serve the channel.
            if (value.getId().equals(channelId) || value.codeEqual(channelNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 没有凭证下载策略的通道
     */
    private static class NotSupportedStrategy extends AbstractSbpzChannelStrategy {

        @Override
        public boolean checkSupport() {
            return false;
        }

        /**
         * Returns an empty but modifiable list, as the interface contract for
         * genDownloadSbpzParams requires.
         */
        @Override
        public List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain) {
            return new ArrayList<>(0);
        }

        @Override
        public boolean match(Map sbpzParam, DynamicObject sbpzRecord) {
            return false;
        }
    }
}
