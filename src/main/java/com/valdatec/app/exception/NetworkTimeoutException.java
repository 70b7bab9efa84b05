/*
 * Checked exception for timeouts; its only constructor also takes the underlying cause.
 */
package com.valdatec.app.exception;

/**
 * 网络超时异常
 */
public class NetworkTimeoutException extends Exception {

    public NetworkTimeoutException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
