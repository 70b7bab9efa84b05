/*
 * Checked exception carrying only a message, used for replies with a non-200 HTTP status.
 */
package com.valdatec.app.exception;

/**
 * 服务器无响应异常（HTTP状态码非200）
 */
public class ServerNotResponseException extends Exception {

    public ServerNotResponseException(String detailMessage) {
        super(detailMessage);
    }
}
