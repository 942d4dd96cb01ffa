/*
 * Holds the descriptive fields of one certificate together with an associated Terminal, as a
 * mutable bean filled through setters and read through getters. Lombok's @Data skips accessors
 * already written here, so what it adds is equals, hashCode and toString over all nineteen fields,
 * including the nested Terminal. No field is validated or derived from another. Each value is
 * whatever the caller last set, starting as null for strings and the terminal and false for flags.
 */
package com.pelrafen.imza.dto;

import lombok.Data;

@Data
public class Certificate {
    /**
     * Equality and hashing of a Certificate include this Terminal's own generated equals and
     * hashCode. Two certificates with identical text fields but terminals of different names
     * therefore compare unequal.
     */
    private Terminal terminal;
    /**
     * Kept as text, so no numeric range or format is enforced; leading zeros or any encoding the
     * caller chose are preserved exactly.
     */
    private String serialNumber;
    /**
     * The full issuer string is stored independently of the separate issuer parts below. Nothing
     * keeps them consistent, so a caller changing one must update the others itself.
     */
    private String issuerFull;
    private String issuerCertificateName;
    private String issuerOwner;
    private String issuerOwnerUnit;
    private String issuerCountry;
    private String subjectFull;
    private String subjectCertificateName;
    private String subjectCountry;
    private String subjectSerialNumber;
    private String signatureAlgorithmName;
    /**
     * The six flags are primitive booleans, so an unset flag reads as false rather than null and
     * cannot express an unknown state.
     */
    private boolean caCertificate;
    private boolean financialSealCertificate;
    private boolean ocspSigningCertificate;
    private boolean qualifiedCertificate;
    private boolean selfIssued;
    private boolean timeStampingCertificate;
    /**
     * Stored as a string rather than a number, so equals compares it textually.
     */
    private String version;

    public Terminal getTerminal() {
        return terminal;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getIssuerFull() {
        return issuerFull;
    }

    public String getIssuerCertificateName() {
        return issuerCertificateName;
    }

    public String getIssuerOwner() {
        return issuerOwner;
    }

    public String getIssuerOwnerUnit() {
        return issuerOwnerUnit;
    }

    public String getIssuerCountry() {
        return issuerCountry;
    }

    public String getSubjectFull() {
        return subjectFull;
    }

    public String getSubjectCertificateName() {
        return subjectCertificateName;
    }

    public String getSubjectCountry() {
        return subjectCountry;
    }

    public String getSubjectSerialNumber() {
        return subjectSerialNumber;
    }

    public String getSignatureAlgorithmName() {
        return signatureAlgorithmName;
    }

    /**
     * Boolean properties use the is-prefixed getter form, so bean introspection names each
     * property after its field, such as caCertificate.
     */
    public boolean isCaCertificate() {
        return caCertificate;
    }

    public boolean isFinancialSealCertificate() {
        return financialSealCertificate;
    }

    public boolean isOcspSigningCertificate() {
        return ocspSigningCertificate;
    }

    public boolean isQualifiedCertificate() {
        return qualifiedCertificate;
    }

    public boolean isSelfIssued() {
        return selfIssued;
    }

    public boolean isTimeStampingCertificate() {
        return timeStampingCertificate;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Stores the given Terminal reference itself, so later changes to that Terminal object show
     * through this certificate and its equals and hashCode.
     */
    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuerFull(String issuerFull) {
        this.issuerFull = issuerFull;
    }

    public void setIssuerCertificateName(String issuerCertificateName) {
        this.issuerCertificateName = issuerCertificateName;
    }

    public void setIssuerOwner(String issuerOwner) {
        this.issuerOwner = issuerOwner;
    }

    public void setIssuerOwnerUnit(String issuerOwnerUnit) {
        this.issuerOwnerUnit = issuerOwnerUnit;
    }

    public void setIssuerCountry(String issuerCountry) {
        this.issuerCountry = issuerCountry;
    }

    public void setSubjectFull(String subjectFull) {
        this.subjectFull = subjectFull;
    }

    public void setSubjectCertificateName(String subjectCertificateName) {
        this.subjectCertificateName = subjectCertificateName;
    }

    public void setSubjectCountry(String subjectCountry) {
        this.subjectCountry = subjectCountry;
    }

    public void setSubjectSerialNumber(String subjectSerialNumber) {
        this.subjectSerialNumber = subjectSerialNumber;
    }

    public void setSignatureAlgorithmName(String signatureAlgorithmName) {
        this.signatureAlgorithmName = signatureAlgorithmName;
    }

    public void setCaCertificate(boolean caCertificate) {
        this.caCertificate = caCertificate;
    }

    public void setFinancialSealCertificate(boolean financialSealCertificate) {
        this.financialSealCertificate = financialSealCertificate;
    }

    public void setOcspSigningCertificate(boolean ocspSigningCertificate) {
        this.ocspSigningCertificate = ocspSigningCertificate;
    }

    public void setQualifiedCertificate(boolean qualifiedCertificate) {
        this.qualifiedCertificate = qualifiedCertificate;
    }

    public void setSelfIssued(boolean selfIssued) {
        this.selfIssued = selfIssued;
    }

    public void setTimeStampingCertificate(boolean timeStampingCertificate) {
        this.timeStampingCertificate = timeStampingCertificate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
