package com.fentatra.base.exception;

/**
 * An error that should never happen: reaching it is a bug in Fentatra itself.
 */
public class FentatraBugException extends FentatraException {
    public FentatraBugException(String message) {
        super(message);
    }

    public FentatraBugException(String message, Throwable cause) {
        super(message, cause);
    }
}
