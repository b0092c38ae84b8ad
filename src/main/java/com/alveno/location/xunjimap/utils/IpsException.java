package com.alveno.location.xunjimap.utils;

/**
 * A failed request of the SDK, with the backend's error code.
 */
public class IpsException extends Exception {
    /**
     * Kept beside the message so callers can branch on the backend's code.
     */
    private final int code;

    public IpsException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
