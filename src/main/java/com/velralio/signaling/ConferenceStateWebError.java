package com.velralio.signaling;

/**
 * The enum of error type of conferenceState web service
 */
public enum ConferenceStateWebError {
    /**
     * Error kind carried by ConferenceStateWebClientException; only TOKEN_EXPIRED triggers a
     * retry.
     */
    TIME_OUT,
    TOKEN_EXPIRED,
    NETWORK_ERROR,
    REQUEST_FAILED,
    PROXY_AUTHENTICATION_FAILED,
    FATAL
}
