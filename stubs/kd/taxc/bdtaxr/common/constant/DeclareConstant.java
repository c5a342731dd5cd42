// Replacement for the sibling tax application's declaration constants.
package kd.taxc.bdtaxr.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class DeclareConstant {

    /** The caption suffix of a declaration shown as the tax bureau declared it. */
    public static String getDeclaredDatdCn() {
        return ResManager.loadKDString("（税局已申报数据）", "DeclareConstant_0", "taxc-bdtaxr-common");
    }
}
