// Stand-in for the host platform's exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public static KDException of(Throwable cause) {
        KDException e = new KDException(new ErrorCode("bos.sqlError", cause.getMessage()));
        e.initCause(cause);
        return e;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
