/*
 * Checked exception whose message carries the watch connection state that prevented a send.
 */
package com.obnetia.watch.sdk;

/**
 * 与手表的连接状态不是CS_CONNECTED时发送数据抛出
 */
public class ConnStateException extends Exception {
    public ConnStateException(Constants.CONN_STATE connState) {
        super("conn state: " + connState);
    }
}
