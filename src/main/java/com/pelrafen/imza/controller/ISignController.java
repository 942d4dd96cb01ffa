package com.pelrafen.imza.controller;

import io.javalin.http.Context;

public interface ISignController {
    /**
     * Signs the uploaded multipart file (file, terminal, pin, certSerial, mimeType, encoding) and
     * answers with the signed document.
     */
    void sign(Context ctx);
}
