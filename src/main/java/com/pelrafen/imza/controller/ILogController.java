/*
 * Declares the log download endpoint contract, with Swagger annotations that describe its ZIP
 * response and its 404 and 500 outcomes for the generated API documentation.
 */
package com.pelrafen.imza.controller;

import io.javalin.http.Context;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

@Tag(name = "Logs", description = "Logs API")
public interface ILogController {
    /**
     * These annotations only document the endpoint; in LogController a 404 is sent both for a
     * missing log directory and for a day with no matching files.
     */
    @Operation(
            summary = "Download today's logs as ZIP",
            description = "Streams a ZIP file containing today's app, error, and performance logs.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "ZIP stream of logs",
                            content = @Content(mediaType = "application/zip", schema = @Schema(implementation = Object.class))),
                    @ApiResponse(responseCode = "404", description = "No logs for today found"),
                    @ApiResponse(responseCode = "500", description = "Internal server error")
            }
    )
    void getLogs(Context ctx);
}
