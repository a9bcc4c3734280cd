package com.velralio.logupload;

/**
 * Enumeration of the error of Analysis Log service.
 *
 */
public enum AnalysisLogUploadError {
    TIME_OUT,
    NETWORK_ERROR,
    INVALID_RESPONSE,
    INVALID_REQUEST,
    /**
     * Raised for HTTP 401, and triggers a single token refresh and resend.
     */
    INVALID_TOKEN,
    INTERNAL_ERROR
}
