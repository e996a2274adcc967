package com.ralsarex.common.exception;

/**
 * A failure of the framework or of a model call.
 */
public class RalsaRexException extends Exception {

    public RalsaRexException(String message) {
        super(message);
    }

    public RalsaRexException(String message, Throwable cause) {
        super(message, cause);
    }
}
