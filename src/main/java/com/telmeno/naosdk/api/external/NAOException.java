package com.telmeno.naosdk.api.external;

/**
 * Raised by the SDK when it is not ready or a call fails.
 */
public class NAOException extends Exception {
    public NAOException(String message) {
        super(message);
    }

    public NAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
