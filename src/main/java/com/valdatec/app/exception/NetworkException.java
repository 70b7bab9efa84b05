/*
 * Checked exception for a missing network or failed reads and writes, optionally wrapping the
 * original cause.
 */
package com.valdatec.app.exception;

/**
 * 网络异常（无网络或网络读写失败）
 */
public class NetworkException extends Exception {

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
