/*
 * Catalogue of task types. Each has a Long id from 1001 to 1031 in declaration order, an
 * upper-case execute-type code equal to the constant name, a business key for the channel and a
 * localized name. Three lookups are offered: by id, by execute-type code, and from code straight
 * to key, which reuses the code lookup. Every lookup scans values() in order and returns null when
 * nothing matches.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 任务类型（执行类型）：id 为任务类型资料 tsate_tasktype 的主键，executeType 为其编号，key 为发往通道的业务 key
 */
public enum ExecuteTypeEnums {

    /**
     * Keys are the lower-case code except for ZLSB "directdeclare", ZLJK "fastpay", SBZF "undo"
     * and SJYZ "verify", so a key cannot be derived from its code.
     */
    ZLSB(1001L, "ZLSB", "directdeclare", new MultiLangEnumBridge("直连申报", "ExecuteTypeEnums_0", "taxc-tsate-common")),
    ZLJK(1002L, "ZLJK", "fastpay", new MultiLangEnumBridge("直连缴款", "ExecuteTypeEnums_1", "taxc-tsate-common")),
    YYJK(1003L, "YYJK", "yyjk", new MultiLangEnumBridge("预约缴款", "ExecuteTypeEnums_2", "taxc-tsate-common")),
    SBZF(1004L, "SBZF", "undo", new MultiLangEnumBridge("申报作废", "ExecuteTypeEnums_3", "taxc-tsate-common")),
    SJYZ(1005L, "SJYZ", "verify", new MultiLangEnumBridge("数据验证", "ExecuteTypeEnums_4", "taxc-tsate-common")),
    LSXZ(1006L, "LSXZ", "lsxz", new MultiLangEnumBridge("历史申报下载", "ExecuteTypeEnums_5", "taxc-tsate-common")),
    QCXZ(1007L, "QCXZ", "qcxz", new MultiLangEnumBridge("期初数据下载", "ExecuteTypeEnums_6", "taxc-tsate-common")),
    SBSXXZ(1008L, "SBSXXZ", "sbsxxz", new MultiLangEnumBridge("申报事项下载", "ExecuteTypeEnums_7", "taxc-tsate-common")),
    SFZHDXX(1009L, "SFZHDXX", "sfzhdxx", new MultiLangEnumBridge("税费种核定信息下载", "ExecuteTypeEnums_8", "taxc-tsate-common")),
    WSPZ(1010L, "WSPZ", "wspz", new MultiLangEnumBridge("申报凭证", "ExecuteTypeEnums_9", "taxc-tsate-common")),
    SBQC(1011L, "SBQC", "sbqc", new MultiLangEnumBridge("申报清册", "ExecuteTypeEnums_10", "taxc-tsate-common")),
    SBJC(1012L, "SBJC", "sbjc", new MultiLangEnumBridge("申报检查", "ExecuteTypeEnums_11", "taxc-tsate-common")),
    YQXX(1013L, "YQXX", "yqxx", new MultiLangEnumBridge("逾期信息", "ExecuteTypeEnums_12", "taxc-tsate-common")),
    SBJGXX(1014L, "SBJGXX", "sbjgxx", new MultiLangEnumBridge("申报结果信息", "ExecuteTypeEnums_13", "taxc-tsate-common")),
    JKJGXX(1015L, "JKJGXX", "jkjgxx", new MultiLangEnumBridge("缴款结果信息", "ExecuteTypeEnums_14", "taxc-tsate-common")),
    WDTX(1016L, "WDTX", "wdtx", new MultiLangEnumBridge("未到提醒", "ExecuteTypeEnums_15", "taxc-tsate-common")),
    WDDB(1017L, "WDDB", "wddb", new MultiLangEnumBridge("未到待办", "ExecuteTypeEnums_16", "taxc-tsate-common")),
    DJKXX(1018L, "DJKXX", "djkxx", new MultiLangEnumBridge("待缴款信息", "ExecuteTypeEnums_17", "taxc-tsate-common")),
    SBJT(1019L, "SBJT", "sbjt", new MultiLangEnumBridge("申报记录", "ExecuteTypeEnums_18", "taxc-tsate-common")),
    KKJT(1020L, "KKJT", "kkjt", new MultiLangEnumBridge("扣款记录", "ExecuteTypeEnums_19", "taxc-tsate-common")),
    TBZT(1021L, "TBZT", "tbzt", new MultiLangEnumBridge("同步状态", "ExecuteTypeEnums_20", "taxc-tsate-common")),
    SBBFILE(1022L, "SBBFILE", "sbbfile", new MultiLangEnumBridge("申报表文件", "ExecuteTypeEnums_21", "taxc-tsate-common")),
    RYXXBS(1023L, "RYXXBS", "ryxxbs", new MultiLangEnumBridge("人员信息报送", "ExecuteTypeEnums_22", "taxc-tsate-common")),
    SYXXXZ(1024L, "SYXXXZ", "syxxxz", new MultiLangEnumBridge("税源信息下载", "ExecuteTypeEnums_23", "taxc-tsate-common")),
    TGZHGL(1025L, "TGZHGL", "tgzhgl", new MultiLangEnumBridge("托管账号管理", "ExecuteTypeEnums_24", "taxc-tsate-common")),
    XYDJXZ(1026L, "XYDJXZ", "xydjxz", new MultiLangEnumBridge("信用等级下载", "ExecuteTypeEnums_25", "taxc-tsate-common")),
    TBSH(1027L, "TBSH", "tbsh", new MultiLangEnumBridge("同步商户", "ExecuteTypeEnums_26", "taxc-tsate-common")),
    TBYH(1028L, "TBYH", "tbyh", new MultiLangEnumBridge("同步用户", "ExecuteTypeEnums_27", "taxc-tsate-common")),
    JKPZFX(1029L, "JKPZFX", "jkpzfx", new MultiLangEnumBridge("缴款凭证反写", "ExecuteTypeEnums_28", "taxc-tsate-common")),
    CKBGDXZ(1030L, "CKBGDXZ", "ckbgdxz", new MultiLangEnumBridge("出口报关单下载", "ExecuteTypeEnums_29", "taxc-tsate-common")),
    SHYZ(1031L, "SHYZ", "shyz", new MultiLangEnumBridge("商户验证", "ExecuteTypeEnums_30", "taxc-tsate-common"));

    private final Long id;
    /**
     * executeType always equals the constant's name, so valueOf(name) and valueOfExecuteType pick
     * the same entry. The difference is that valueOf throws on an unknown name, while
     * valueOfExecuteType returns null.
     */
    private final String executeType;
    private final String key;
    private final MultiLangEnumBridge name;

    ExecuteTypeEnums(Long id, String executeType, String key, MultiLangEnumBridge name) {
        this.id = id;
        this.executeType = executeType;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getExecuteType() {
        return executeType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * 按任务类型主键查找，找不到返回 null
     */
    public static ExecuteTypeEnums valuesOfId(Long id) {
        // Compares with equals because ids such as 1006L lie outside the range of cached boxed
        // Longs, where == between separately boxed values fails; valuesOfId(1006L) gives LSXZ, and
        // null gives null.
        for (ExecuteTypeEnums type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 按任务类型编号查找，找不到返回 null
     */
    public static ExecuteTypeEnums valueOfExecuteType(String executeType) {
        // Exact, case-sensitive match on the code: "SBJC" gives SBJC, while "sbjc" gives null.
        for (ExecuteTypeEnums type : values()) {
            if (type.executeType.equals(executeType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 任务类型编号对应的业务 key，找不到返回 null
     */
    public static String getKeyByExecuteType(String executeType) {
        // Goes through valueOfExecuteType and turns a miss into null: "ZLSB" gives
        // "directdeclare", while "zlsb" or null gives null.
        ExecuteTypeEnums type = valueOfExecuteType(executeType);
        return type == null ? null : type.key;
    }
}
