/*
 * Tells which voucher file code to request when a channel runs a given download task. Each
 * constant ties a SupplierEnum, an ExecuteTypeEnums task and a PzFileTypeEnum, and getVoucherType
 * scans them for the channel and task pair. The pairs mirror the task lists in SbpzTypeEnum, so a
 * task added there needs a matching constant here, or the lookup returns null.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 通道下载凭证时请求的凭证类型（凭证文件类型编码）：按通道与任务（任务类型编号或其小写 key）确定
 */
public enum VoucherTypeEnum {

    QXY_WSPZ(SupplierEnum.QXY, ExecuteTypeEnums.WSPZ, PzFileTypeEnum.WSZM),
    QXY_SBBFILE(SupplierEnum.QXY, ExecuteTypeEnums.SBBFILE, PzFileTypeEnum.SBB),
    QXY_SBJT(SupplierEnum.QXY, ExecuteTypeEnums.SBJT, PzFileTypeEnum.SBJL),
    QXY_KKJT(SupplierEnum.QXY, ExecuteTypeEnums.KKJT, PzFileTypeEnum.KKJL),
    YZF_WSPZ(SupplierEnum.YZF, ExecuteTypeEnums.WSPZ, PzFileTypeEnum.WSZM),
    YZF_SBBFILE(SupplierEnum.YZF, ExecuteTypeEnums.SBBFILE, PzFileTypeEnum.SBB),
    GXSJ_WSPZ(SupplierEnum.GXSJ, ExecuteTypeEnums.WSPZ, PzFileTypeEnum.WSZM),
    ZWY_WSPZ(SupplierEnum.ZWY, ExecuteTypeEnums.WSPZ, PzFileTypeEnum.WSZM),
    ZWY_SBBFILE(SupplierEnum.ZWY, ExecuteTypeEnums.SBBFILE, PzFileTypeEnum.SBB);

    private final SupplierEnum supplier;
    private final ExecuteTypeEnums executeType;
    private final PzFileTypeEnum pzFileType;

    VoucherTypeEnum(SupplierEnum supplier, ExecuteTypeEnums executeType, PzFileTypeEnum pzFileType) {
        this.supplier = supplier;
        this.executeType = executeType;
        this.pzFileType = pzFileType;
    }

    /**
     * 通道编码与任务类型（编号或小写 key，不区分大小写）对应的凭证类型；通道不支持该任务时返回 null
     *
     * @param channel  通道编码
     * @param taskType 任务类型编号，如 WSPZ 或 wspz
     */
    public static String getVoucherType(String channel, String taskType) {
        for (VoucherTypeEnum voucherType : values()) {
            // The channel must match exactly, while the task is compared ignoring case. For the
            // QXY channel code, either WSPZ or wspz finds QXY_WSPZ and returns the code of
            // PzFileTypeEnum.WSZM.
            if (voucherType.supplier.getCode().equals(channel)
                    && voucherType.executeType.getExecuteType().equalsIgnoreCase(taskType)) {
                return voucherType.pzFileType.getCode();
            }
        }
        return null;
    }
}
