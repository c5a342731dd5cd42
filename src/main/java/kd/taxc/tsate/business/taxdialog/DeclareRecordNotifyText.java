/*
 * Turns a channel's raw message into the notice shown to the user. getNotifyText prefixes the
 * channel name. extractMessage replaces a leading JSON object with its first non-blank message
 * field and keeps any text that follows the object. Text that does not start with a parseable
 * object, or whose object has none of the keys, is kept as the trimmed text.
 */
package kd.taxc.tsate.business.taxdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 任务记录的通道消息转为给用户看的提示：通道返回 JSON 时取其中的提示信息，并注明消息来自哪个通道
 */
public class DeclareRecordNotifyText {

    /**
     * 通道返回的 JSON 中承载提示信息的键，依次查找
     */
    private static final String[] MESSAGE_KEYS = {"message", "msg", "errorMsg", "errMsg"};

    /**
     * 通道消息的提示文本
     *
     * @param supplier 通道，未知时原样返回
     * @param text     通道返回的原始消息
     * @return 提示文本
     */
    public static String getNotifyText(SupplierEnum supplier, String text) {
        // Null or blank text and an unknown channel are returned unchanged, without trimming and
        // without the channel prefix.
        if (supplier == null || text == null || text.trim().isEmpty()) {
            return text;
        }
        return ResManager.loadKDString("%1$s通道返回：%2$s", "DeclareRecordNotifyText_0", "taxc-tsate-business",
                supplier.getName(), extractMessage(text.trim()));
    }

    /**
     * 文本以 JSON 对象开头时取其中的提示信息，其后的各行照留
     */
    private static String extractMessage(String text) {
        int end = leadingObjectEnd(text);
        if (end < 0) {
            return text;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(text.substring(0, end));
        } catch (RuntimeException e) {
            return text;
        }
        for (String key : MESSAGE_KEYS) {
            String message = json.getString(key);
            if (message != null && !message.trim().isEmpty()) {
                // Example: {"msg":"failed"} followed by a newline and a detail line becomes
                // failed, then the newline, then the detail line.
                return message + text.substring(end);
            }
        }
        return text;
    }

    /**
     * 开头 JSON 对象结束后的位置（括号配对，字符串内的括号不计），不以完整的 JSON 对象开头时为 -1
     */
    private static int leadingObjectEnd(String text) {
        if (!text.startsWith("{")) {
            return -1;
        }
        // Inside a string, i++ skips the character after a backslash, so an escaped quote does not
        // end the string. Braces count only outside strings. Unbalanced input such as {"a":1
        // returns -1.
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return -1;
    }
}
