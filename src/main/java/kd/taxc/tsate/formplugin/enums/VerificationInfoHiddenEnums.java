/*
 * Maps an info-type code to the comma-separated columns to hide in the verification info list.
 */
package kd.taxc.tsate.formplugin.enums;

/**
 * 任务类型对应 核对信息列表隐藏列
 */
public enum VerificationInfoHiddenEnums {


    CWBB("1","zsxm.name,zspm.name,taxrate,levytype,zszm"),
    SFXX("0","tkjzd,skssqz,zlbszlmc,zlbsxlmc,bsqjdm,wbabd,ybabd");


    private String infoType;
    private String hiddenColumn;

    VerificationInfoHiddenEnums(String infoType, String hiddenColumn) {
        this.infoType = infoType;
        this.hiddenColumn = hiddenColumn;
    }


    public String getInfoType() {
        return infoType;
    }

    public String getHiddenColumn() {
        return hiddenColumn;
    }

    /**
     * Compares the argument with infoType: "1" yields the CWBB columns, "0" the SFXX columns, and
     * any other value, including null, yields "".
     */
    public static String getHiddenColumnsByTaskType(String infoType) {
        for (VerificationInfoHiddenEnums value : VerificationInfoHiddenEnums.values()) {
            if (value.getInfoType().equals(infoType)) {
                return value.getHiddenColumn();
            }
        }
        return "";
    }
}
