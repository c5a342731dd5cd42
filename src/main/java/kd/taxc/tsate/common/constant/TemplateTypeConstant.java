/*
 * Builds a fresh LinkedHashMap from DeclareTypeEnum on every call, so entries keep the enum's
 * declaration order (zzsybnsr first, dkdj last) and a caller can change its copy without affecting
 * other callers.
 */
package kd.taxc.tsate.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 申报表类型常量
 */
public class TemplateTypeConstant {

    /**
     * 申报表类型编码与名称的对照（如 zzsybnsr -> 增值税及附加税费申报（一般纳税人适用））
     */
    public static Map<String, String> getNsrtypemap() {
        Map<String, String> map = new LinkedHashMap<>(32);
        for (DeclareTypeEnum type : DeclareTypeEnum.values()) {
            map.put(type.getCode(), type.getName());
        }
        return map;
    }
}
