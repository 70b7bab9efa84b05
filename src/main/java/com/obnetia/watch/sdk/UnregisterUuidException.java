/*
 * Thrown by sendData when this handle's ids are not registered.
 */
package com.obnetia.watch.sdk;

public class UnregisterUuidException extends Exception {
    public UnregisterUuidException(String detailMessage) {
        super(detailMessage);
    }
}
