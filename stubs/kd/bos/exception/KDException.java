// Stand-in for the host platform's exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /**
     * The args are ignored here, while the platform formats them into the error code's message.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + " " + errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
