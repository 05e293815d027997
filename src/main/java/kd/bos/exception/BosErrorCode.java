/*
 * Holds shared ErrorCode constants; the private constructor blocks instances.
 */
package kd.bos.exception;

/**
 * The platform's common error codes.
 */
public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");
    /**
     * The template is only %s, so the exception's argument forms the whole message.
     */
    public static final ErrorCode findPropertyFailed = new ErrorCode("bos.findPropertyFailed", "%s");

    private BosErrorCode() {
    }
}
