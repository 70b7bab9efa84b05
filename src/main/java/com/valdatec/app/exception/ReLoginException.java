/*
 * Checked exception signalling that the user must log in again; the type code tells callers why.
 */
package com.valdatec.app.exception;

/**
 * 需要重新登录的异常
 */
public class ReLoginException extends Exception {

    /** 1：未找到帐号信息；2：密码错误 */
    private int mType;

    public ReLoginException(String detailMessage, int type) {
        super(detailMessage);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
