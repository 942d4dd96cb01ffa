/*
 * Fixed catalogue of error codes, each constant pairing a short "ERA-" code with an English
 * message meant for the user; ImzaException and its subclasses take a constant, keep its code and
 * use its message unless the caller supplies another.
 */
package com.pelrafen.imza.utils;

public enum ErrorCodeEnum {
    /**
     * UN_EXPECTED uses ERA-500, outside the numbered ERA-001 to ERA-014 series used by every other
     * constant.
     */
    UN_EXPECTED("ERA-500", "An unexpected error occurred. Please try again or contact support."),
    NO_TERMINAL_FOUND("ERA-001", "No smart card terminal found. Please check your device connection."),
    NO_CERT_FOUND("ERA-002", "No certificate found on the smart card. Please check your card and try again."),
    PIN_REQUIRED("ERA-003", "PIN is required to access the smart card."),
    CERT_SERIAL_REQUIRED("ERA-004", "Certificate serial number is required for signing."),
    TERMINAL_NAME_REQUIRED("ERA-005", "Terminal name is required to identify the smart card reader."),
    /**
     * Declaration order does not follow the code numbers, since ERA-008 here comes before ERA-006
     * and ERA-007, so ordinal() cannot stand in for the code; compare getCode() values instead.
     */
    FILE_REQUIRED("ERA-008", "File is required for signing operation."),
    SIGNING_CANCELED("ERA-006", "Signing operation was canceled by the user."),
    UNKNOW_FORMAT("ERA-007", "Unknown document format. Only PDF, XML and PLAIN TEXT formats are supported."),
    FILE_READ_ERROR("ERA-009", "Error reading the file. Please check if the file is valid and try again."),
    FILE_WRITE_ERROR("ERA-010", "Error writing the signed file. Please check disk space and permissions."),
    SIGNING_ERROR("ERA-011", "Error during signing operation. Please check your certificate and try again."),
    INVALID_PIN("ERA-012", "Invalid PIN provided. Please check your PIN and try again."),
    CERTIFICATE_EXPIRED("ERA-013", "The certificate has expired. Please use a valid certificate."),
    SERVICE_UNAVAILABLE("ERA-014", "The signing service is currently unavailable. Please try again later.");

    private final String code;
    private final String message;

    ErrorCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
