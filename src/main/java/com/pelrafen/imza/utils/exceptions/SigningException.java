/*
 * Adds no state or behaviour to ImzaException; it exists as a separate type for catch clauses, and
 * each constructor hands the error code, message and cause to the parent's matching constructor
 * unchanged.
 */
package com.pelrafen.imza.utils.exceptions;

import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.ImzaException;

public class SigningException extends ImzaException {
    public SigningException(ErrorCodeEnum errorCodeEnum) {
        super(errorCodeEnum);
    }

    public SigningException(ErrorCodeEnum errorCodeEnum, String message) {
        super(errorCodeEnum, message);
    }

    public SigningException(ErrorCodeEnum errorCodeEnum, Throwable cause) {
        super(errorCodeEnum, cause);
    }

    public SigningException(ErrorCodeEnum errorCodeEnum, String message, Throwable cause) {
        super(errorCodeEnum, message, cause);
    }
}
