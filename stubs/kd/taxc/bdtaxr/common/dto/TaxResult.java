// Replacement for the sibling tax application's service answer: success, code, message and data.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    public static final String SUCCESS_CODE = "0000";
    public static final String FAIL_CODE = "0099";

    private boolean success;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    public TaxResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, SUCCESS_CODE, null, data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(false, FAIL_CODE, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
