/*
 * Checked exception for business failures and unusable server data; the two-argument form keeps
 * the underlying cause.
 */
package com.valdatec.app.exception;

/**
 * 业务异常（服务器业务失败或返回数据无法处理）
 */
public class BusinessException extends Exception {

    public BusinessException(String detailMessage) {
        super(detailMessage);
    }

    public BusinessException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
