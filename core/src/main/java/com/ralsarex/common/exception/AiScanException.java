package com.ralsarex.common.exception;

/**
 * Bad agent declarations found while scanning a class, one per line of the message.
 */
public class AiScanException extends RalsaRexException {

    public AiScanException(String message) {
        super(message);
    }
}
