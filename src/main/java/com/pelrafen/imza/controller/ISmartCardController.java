/*
 * Declares the handler that answers a request with the certificates found on smart cards.
 */
package com.pelrafen.imza.controller;

import io.javalin.http.Context;

public interface ISmartCardController {
    void getCertificates(Context ctx);
}
