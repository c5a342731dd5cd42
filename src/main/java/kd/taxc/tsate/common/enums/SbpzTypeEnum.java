/*
 * Lists the channels that can download declaration vouchers directly and, for each, the
 * comma-separated task type numbers it offers. A lookup by channel code returns the matching
 * constant, or null so callers can tell that a channel is unsupported.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 支持直连下载申报凭证的通道，及各通道可下载的凭证类型（任务类型编号，逗号分隔）
 */
public enum SbpzTypeEnum {

    QXY(SupplierEnum.QXY.getCode(), "WSPZ,SBBFILE,SBJT,KKJT"),
    YZF(SupplierEnum.YZF.getCode(), "WSPZ,SBBFILE"),
    GXSJ(SupplierEnum.GXSJ.getCode(), "WSPZ"),
    ZWY(SupplierEnum.ZWY.getCode(), "WSPZ,SBBFILE");

    /**
     * 通道编码
     */
    private final String channel;

    /**
     * 可下载的凭证类型：任务类型 tsate_tasktype 的编号，逗号分隔
     */
    private final String type;

    SbpzTypeEnum(String channel, String type) {
        this.channel = channel;
        this.type = type;
    }

    public String getChannel() {
        return channel;
    }

    public String getType() {
        return type;
    }

    /**
     * 按通道编码查找，不支持下载凭证的通道返回 null
     */
    public static SbpzTypeEnum getSbpzTypeEnumByChannel(String channel) {
        for (SbpzTypeEnum sbpzType : values()) {
            // The match is exact and case-sensitive, unlike the task lookup in VoucherTypeEnum,
            // and the first matching constant wins.
            if (sbpzType.channel.equals(channel)) {
                return sbpzType;
            }
        }
        return null;
    }
}
