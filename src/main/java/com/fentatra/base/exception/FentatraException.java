package com.fentatra.base.exception;

/**
 * An error that the user can act upon, such as a missing file or an unknown version.
 */
public class FentatraException extends RuntimeException {
    public FentatraException(String message) {
        super(message);
    }

    public FentatraException(String message, Throwable cause) {
        super(message, cause);
    }
}
