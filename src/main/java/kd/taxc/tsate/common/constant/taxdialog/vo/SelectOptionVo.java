/*
 * One dialog choice: the UI field key, the parameter name sent to the channel, the chosen value
 * and its label.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

/**
 * 弹框中的一个选择项：界面字段标识、提交给通道的参数名、所选的值与显示名称
 */
public class SelectOptionVo {

    /**
     * 界面上承载该选择项的字段标识
     */
    private String filedKey;

    /**
     * 提交给通道时的参数名
     */
    private String optionKey;

    /**
     * 用户选择或填写的值
     */
    private String optionValue;

    /**
     * 选择项的显示名称
     */
    private String optionName;

    /**
     * Leaves every field null, for code that fills the object through the setters.
     */
    public SelectOptionVo() {
    }

    /**
     * Argument order is filedKey, optionKey, optionValue, optionName; all four are Strings, so
     * swapped arguments still compile and show up only in the stored values.
     */
    public SelectOptionVo(String filedKey, String optionKey, String optionValue, String optionName) {
        this.filedKey = filedKey;
        this.optionKey = optionKey;
        this.optionValue = optionValue;
        this.optionName = optionName;
    }

    public String getFiledKey() {
        return filedKey;
    }

    public void setFiledKey(String filedKey) {
        this.filedKey = filedKey;
    }

    public String getOptionKey() {
        return optionKey;
    }

    public void setOptionKey(String optionKey) {
        this.optionKey = optionKey;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }
}
