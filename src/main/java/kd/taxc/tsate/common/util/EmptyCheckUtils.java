package kd.taxc.tsate.common.util;

/**
 * 判空工具：null、空白字符串、空集合、空 Map 与空数组都算空，与基础税务应用的同名工具一致
 */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
