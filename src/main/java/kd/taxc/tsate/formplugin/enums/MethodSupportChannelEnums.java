/*
 * Maps a method type code to a comma-separated string of supported channel codes, found by the
 * stored method type.
 */
package kd.taxc.tsate.formplugin.enums;

/**
 * 申报方式对应支持渠道
 */
public enum MethodSupportChannelEnums {

    SBJC("SBJC","3,5,6,1,8"),
    SBSXZX("SBSXXZ","3,5,6,1,8"),
    /**
     * The constant SBJT is keyed by "YQXX", so getChannelByMethod("YQXX") returns "3". The lookup
     * compares only getMethodType(), never constant names, which is also why SBSXZX answers to
     * "SBSXXZ".
     */
    SBJT("YQXX","3"),
    SBJGXX("SBJGXX","3"),
    JKJGXX("JKJGXX","3,5"),
    WDTX("WDTX","1"),
    WDDB("WDDB","1"),
    DJKXX("DJKXX","1"),;

    private String methodType;

    private String supportChannels;

    MethodSupportChannelEnums(String methodType, String supportChannels) {
        this.methodType = methodType;
        this.supportChannels = supportChannels;
    }

    public static String getChannelByMethod(String methodType){
        for (MethodSupportChannelEnums value : MethodSupportChannelEnums.values()) {
            if(value.getMethodType().equals(methodType)){
                return value.getSupportChannels();
            }
        }
        return "";
    }

    public String getMethodType() {
        return methodType;
    }

    public String getSupportChannels() {
        return supportChannels;
    }
}
