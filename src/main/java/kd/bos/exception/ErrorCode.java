package kd.bos.exception;

import java.io.Serializable;

/**
 * An error's code and its message template; the template may hold %s-style places for the
 * arguments of the exception that carries it.
 */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
