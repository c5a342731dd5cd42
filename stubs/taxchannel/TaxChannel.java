// Stand-in for the tax bureau channels (the suppliers' servers that command the bureau's
// systems). One plain server for all suppliers: it checks that a request names a supplier it
// serves, a taxpayer number the bureau knows and the fields its key needs, and answers with a
// task id, or with a failure message. A task stays "processing" until the bureau finishes it
// (finish). For the QXY login and phone-binding flows it keeps its own state: enterprises
// registered with it, the login accounts synced to it, hosted accounts bound to personal phones
// and one verification code per task, printed on standard output so that a run can type it back.
package taxchannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
        REQUIRED.put("directdeclare", Arrays.asList("businessId", "type", "skssqq", "skssqz"));
        REQUIRED.put("fastpay", Arrays.asList("businessId"));
        REQUIRED.put("yyjk", Arrays.asList("businessId"));
        REQUIRED.put("undo", Arrays.asList("businessId"));
        REQUIRED.put("qzsb", Arrays.asList("businessId", "forceCodes"));
        REQUIRED.put("syxxxz", Arrays.asList("taxtype", "taxsourcetypes"));
        REQUIRED.put("sbbfile", Arrays.asList("businessId"));
    }

    /** A personal phone or hosted account number: 11 digits. */
    private static final String PHONE = "^\\d{11}$";

    /** The marker the channel puts before a message about a badly formed parameter. */
    public static final String FORMAT_ERROR = "parameterFormatError#@@#";

    /** Login accounts the bureau knows: nsrsbh + "#" + account -> password. */
    private static final Map<String, String> BUREAU_ACCOUNTS = new ConcurrentHashMap<>();
    /** Enterprises registered with the QXY channel, by enterprise id. */
    private static final Map<String, Enterprise> ENTERPRISES = new ConcurrentHashMap<>();
    /** Login accounts synced to the channel, by taxpayer number: account, password, logintype. */
    private static final Map<String, Map<String, String>> ACCOUNTS = new ConcurrentHashMap<>();
    /** Hosted account number -> the personal phone it is bound to. */
    private static final Map<String, String> BOUND = new ConcurrentHashMap<>();
    /** Verification tasks: task id -> {kind, qyId, phone, code}. */
    private static final Map<String, Map<String, String>> CODE_TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong ENTERPRISE_IDS = new AtomicLong(880000L);
    private static final java.util.Random RANDOM = new java.util.Random();

    /** An enterprise registered with the channel. */
    private static final class Enterprise {
        final String id;
        final String nsrsbh;
        final String authorizationCode;
        boolean loggedIn;
        final Set<String> hostedAccounts = new HashSet<>();

        Enterprise(String id, String nsrsbh, String authorizationCode) {
            this.id = id;
            this.nsrsbh = nsrsbh;
            this.authorizationCode = authorizationCode;
        }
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
        /** What the channel hands back besides the task id (enterprise id, authorization code...). */
        public final Map<String, Object> data;

        Answer(boolean success, String taskId, String message) {
            this(success, taskId, message, new HashMap<>());
        }

        Answer(boolean success, String taskId, String message, Map<String, Object> data) {
            this.success = success;
            this.taskId = taskId;
            this.message = message;
            this.data = data;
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

    /** The bureau knows a login account (a personal user name) of a taxpayer and its password. */
    public static void enrolAccount(String nsrsbh, String account, String password) {
        BUREAU_ACCOUNTS.put(nsrsbh + "#" + account, password);
    }

    /** Forgets every taxpayer, task, enterprise, account and binding. */
    public static void reset() {
        TAXPAYERS.clear();
        TASKS.clear();
        BUREAU_ACCOUNTS.clear();
        ENTERPRISES.clear();
        ACCOUNTS.clear();
        BOUND.clear();
        CODE_TASKS.clear();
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
        List<String> required = REQUIRED.getOrDefault(key, java.util.Collections.<String>emptyList());
        // A declaration file is asked for by its declaration id, or by taxpayer and period.
        if ("sbbfile".equals(key) && blank(request.get("businessId"))) {
            required = Arrays.asList("skssqq", "skssqz");
        }
        for (String field : required) {
            if (blank(request.get(field))) {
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

    /** A task the channel accepted, or null. Its "status" is processing, success or fail. */
    public static Map<String, Object> task(String taskId) {
        return TASKS.get(taskId);
    }

    /** The bureau finishes an accepted task, with success or failure and its message. */
    public static void finish(String taskId, boolean success, String message) {
        Map<String, Object> task = TASKS.get(taskId);
        if (task == null) {
            throw new IllegalArgumentException("no task " + taskId);
        }
        task.put("status", success ? "success" : "fail");
        task.put("message", message);
    }

    // ---- QXY: enterprises and their login accounts ----

    /**
     * Registers the enterprise of a taxpayer number the bureau knows (the same number gets the same
     * enterprise again) and takes its login account: {nsrsbh, account, password, logintype}.
     * Answers the enterprise id (qyId) and authorization code in data.
     */
    public static Answer registerEnterprise(Map<String, Object> request) {
        String nsrsbh = text(request.get("nsrsbh"));
        if (!knows(nsrsbh)) {
            return new Answer(false, null, "纳税人识别号不存在：" + nsrsbh);
        }
        Answer synced = syncAccount(request);
        if (!synced.success) {
            return synced;
        }
        Enterprise enterprise = enterpriseOf(nsrsbh);
        if (enterprise == null) {
            String id = String.valueOf(ENTERPRISE_IDS.incrementAndGet());
            enterprise = new Enterprise(id, nsrsbh, java.util.UUID.randomUUID().toString().replace("-", ""));
            ENTERPRISES.put(id, enterprise);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("qyId", enterprise.id);
        data.put("authorizationCode", enterprise.authorizationCode);
        System.out.println("[channel 1] registers enterprise " + enterprise.id + " for " + nsrsbh);
        return new Answer(true, null, null, data);
    }

    /** Takes the login account of a taxpayer number the bureau knows: {nsrsbh, account, password, logintype}. */
    public static Answer syncAccount(Map<String, Object> request) {
        String nsrsbh = text(request.get("nsrsbh"));
        if (!knows(nsrsbh)) {
            return new Answer(false, null, "纳税人识别号不存在：" + nsrsbh);
        }
        String account = text(request.get("account"));
        if (account == null || account.trim().isEmpty()) {
            return new Answer(false, null, "缺少参数：account");
        }
        Map<String, String> stored = new HashMap<>();
        stored.put("account", account);
        stored.put("password", text(request.get("password")));
        stored.put("logintype", text(request.get("logintype")));
        ACCOUNTS.put(nsrsbh, stored);
        System.out.println("[channel 1] takes the login account " + account + " of " + nsrsbh);
        return new Answer(true, null, null);
    }

    /** Checks an account and password against the bureau, for an enterprise registered here. */
    public static Answer checkAccount(String qyId, String account, String password) {
        Enterprise enterprise = qyId == null ? null : ENTERPRISES.get(qyId);
        if (enterprise == null) {
            return new Answer(false, null, "企业不存在：" + qyId);
        }
        String known = BUREAU_ACCOUNTS.get(enterprise.nsrsbh + "#" + account);
        if (known == null) {
            return new Answer(false, null, "税局无此账号：" + account);
        }
        if (!known.equals(password)) {
            return new Answer(false, null, "密码错误");
        }
        return new Answer(true, null, null);
    }

    // ---- QXY: logging in to the bureau and adding hosted accounts, with verification codes ----

    /**
     * Logs an enterprise in to the bureau with its synced account (or the given one). An enterprise
     * already logged in needs no code: the answer has no task id. Otherwise a code goes to the
     * account's phone and the answer carries the task that waits for it.
     */
    public static Answer etaxLogin(String qyId, String account) {
        Enterprise enterprise = qyId == null ? null : ENTERPRISES.get(qyId);
        if (enterprise == null) {
            return new Answer(false, null, "企业不存在：" + qyId);
        }
        if (enterprise.loggedIn) {
            return new Answer(true, null, "已登录税局，无需验证码");
        }
        Map<String, String> synced = ACCOUNTS.get(enterprise.nsrsbh);
        if (synced == null) {
            return new Answer(false, null, "企业未同步登录账号");
        }
        String login = account != null ? account : synced.get("account");
        if (!login.equals(synced.get("account"))) {
            return new Answer(false, null, "登录账号未同步到通道：" + login);
        }
        String password = BUREAU_ACCOUNTS.get(enterprise.nsrsbh + "#" + login);
        if (password == null || !password.equals(synced.get("password"))) {
            return new Answer(false, null, "登录账号或密码错误：" + login);
        }
        return codeTask("login", enterprise.id, login);
    }

    /** Asks for a code to add a hosted account; the enterprise must be logged in. */
    public static Answer applyPhone(String qyId, String phone) {
        Enterprise enterprise = qyId == null ? null : ENTERPRISES.get(qyId);
        if (enterprise == null) {
            return new Answer(false, null, "企业不存在：" + qyId);
        }
        if (phone == null || !phone.matches(PHONE)) {
            return new Answer(false, null, FORMAT_ERROR + "手机号格式不正确：" + phone);
        }
        if (!enterprise.loggedIn) {
            return new Answer(false, null, "企业未登录税局");
        }
        return codeTask("addphone", enterprise.id, phone);
    }

    /** Takes the code of a login task: the enterprise is then logged in. */
    public static Answer verifyLogin(String taskId, String code) {
        Map<String, String> task = checkCode(taskId, "login", code);
        if (task == null) {
            return new Answer(false, taskId, "验证码错误或已失效");
        }
        ENTERPRISES.get(task.get("qyId")).loggedIn = true;
        return new Answer(true, taskId, null);
    }

    /** Takes the code of an add-phone task and adds the hosted account bound to that phone. */
    public static Answer addPhone(String taskId, String code, String tgzh) {
        Map<String, String> pending = CODE_TASKS.get(taskId == null ? "" : taskId);
        if (pending != null && !pending.get("phone").equals(BOUND.get(tgzh))) {
            return new Answer(false, taskId, "托管账号" + tgzh + "未绑定手机号" + pending.get("phone"));
        }
        Map<String, String> task = checkCode(taskId, "addphone", code);
        if (task == null) {
            return new Answer(false, taskId, "验证码错误或已失效");
        }
        ENTERPRISES.get(task.get("qyId")).hostedAccounts.add(tgzh);
        return new Answer(true, taskId, null);
    }

    // ---- QXY: hosted accounts bound to personal phones ----

    /** Binds a hosted account number to a personal phone. */
    public static Answer bindPhone(String tgzh, String phone) {
        Answer format = checkPhones(tgzh, phone);
        if (format != null) {
            return format;
        }
        String bound = BOUND.get(tgzh);
        if (bound != null && !bound.equals(phone)) {
            return new Answer(false, null, "托管账号" + tgzh + "已绑定其他手机号");
        }
        BOUND.put(tgzh, phone);
        return new Answer(true, null, null);
    }

    /** Unbinds a hosted account number from the phone it is bound to. */
    public static Answer unbindPhone(String tgzh, String phone) {
        if (phone == null || !phone.equals(BOUND.get(tgzh))) {
            return new Answer(false, null, "托管账号" + tgzh + "未绑定手机号" + phone);
        }
        BOUND.remove(tgzh);
        return new Answer(true, null, null);
    }

    /** Binds a hosted account number to a new phone instead of its old one. */
    public static Answer rebindPhone(String oldPhone, String phone, String tgzh) {
        Answer format = checkPhones(tgzh, phone);
        if (format != null) {
            return format;
        }
        String bound = BOUND.get(tgzh);
        if (bound != null && !bound.equals(oldPhone)) {
            return new Answer(false, null, "托管账号" + tgzh + "未绑定手机号" + oldPhone);
        }
        BOUND.put(tgzh, phone);
        return new Answer(true, null, null);
    }

    private static Answer checkPhones(String tgzh, String phone) {
        if (tgzh == null || !tgzh.matches(PHONE)) {
            return new Answer(false, null, FORMAT_ERROR + "托管账号格式不正确：" + tgzh);
        }
        if (phone == null || !phone.matches(PHONE)) {
            return new Answer(false, null, FORMAT_ERROR + "手机号格式不正确：" + phone);
        }
        return null;
    }

    private static Answer codeTask(String kind, String qyId, String phone) {
        String taskId = "CODE" + TASK_IDS.incrementAndGet();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Map<String, String> task = new HashMap<>();
        task.put("kind", kind);
        task.put("qyId", qyId);
        task.put("phone", phone);
        task.put("code", code);
        CODE_TASKS.put(taskId, task);
        System.out.println("[channel 1] verification code for task " + taskId + " sent to " + phone + ": " + code);
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", taskId);
        data.put("message", "验证码已发送至" + phone);
        return new Answer(true, taskId, "验证码已发送至" + phone, data);
    }

    /** The task when the code is right (the task is then used up), or null. */
    private static Map<String, String> checkCode(String taskId, String kind, String code) {
        Map<String, String> task = taskId == null ? null : CODE_TASKS.get(taskId);
        if (task == null || !kind.equals(task.get("kind")) || !task.get("code").equals(code)) {
            return null;
        }
        CODE_TASKS.remove(taskId);
        return task;
    }

    private static Enterprise enterpriseOf(String nsrsbh) {
        for (Enterprise enterprise : ENTERPRISES.values()) {
            if (enterprise.nsrsbh.equals(nsrsbh)) {
                return enterprise;
            }
        }
        return null;
    }

    private static boolean blank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
