/*
 * Maps each check-list task-type code to a comma-separated string of list columns to hide, with a
 * lookup by that code. The lookup compares the stored task type, not the constant name, so an
 * unknown or null code yields an empty string.
 */
package kd.taxc.tsate.formplugin.enums;

/**
 * 任务类型对应 列表 隐藏列
 */
public enum CheckListHiddenEnums {

    SBSXXZ("SBSXXZ","skzl,skjnfs,pzzl,pzhm,ynse,jkqx,yjse,sjje,znj,sksx,skzt,dzsph,yzpzxh,releasedate,yzpzzlmc,skssswjgmc"),
    YQXX("YQXX","skzl,skjnfs,pzzl,pzhm,taxorg.name,sbrq,sbjg,ynse,ybtse,jkzt,jkrq,jkqx,yjse,sjje,znj,sksx,skzt,dzsph,yzpzxh,sbzt,compareresult,releasedate,yzpzzlmc,skssswjgmc"),
    SBJGXX("SBJGXX","skzl,skjnfs,pzzl,pzhm,taxorg.name,sbjg,jkqx,yjse,sjje,znj,sksx,skzt,dzsph,xqzs,jkzt,jkrq,compareresult,releasedate,yzpzzlmc,skssswjgmc"),
    JKJGXX("JKJGXX","nsrsbh,sbsx,jkqx,yjse,znj,sksx,skzt,yzpzxh,taxorg.name,sbqx,sbrq,ynse,ybtse,jkzt,sbjg,sbzt,xqzs,compareresult,releasedate,yzpzzlmc,skssswjgmc"),
    WDTX("WDTX","skzl,skjnfs,pzzl,pzhm,zsxm.name,zspm.name,skssqq,skssqz,sbqx,sbrq,sbzt,compareresult,jkzt,ynse,ybtse,yzpzxh,jkrq,jkqx,yjse,sjje,znj,sksx,skzt,dzsph,yzpzzlmc,yzpzzlmc,xqzs,compareresult,sbjg,skssswjgmc"),
    WDDB("WDDB","skzl,skjnfs,pzzl,pzhm,zsxm.name,zspm.name,skssqq,skssqz,sbrq,sbzt,compareresult,jkzt,ynse,ybtse,yzpzxh,jkrq,jkqx,yjse,sjje,znj,sksx,skzt,dzsph,releasedate,yzpzzlmc,releasedate,yzpzzlmc,compareresult,xqzs,skssswjgmc"),
    DJKXX("DJKXX","skzl,skjnfs,pzzl,pzhm,sbsx,sbqx,sbrq,sbzt,compareresult,jkzt,ybtse,yzpzxh,jkrq,ynse,sjje,sksx,skzt,dzsph,sbjg,releasedate,xqzs,compareresult,taxorg.name");

    private String taskType;
    private String hiddenColumn;

    CheckListHiddenEnums(String taskType, String hiddenColumn) {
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
     * Scans values() in declaration order and returns the first entry whose task type equals the
     * argument. For example, "YQXX" yields the YQXX string, while "yqxx" yields "" because equals
     * is case-sensitive.
     */
    public static String getHiddenColumnsByTaskType(String taskType) {
        for (CheckListHiddenEnums value : CheckListHiddenEnums.values()) {
            if (value.getTaskType().equals(taskType)) {
                return value.getHiddenColumn();
            }
        }
        // Returning an empty string instead of null lets a caller treat an unknown code as having
        // no columns to hide.
        return "";
    }
}
