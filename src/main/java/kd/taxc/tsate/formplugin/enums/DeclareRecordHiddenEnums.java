/*
 * Gives, for each task-type code, the comma-separated columns to hide in the declaration record
 * list. The lookup returns an empty string for unknown codes.
 */
package kd.taxc.tsate.formplugin.enums;

/**
 * 任务类型对应 申报记录列表隐藏列
 */
public enum DeclareRecordHiddenEnums {

    /**
     * Most entries hide taxtype.name. WSPZ and SYXXXZ do not, and WSPZ hides only sbqj. Only SBJT,
     * KKJT and TBYH hide org.name.
     */
    SJYZ("SJYZ","type,skssqq,skssqz,sbqj,taxtype.name"),
    TBSH("TBSH","type,skssqq,skssqz,sbqj,taxtype.name"),
    TBYH("TBYH","type,skssqq,skssqz,org.name,sbqj,taxtype.name"),
    SBJT("SBJT","org.name,type,sbqj,taxtype.name"),
    KKJT("KKJT","org.name,type,sbqj,taxtype.name"),
    WSPZ("WSPZ","sbqj"),
    SBSXXZ("SBSXXZ","type,skssqq,skssqz,sbqj,taxtype.name"),
    SFZHDXX("SFZHDXX","type,skssqq,skssqz,taxtype.name"),
    ZLSB("ZLSB","taxtype.name"),
    YYJK("YYJK","taxtype.name"),
    TBZT("TBZT","taxtype.name"),
    SBZF("SBZF","taxtype.name"),
    LSXZ("LSXZ","taxtype.name"),
    YQXX("YQXX","type,skssqq,skssqz,taxtype.name"),
    SBJGXX("SBJGXX","type,skssqq,skssqz,taxtype.name"),
    JKJGXX("JKJGXX","type,skssqq,skssqz,taxtype.name"),
    JKPZFX("JKPZFX","type,skssqq,skssqz,taxtype.name"),
    WDTX("WDTX","type,skssqq,skssqz,taxtype.name"),
    WDDB("WDDB","type,skssqq,skssqz,taxtype.name"),
    DJKXX("DJKXX","type,skssqq,skssqz,taxtype.name"),
    XYDJXZ("XYDJXZ","type,skssqq,skssqz,taxtype.name"),
    CKBGDXZ("CKBGDXZ","type,skssqq,skssqz,taxtype.name"),
    SBBFILE("SBBFILE","sbqj,taxtype.name"),
    TGZHGL("TGZHGL","type,skssqq,skssqz,taxtype.name"),
    RYXXBS("RYXXBS","type,skssqq,skssqz,taxtype.name"),
    SHYZ("SHYZ","type,skssqq,skssqz,taxtype.name"),
    SYXXXZ("SYXXXZ","type,skssqq,skssqz");


    private String taskType;
    private String hiddenColumn;

    DeclareRecordHiddenEnums(String taskType, String hiddenColumn) {
        this.taskType = taskType;
        this.hiddenColumn = hiddenColumn;
    }


    public String getTaskType() {
        return taskType;
    }

    public String getHiddenColumn() {
        return hiddenColumn;
    }

    /**
     * Linear scan over values(); the first exact, case-sensitive match on the stored task type
     * wins. For example, "ZLSB" yields "taxtype.name", and an unknown or null code yields "".
     */
    public static String getHiddenColumnsByTaskType(String taskType) {
        for (DeclareRecordHiddenEnums value : DeclareRecordHiddenEnums.values()) {
            if (value.getTaskType().equals(taskType)) {
                return value.getHiddenColumn();
            }
        }
        return "";
    }
}
