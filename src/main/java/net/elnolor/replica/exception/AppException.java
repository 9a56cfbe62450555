package net.elnolor.replica.exception;

/**
 * An error the user is told about in plain words: ActivityErrorDialog shows the message and picks
 * its buttons by the error code.
 */
public class AppException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public AppException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
