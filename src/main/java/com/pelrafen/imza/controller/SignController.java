/*
 * Handles a multipart signing request: it checks the form fields, reads the uploaded file, routes
 * it to the PDF or the XML signing service and returns the signed bytes as the response body. sign
 * wraps the whole flow in a request logging context and a timed section, processSigningRequest
 * runs validation before any parameter is parsed, and signDocument does the actual signing.
 * Failures come out as ValidationException, FileProcessingException or SigningException, with an
 * invalid PIN told apart from other signing errors by isInvalidPinError.
 */
package com.pelrafen.imza.controller;

import com.pelrafen.imza.service.IPdfSignService;
import com.pelrafen.imza.service.IXmlSignService;
import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.LoggingUtils;
import com.pelrafen.imza.utils.exceptions.FileProcessingException;
import com.pelrafen.imza.utils.exceptions.SigningException;
import com.pelrafen.imza.utils.exceptions.ValidationException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class SignController implements ISignController{

    private static final Logger logger = LogManager.getLogger(SignController.class);

    private final IPdfSignService pdfSignService;
    private final IXmlSignService xmlSignService;

    /**
     * Both signing services are injected once; the controller is a singleton and holds only these
     * final fields, so no per-request state lives on the instance.
     */
    @Inject
    public SignController(IPdfSignService pdfSignService, IXmlSignService xmlSignService) {
        this.pdfSignService = pdfSignService;
        this.xmlSignService = xmlSignService;
    }

    @Override
    public void sign(Context ctx) {
        // Setup request context with a unique ID
        String requestId = LoggingUtils.setupRequestContext();
        logger.info("Received signing request with ID: {}", requestId);

        // The finally block runs on both success and failure, so the request context set up above
        // is always cleared when this method returns or throws.
        try {
            // Log the entire signing operation
            LoggingUtils.logPerformance("document_signing", () -> {
                processSigningRequest(ctx);
            });
        } finally {
            // Always clear the request logging context
            LoggingUtils.clearContext();
        }
    }

    private void processSigningRequest(Context ctx) {
        // Validation must run first: the parsing below relies on certSerial being present and
        // numeric, which validateInputParameters checks or else throws.
        try {
            // Validate input parameters
            LoggingUtils.logPerformance("input_validation", () -> {
                validateInputParameters(ctx);
            });

            // Get parameters from request
            UploadedFile file = ctx.uploadedFile("file");
            String terminalName = ctx.formParam("terminal");
            String pin = ctx.formParam("pin");
            String certSerialString = ctx.formParam("certSerial");
            String mimeType = ctx.formParam("mimeType");
            String encoding = ctx.formParam("encoding");
            assert certSerialString != null;
            // Goes through BigDecimal so decimal and scientific forms parse; toBigInteger drops
            // any fraction, e.g. "1.5E3" becomes 1500 and "12.7" becomes 12.
            BigInteger certSerial = new BigDecimal(certSerialString).toBigInteger();

            // Log request parameters (excluding sensitive data)
            logger.debug("Processing signing request: mimeType={}, terminal={}, certSerial={}",
                    mimeType, terminalName, certSerialString);

            // Validate file exists
            if (file == null) {
                // The file is checked here rather than in validateInputParameters, so a missing
                // file is reported only after all form fields have passed.
                throw new ValidationException(ErrorCodeEnum.FILE_REQUIRED);
            }

            // Log file information
            logger.info("File received: name={}, size={} bytes",
                    file.filename(), file.size());

            // Process the signing operation
            byte[] signedDocument = LoggingUtils.logPerformance("document_signing_" + mimeType, () -> {
                // The timed section name includes the mime type, e.g.
                // document_signing_application/pdf, so PDF and XML timings are recorded under
                // separate names.
                return signDocument(file, terminalName, pin, certSerial, mimeType, encoding);
            });

            // Respond with the signed document
            ctx.status(200);
            // The signed document is held fully in memory and served to the client through an
            // input stream over those bytes.
            ctx.result(new ByteArrayInputStream(signedDocument));

            // Log success
            logger.info("Document signed successfully: mimeType={}, size={} bytes",
                    mimeType, signedDocument.length);

        } catch (ValidationException | SigningException | FileProcessingException e) {
            // These exceptions are already structured and are rethrown as they are
            LoggingUtils.logError("Error during signing: " + e.getMessage(), e);
            // Exceptions that already carry an error code pass through unchanged after logging;
            // anything else is wrapped below as UN_EXPECTED with the original as cause.
            throw e;
        } catch (Exception e) {
            // Convert unexpected exceptions to SigningException
            LoggingUtils.logError("Unexpected error during signing: " + e.getMessage(), e);
            throw new SigningException(ErrorCodeEnum.UN_EXPECTED,
                    "An unexpected error occurred during signing", e);
        }
    }

    /**
     * Checks the fields in a fixed order, certSerial, terminal, pin, then mimeType, so a request
     * missing several reports only the first; the PIN is read but never logged.
     */
    private void validateInputParameters(Context ctx) {
        String certSerialString = ctx.formParam("certSerial");
        String terminalName = ctx.formParam("terminal");
        String pin = ctx.formParam("pin");
        String mimeType = ctx.formParam("mimeType");

        logger.info("Received signing request with parameters: certSerial={}, terminal={}, mimeType={}",
                certSerialString, terminalName, mimeType);

        logger.debug("Validating input parameters");

        if (certSerialString == null || certSerialString.isEmpty()) {
            logger.debug("Validation failed: Certificate serial is required");
            throw new ValidationException(ErrorCodeEnum.CERT_SERIAL_REQUIRED);
        }

        if (terminalName == null || terminalName.isEmpty()) {
            logger.debug("Validation failed: Terminal name is required");
            throw new ValidationException(ErrorCodeEnum.TERMINAL_NAME_REQUIRED);
        }

        if (pin == null || pin.isEmpty()) {
            logger.debug("Validation failed: PIN is required");
            throw new ValidationException(ErrorCodeEnum.PIN_REQUIRED);
        }

        // application/pdf must match exactly, while the text and XML types are prefix matches, so
        // a value with parameters such as text/xml; charset=utf-8 passes.
        if (mimeType == null || mimeType.isEmpty() ||
                !(mimeType.equals("application/pdf") ||
                        mimeType.startsWith("text/plain") ||
                        mimeType.startsWith("text/xml") ||
                        mimeType.startsWith("application/xml"))) {
            logger.debug("Validation failed: Unknown format: {}", mimeType);
            throw new ValidationException(ErrorCodeEnum.UNKNOW_FORMAT);
        }

        try {
            // Normalize scientific notation to a plain decimal string, then parse as BigInteger
            String normalized = new BigDecimal(certSerialString).toPlainString();
            // A string BigDecimal cannot parse, e.g. "abc", throws NumberFormatException and is
            // reported as CERT_SERIAL_REQUIRED with its own message.
            new BigInteger(normalized.split("\\.")[0]);
        } catch (NumberFormatException e) {
            logger.debug("Validation failed: Invalid certificate serial format");
            throw new ValidationException(ErrorCodeEnum.CERT_SERIAL_REQUIRED,
                    "Certificate serial number must be a valid number", e);
        }

        logger.debug("Input parameters validated successfully");
    }

    private byte[] signDocument(UploadedFile file, String terminalName, String pin,
                                BigInteger certSerial, String mimeType, String encoding) {
        try (InputStream fileStream = file.content();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            logger.debug("Signing {} document with certificate serial: {}",
                    mimeType, certSerial);

            // Exact match only; every other accepted mime type, including the prefixed text/plain
            // and XML variants, goes to the XML service together with the mime type and encoding.
            if ("application/pdf".equals(mimeType)) {
                pdfSignService.sign(fileStream, outputStream, terminalName, certSerial, pin);
            } else {
                // Use defaults for XML signing if parameters are null
                String actualMimeType = (mimeType == null || mimeType.isEmpty()) ? "text/plain" : mimeType;
                String actualEncoding = (encoding == null || encoding.isEmpty()) ? "utf-8" : encoding;

                xmlSignService.sign(fileStream, outputStream, terminalName, certSerial, pin, actualMimeType, actualEncoding);
            }

            logger.debug("Document signed successfully");
            return outputStream.toByteArray();

        } catch (IOException e) {
            // Stream failures become FILE_READ_ERROR; any other failure from the services is
            // classed below as INVALID_PIN or SIGNING_ERROR.
            logger.error("Error reading or writing file during signing", e);
            throw new FileProcessingException(ErrorCodeEnum.FILE_READ_ERROR,
                    "Error reading or writing file during signing", e);
        } catch (Exception e) {
            logger.error("Error during signing operation", e);
            if (isInvalidPinError(e)) {
                throw new SigningException(ErrorCodeEnum.INVALID_PIN, "Hatalı PIN", e);
            }
            throw new SigningException(ErrorCodeEnum.SIGNING_ERROR,
                    "Error during signing operation", e);
        }
    }

    /**
     * Heuristic check to detect invalid PIN errors from PKCS#11/native libraries.
     */
    private boolean isInvalidPinError(Throwable t) {
        // Walks the cause chain from t, at most 10 levels deep, and reports a PIN error if any
        // level is a specific PKCS#11 login exception, matched by class name, or has a message
        // containing one of three PIN error phrases.
        Throwable cur = t;
        int depth = 0;
        while (cur != null && depth < 10) { // safety to avoid infinite loops
            String className = cur.getClass().getName();
            if ("tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.LoginException".equals(className)) {
                return true;
            }
            String msg = cur.getMessage();
            if (msg != null) {
                // Lowercased with Locale.ROOT so the phrase matching does not depend on the
                // server's default locale.
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("hatalı pin") || lower.contains("pin/puk_hatalı") || lower.contains("pin hatali")) {
                    return true;
                }
            }
            cur = cur.getCause();
            depth++;
        }
        return false;
    }
}
