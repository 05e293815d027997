package kd.bos.exception;

/**
 * A business error, whose message is shown to the user as it is.
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
