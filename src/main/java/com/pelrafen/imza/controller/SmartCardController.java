/*
 * Answers a certificate listing request with the certificates the smart card service finds, sent
 * as JSON with status 200. getCertificates sets up a request logging context, times
 * retrieveCertificates, and clears the context in a finally block whether or not the lookup
 * failed. retrieveCertificates turns any service failure into a ServiceException with
 * NO_CERT_FOUND.
 */
package com.pelrafen.imza.controller;

import com.pelrafen.imza.dto.Certificate;
import com.pelrafen.imza.service.ISmartCardService;
import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.LoggingUtils;
import com.pelrafen.imza.utils.exceptions.ServiceException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.javalin.http.Context;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class SmartCardController implements ISmartCardController {

    private static final Logger logger = LogManager.getLogger(SmartCardController.class);
    private final ISmartCardService smartCardService;

    @Inject
    public SmartCardController(ISmartCardService smartCardService) {
        this.smartCardService = smartCardService;
    }

    @Override
    public void getCertificates(Context ctx) {
        // Setup request context with a unique ID
        String requestId = LoggingUtils.setupRequestContext();
        logger.info("Received get certificates request with ID: {}", requestId);

        try {
            // Log the entire certificate retrieval operation
            List<Certificate> certificates = LoggingUtils.logPerformance("get_certificates",
                    this::retrieveCertificates);

            ctx.status(200);
            // An empty list is not an error here: it is sent as an empty JSON array with status
            // 200.
            ctx.json(certificates);
            
            logger.info("Retrieved {} certificates successfully", certificates.size());
        } catch (Exception e) {
            LoggingUtils.logError("Error retrieving certificates: " + e.getMessage(), e);
            // The error is logged and rethrown without setting a status, so this method writes no
            // error response itself.
            throw e;
        } finally {
            // Always clear the request logging context
            LoggingUtils.clearContext();
        }
    }

    private List<Certificate> retrieveCertificates() {
        try {
            logger.debug("Retrieving certificates from smart cards");
            List<Certificate> certificates = smartCardService.getCertificates();

            if (certificates.isEmpty()) {
                logger.warn("No certificates found on any smart card");
            } else {
                logger.debug("Found {} certificates", certificates.size());
            }

            return certificates;
        } catch (Exception e) {
            logger.error("Error retrieving certificates from smart cards", e);
            // Every failure, including one unrelated to missing cards, is reported with the
            // NO_CERT_FOUND code, keeping the original exception as cause.
            throw new ServiceException(ErrorCodeEnum.NO_CERT_FOUND,
                    "Error retrieving certificates from smart cards", e);
        }
    }
}
