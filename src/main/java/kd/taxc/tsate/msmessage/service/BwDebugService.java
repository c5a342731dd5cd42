/*
 * Renders a Velocity template string against the top-level keys of a JSON object and returns the
 * rendered text.
 */
package kd.taxc.tsate.msmessage.service;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 报文调试服务：用 JSON 数据渲染 Velocity 报文模板
 */
public class BwDebugService {

    /**
     * One engine is shared by all calls and initialized once when the class loads.
     */
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.init();
    }

    public String debugVm(String data, String template) {
        VelocityContext context = new VelocityContext();
        // Null or blank data gives an empty context. Otherwise each top-level JSON key becomes a
        // variable, so {"a":1} makes $a render as 1.
        JSONObject json = data == null || data.trim().isEmpty() ? new JSONObject() : JSON.parseObject(data);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        StringWriter out = new StringWriter();
        // A null template renders as empty text. bwdebug is the log tag Velocity uses when
        // reporting errors in this template.
        ENGINE.evaluate(context, out, "bwdebug", template == null ? "" : template);
        return out.toString();
    }
}
