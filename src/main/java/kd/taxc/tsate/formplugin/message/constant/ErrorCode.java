/*
 * Each constant pairs a multilingual message with a four-digit code string, from "0000" for
 * success to "0099" for a general failure. The static getName maps a code back to its message
 * bridge by scanning every constant. The instance getName and getCode read one constant's
 * localized text and code.
 */
package kd.taxc.tsate.formplugin.message.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

public enum ErrorCode {
  SUCCESS(new MultiLangEnumBridge(ResManager.loadKDString("成功", "ErrorCode_0", "taxc-tsate-formplugin"),
      "ErrorCode_0", "taxc-tsate-formplugin"),
      "0000"),
  E0001(new MultiLangEnumBridge(ResManager.loadKDString("表间逻辑校验不通过", "ErrorCode_1", "taxc-tsate-formplugin"),
      "ErrorCode_1", "taxc-tsate-formplugin"),
      "0001"),
  E0002(new MultiLangEnumBridge(ResManager.loadKDString("同步税局报错", "ErrorCode_2", "taxc-tsate-formplugin"),
      "ErrorCode_2", "taxc-tsate-formplugin"),
      "0002"),
  E0003(new MultiLangEnumBridge(ResManager.loadKDString("税局校验不通过", "ErrorCode_3", "taxc-tsate-formplugin"),
      "ErrorCode_3", "taxc-tsate-formplugin"),
      "0003"),
  VERIFY(new MultiLangEnumBridge(ResManager.loadKDString("解析失败", "ErrorCode_4", "taxc-tsate-formplugin"),
      "ErrorCode_4", "taxc-tsate-formplugin"), "0004"),
  E0005(new MultiLangEnumBridge(ResManager.loadKDString("纳税人识别号不存在。", "ErrorCode_5", "taxc-tsate-formplugin"),
      "ErrorCode_5", "taxc-tsate-formplugin"),
      "0005"),
  E0006(new MultiLangEnumBridge(ResManager.loadKDString("参数错误", "ErrorCode_6", "taxc-tsate-formplugin"),
      "ErrorCode_6", "taxc-tsate-formplugin"),
      "0006"),
  E0007(new MultiLangEnumBridge(ResManager.loadKDString("流水号重复", "ErrorCode_7", "taxc-tsate-formplugin"),
      "ErrorCode_7", "taxc-tsate-formplugin"),
      "0007"),
  E0008(new MultiLangEnumBridge(ResManager.loadKDString("纳税人识别号不存在。", "ErrorCode_5", "taxc-tsate-formplugin"),
      "ErrorCode_5", "taxc-tsate-formplugin"),
      "0008"),
  E0009(new MultiLangEnumBridge(ResManager.loadKDString("纳税人识别号不存在。", "ErrorCode_5", "taxc-tsate-formplugin"),
      "ErrorCode_5", "taxc-tsate-formplugin"),
      "0009"),
  FAIL(new MultiLangEnumBridge(ResManager.loadKDString("处理失败", "ErrorCode_8", "taxc-tsate-formplugin"),
      "ErrorCode_8", "taxc-tsate-formplugin"), "0099");

  /**
   * Both fields are set only by the constructor. Every code differs from the others, so the static
   * lookup never has to choose between two matches.
   */
  private MultiLangEnumBridge name;
  private String code;

  ErrorCode(MultiLangEnumBridge name, String code) {
    this.name = name;
    this.code = code;
  }

  /**
   * Compares each constant's code with the argument in declaration order and returns the first
   * match's bridge, or null when nothing matches. A null argument also gives null, because equals
   * on a non-null code never matches null. For example, "0004" gives VERIFY's bridge and "0010"
   * gives null.
   */
  public static MultiLangEnumBridge getName(String code) {
    for (ErrorCode c : ErrorCode.values()) {
      if (c.getCode().equals(code)) {
        return c.name;
      }
    }
    return null;
  }

  /**
   * Returns the text the bridge yields, while the static getName hands back the bridge itself.
   */
  public String getName() {
    return name.loadKDString();
  }

  public String getCode () {
    return code;
  }
}
