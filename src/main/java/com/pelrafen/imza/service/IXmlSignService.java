/*
 * Signs an XML stream into another stream with a card certificate, and also takes the content's
 * MIME type and encoding.
 */
package com.pelrafen.imza.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public interface IXmlSignService {
    void sign(InputStream xml, OutputStream signedXml, String terminalName, BigInteger certSerial, String pinCode, String mimeType, String encoding);
}
