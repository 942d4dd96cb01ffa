/*
 * Gives access to smart cards. It lists reader terminal names and certificates, opens the card for
 * a named terminal, and finds a certificate on a card by serial number.
 */
package com.pelrafen.imza.service;

import com.pelrafen.imza.dto.Certificate;

import java.math.BigInteger;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;

public interface ISmartCardService {
    BaseSmartCard getSmartCard(String terminalName);
    List<String> getTerminalNames();
    List<Certificate> getCertificates();
    ECertificate getECertificate(BaseSmartCard card, BigInteger serialCert);
}
