/*
 * Parses JSON text into a given class with fastjson; null or blank text gives null without calling
 * the parser.
 */
package kd.taxc.tsate.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具
 */
public class JsonUtil {

    /**
     * 把 JSON 文本解析为指定类型；文本为空时返回 null
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }
}
