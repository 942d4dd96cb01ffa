/*
 * Separate ImzaException subtype with the same four constructor shapes, each delegating directly
 * to the parent, so the stored code comes from the given enum constant and the message from it
 * unless one is passed.
 */
package com.pelrafen.imza.utils.exceptions;

import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.ImzaException;

public class ValidationException extends ImzaException {
    public ValidationException(ErrorCodeEnum errorCodeEnum) {
        super(errorCodeEnum);
    }

    public ValidationException(ErrorCodeEnum errorCodeEnum, String message) {
        super(errorCodeEnum, message);
    }

    public ValidationException(ErrorCodeEnum errorCodeEnum, Throwable cause) {
        super(errorCodeEnum, cause);
    }

    public ValidationException(ErrorCodeEnum errorCodeEnum, String message, Throwable cause) {
        super(errorCodeEnum, message, cause);
    }
}
