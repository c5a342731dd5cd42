// Stand-in for the tax bureau channels (the suppliers' servers that command the bureau's
// systems). One plain server for all suppliers: it checks that a request names a supplier it
// serves, a taxpayer number the bureau knows and the fields its key needs, and answers with a
// task id, or with a failure message.
package taxchannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class TaxChannel {

    /** The suppliers this stand-in serves, by code. */
    private static final Set<String> SUPPLIERS = new java.util.HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"));

    /** The fields each kind of request must carry, besides the taxpayer number. */
    private static final Map<String, List<String>> REQUIRED = new HashMap<>();

    static {
        REQUIRED.put("verify", Arrays.asList("skssqq", "skssqz"));
        REQUIRED.put("xydjxz", Arrays.asList("downLoadYears"));
    }

    private static final Set<String> TAXPAYERS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, Object>> TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong TASK_IDS = new AtomicLong();

    private TaxChannel() {
    }

    /** The answer to a request. */
    public static final class Answer {
        public final boolean success;
        public final String taskId;
        public final String message;

        Answer(boolean success, String taskId, String message) {
            this.success = success;
            this.taskId = taskId;
            this.message = message;
        }

        @Override
        public String toString() {
            return success ? "{\"success\":true,\"taskId\":\"" + taskId + "\"}" : "{\"success\":false,\"message\":\"" + message + "\"}";
        }
    }

    /** The bureau registers a taxpayer number. */
    public static void enrol(String nsrsbh) {
        TAXPAYERS.add(nsrsbh);
    }

    /** Forgets every taxpayer and task. */
    public static void reset() {
        TAXPAYERS.clear();
        TASKS.clear();
    }

    public static boolean knows(String nsrsbh) {
        return nsrsbh != null && TAXPAYERS.contains(nsrsbh);
    }

    /** Takes a request: {key, supplier, nsrsbh, ...}. */
    public static Answer request(Map<String, Object> request) {
        String supplier = request.get("supplier") == null ? null : String.valueOf(request.get("supplier"));
        String key = request.get("key") == null ? null : String.valueOf(request.get("key"));
        String nsrsbh = request.get("nsrsbh") == null ? null : String.valueOf(request.get("nsrsbh"));
        if (supplier == null || !SUPPLIERS.contains(supplier)) {
            return new Answer(false, null, "未知的通道：" + supplier);
        }
        if (key == null || key.isEmpty()) {
            return new Answer(false, null, "缺少业务类型");
        }
        if (!knows(nsrsbh)) {
            return new Answer(false, null, "纳税人识别号不存在：" + nsrsbh);
        }
        for (String field : REQUIRED.getOrDefault(key, java.util.Collections.<String>emptyList())) {
            Object v = request.get(field);
            if (v == null || String.valueOf(v).trim().isEmpty()) {
                return new Answer(false, null, "缺少参数：" + field);
            }
        }
        String taskId = "TASK" + TASK_IDS.incrementAndGet();
        Map<String, Object> task = new HashMap<>(request);
        task.put("status", "processing");
        TASKS.put(taskId, task);
        System.out.println("[channel " + supplier + "] accepts " + key + " for " + nsrsbh + " as " + taskId);
        return new Answer(true, taskId, null);
    }

    /** A task the channel accepted, or null. */
    public static Map<String, Object> task(String taskId) {
        return TASKS.get(taskId);
    }
}
