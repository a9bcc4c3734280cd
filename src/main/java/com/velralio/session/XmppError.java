/*
 * Lists the XMPP failures reported to listeners, each with a fixed human-readable reason, and
 * turns the error-code strings sent by the page's JavaScript wrapper into these constants.
 */
package com.velralio.session;

public enum XmppError {
    /**
     * Fallback for unrecognised codes and for JSON parse failures in the client's callbacks.
     */
    UNKNOWN_ERROR("Unknown error is occurred"),
    INTERNAL_ERROR("Internal Error Happened in strophe_wrapper.js"),
    BAD_PARAMETER("Bad Parameter is set."),
    NOT_CONNECTED("There is no active connection."),
    ALREADY_CONNECTING_OR_CONNECTED("XMPP is already connecting or connected."),
    CONNECTION_FAILED("XMPP connection failed."),
    DISCONNECTED_CONFLICT("xmpp disconnected conflict."),
    AUTHENTICATION_FAILED("Authentication failed. Username/password wrong or account does not exist."),
    TIME_REQUEST_FAILED("Error in XMPP Entity Time protocol.");

    public String getReason() {
        return this.reason;
    }

    /**
     * Matches codes exactly and case-sensitively; null or any unlisted text, such as a lowercase
     * code, returns UNKNOWN_ERROR, since the constant-first equals never throws.
     */
    public static XmppError decode(String errorCode) {
        if ("ERROR_COMMON_INTERNAL_ERROR".equals(errorCode)) {
            return INTERNAL_ERROR;
        } else if ("ERROR_COMMON_BAD_PARAMETER".equals(errorCode)) {
            return BAD_PARAMETER;
        } else if ("ERROR_XMPP_NOT_CONNECTED".equals(errorCode)) {
            return NOT_CONNECTED;
        } else if ("ERROR_XMPP_ALREADY_CONNECTING_OR_CONNECTED".equals(errorCode)) {
            return ALREADY_CONNECTING_OR_CONNECTED;
        } else if ("ERROR_XMPP_CONNECTION_FAILED".equals(errorCode)) {
            return CONNECTION_FAILED;
        } else if ("ERROR_XMPP_DISCONNECTED_CONFLICT".equals(errorCode)) {
            return DISCONNECTED_CONFLICT;
        } else if ("ERROR_XMPP_AUTHENTICATION_FAILED".equals(errorCode)) {
            return AUTHENTICATION_FAILED;
        } else if ("ERROR_XMPP_TIME_REQUEST_FAILED".equals(errorCode)) {
            return TIME_REQUEST_FAILED;
        } else {
            return UNKNOWN_ERROR;
        }
    }

    private XmppError(String reason) {
        this.reason = reason;
    }

    private final String reason;
}
