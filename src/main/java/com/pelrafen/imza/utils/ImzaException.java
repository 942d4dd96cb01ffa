/*
 * Unchecked base exception that carries an ErrorCodeEnum code string and a per-instance context
 * map; each constructor keeps only the code from the enum, taking the message either from the enum
 * or from the caller.
 */
package com.pelrafen.imza.utils;

import java.util.HashMap;
import java.util.Map;

public class ImzaException extends RuntimeException {
    private final String errorCode;
    private final Map<String, Object> context = new HashMap<>();

    public ImzaException(ErrorCodeEnum errorCodeEnum) {
        super(errorCodeEnum.getMessage());
        this.errorCode = errorCodeEnum.getCode();
    }

    public ImzaException(ErrorCodeEnum errorCodeEnum, String message) {
        super(message);
        this.errorCode = errorCodeEnum.getCode();
    }

    public ImzaException(ErrorCodeEnum errorCodeEnum, Throwable cause) {
        super(errorCodeEnum.getMessage(), cause);
        this.errorCode = errorCodeEnum.getCode();
    }

    public ImzaException(ErrorCodeEnum errorCodeEnum, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCodeEnum.getCode();
    }

    /**
     * Returns this so calls can chain after construction; a repeated key replaces the earlier
     * value, and getContext returns this same live map.
     */
    public ImzaException addContext(String key, Object value) {
        this.context.put(key, value);
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
