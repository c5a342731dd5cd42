/*
 * Lists, for each tax service supplier channel, the declaration type codes that channel accepts.
 * Each constant pairs one SupplierEnum with an array of codes, mixing literal codes and ones taken
 * from DeclareTypeEnum. valueOfSupplier goes from a supplier to its constant, and getDeclareTypes
 * then gives the codes to test against.
 */
package kd.taxc.tsate.formplugin.sbpzgl.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum ChannelDeclareTypeSupportEnum {
	YZF(SupplierEnum.YZF, new String [] {"zzsybnsr","zzsxgmnsr", "qysdsjb", "FR0001", "FR0002", "FR0003", "FR0004",
			"yhs", "fcscztdsys", "qtsf_tysbb", DeclareTypeEnum.TCEPT.getCode(), DeclareTypeEnum.SZYS_A.getCode(),DeclareTypeEnum.QYSDSNB.getCode()}),
	/**
	 * This channel lists a single declaration type.
	 */
	GXSJ(SupplierEnum.GXSJ, new String [] {"zzsybnsr"}),
	ZWY(SupplierEnum.ZWY, new String [] {"zzsybnsr","zzsxgmnsr", "qysdsjb", "FR0001", "FR0002", "FR0003", "FR0004",
			"yhs", "fcscztdsys", "qtsf_fsstysbb", "qtsf_tysbb", "totf_cjrjybzj", "whsyjsf",
			"zzsyjskb"}),
	QXY(SupplierEnum.QXY, new String [] {"zzsybnsr","zzsxgmnsr","qysdsjb","yhs","fcscztdsys", "FR0002", "FR0003","qtsf_fsstysbb",
					"qtsf_tysbb",DeclareTypeEnum.TOTF_CJRJYBZJ.getCode(),
					DeclareTypeEnum.XFSJFJ.getCode(),
					DeclareTypeEnum.WHSYJSF.getCode(),
					DeclareTypeEnum.ZDSYBS_YD.getCode(),
					DeclareTypeEnum.ZDSYBS_JD.getCode(),
					DeclareTypeEnum.QYSDSNB.getCode(),  //企业所得税年报
					DeclareTypeEnum.TCVVT.getCode(),
					DeclareTypeEnum.TCEPT.getCode(),
					DeclareTypeEnum.IIT_ZHSD_SBB.getCode(), //个人所得税综合所得
					DeclareTypeEnum.KJQYSDS.getCode(),
					DeclareTypeEnum.DKDJ.getCode()
			})
	;

	private SupplierEnum supplier;

	private String[] declareTypes;

	public SupplierEnum getSupplier() {
		return supplier;
	}
	/**
	 * Returns the array held by the constant itself, not a copy, so changes made by a caller would
	 * be seen by every later caller.
	 */
	public String[] getDeclareTypes() {
		return declareTypes;
	}

	private ChannelDeclareTypeSupportEnum(SupplierEnum supplier, String[] declareTypes) {
		this.supplier = supplier;
		this.declareTypes = declareTypes;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose supplier is the same
	 * instance; a null supplier, or one with no constant here, gives null.
	 */
	public static ChannelDeclareTypeSupportEnum valueOfSupplier(SupplierEnum supplier) {
        if(supplier == null) {
            return null;
        }
        for (ChannelDeclareTypeSupportEnum support : values()) {
        	if (support.supplier == supplier) {
        		return support;
        	}
        }
        return null;
    }
}
