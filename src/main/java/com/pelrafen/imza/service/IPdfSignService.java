/*
 * Signs a PDF stream into another stream, using a card certificate chosen by terminal, serial and
 * PIN.
 */
package com.pelrafen.imza.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public interface IPdfSignService {
    void sign(InputStream pdf, OutputStream signedPdf, String terminalName, BigInteger certSerial, String pinCode);
}
