// Stand-in for the host platform's service factory: hands out the host's services.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ServiceFactory {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private static final ICodeRuleService CODE_RULES = new ICodeRuleService() {
        private String format(String entity, long n) {
            return entity.replaceAll("^[a-z]+_", "").toUpperCase() + String.format("%06d", n);
        }

        @Override
        public String getNumber(String entityNumber, DynamicObject data, Object orgId) {
            // Counts per entity in memory, ignoring data and orgId, unlike the host's configured
            // coding rules.
            return format(entityNumber, COUNTERS.computeIfAbsent(entityNumber, e -> new AtomicLong()).incrementAndGet());
        }

        @Override
        public String readNumber(String entityNumber, DynamicObject data, Object orgId) {
            return format(entityNumber, COUNTERS.computeIfAbsent(entityNumber, e -> new AtomicLong()).get() + 1);
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) CODE_RULES;
        }
        // Other types throw here; the host serves many.
        throw new IllegalArgumentException("no host service " + type.getName());
    }
}
