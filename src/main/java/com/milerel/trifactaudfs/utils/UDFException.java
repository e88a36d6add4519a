/*
 * Runtime exception that carries, alongside its message and cause, the WebSocket CloseStatus
 * chosen by the code that raised it, exposed through getCloseStatus.
 */
package com.milerel.trifactaudfs.utils;

import org.springframework.core.NestedRuntimeException;
import org.springframework.web.socket.CloseStatus;

/**
 * UDFException class for wrapping exceptions thrown while initializing or executing UDFs
 */


public class UDFException extends NestedRuntimeException {
    private static final long serialVersionUID = 8531627337691127034L;
    private CloseStatus _closeStatus = null;

    public UDFException(String msg, CloseStatus closeStatus, Throwable cause) {
        super(msg, cause);
        _closeStatus = closeStatus;
    }

    public CloseStatus getCloseStatus() {
        return _closeStatus;
    }

}
