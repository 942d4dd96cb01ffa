/*
 * A distinct ImzaException subtype, so a catch clause can single these out; every constructor
 * passes its arguments straight to the matching parent constructor, keeping the enum code and the
 * message choice.
 */
package com.pelrafen.imza.utils.exceptions;

import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.ImzaException;

public class ServiceException extends ImzaException {
    public ServiceException(ErrorCodeEnum errorCodeEnum) {
        super(errorCodeEnum);
    }

    public ServiceException(ErrorCodeEnum errorCodeEnum, String message) {
        super(errorCodeEnum, message);
    }

    public ServiceException(ErrorCodeEnum errorCodeEnum, Throwable cause) {
        super(errorCodeEnum, cause);
    }

    public ServiceException(ErrorCodeEnum errorCodeEnum, String message, Throwable cause) {
        super(errorCodeEnum, message, cause);
    }
}
