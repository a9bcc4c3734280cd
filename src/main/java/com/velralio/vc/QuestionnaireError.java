package com.velralio.vc;

import com.velralio.auth.AuthError;
import com.velralio.auth.DiscoveryError;
import com.velralio.logupload.AnalysisLogUploadError;

/**
 * Error of QuestionnaireClient
 */
public enum QuestionnaireError {

    /** Error in connecting to server */
    TIME_OUT,

    /** Network error, such as unsupported HTTPS */
    NETWORK_ERROR,

    /** Invalid response */
    INVALID_RESPONSE,

    /** Invalid request. */
    INVALID_REQUEST,

    /** Invalid token. Token expired or revoked. */
    INVALID_TOKEN,

    /** Token doesn't have enough privileges for the request. */
    INSUFFICIENT_SCOPE,

    /** Internal error on RICT Platform */
    INTERNAL_ERROR,

    /** Other Error */
    AUTH_ERROR_UNKNOWN,
    /** Invalid request. */
    AUTH_ERROR_INVALID_REQUEST,
    /** Authentication failure in client. */
    AUTH_ERROR_INVALID_CLIENT,
    /** Invalid grant. */
    AUTH_ERROR_INVALID_GRANT,
    /** The client is not authorized to use by the grant type. */
    AUTH_ERROR_UNAUTHORIZED_CLIENT,
    /** Requested scope is illegal. */
    AUTH_ERROR_INVALID_SCOPE,
    /** Unsupported grant type. */
    AUTH_ERROR_UNSUPPORTED_GRANT_TYPE;


    /**
     * Auth errors are matched with an AUTH_ERROR_ prefix, so an AuthError named INVALID_GRANT maps
     * to AUTH_ERROR_INVALID_GRANT. Names without a matching constant become AUTH_ERROR_UNKNOWN.
     */
    static QuestionnaireError getEnum(final AuthError e) {
        try {
            return valueOf("AUTH_ERROR_" + e.name());
        } catch (IllegalArgumentException ie) {
            return AUTH_ERROR_UNKNOWN;
        }
    }

    /**
     * Discovery errors are matched by identical name. Unmatched ones become INVALID_RESPONSE.
     */
    static QuestionnaireError getEnum(final DiscoveryError e) {
        try {
            return valueOf(e.name());
        } catch (IllegalArgumentException ie) {
            return QuestionnaireError.INVALID_RESPONSE;
        }
    }

    /**
     * Upload errors are matched by identical name. Unmatched ones become INTERNAL_ERROR.
     */
    static QuestionnaireError getEnum(final AnalysisLogUploadError e) {
        try {
            return valueOf(e.name());
        } catch (IllegalArgumentException ie) {
            return QuestionnaireError.INTERNAL_ERROR;
        }
    }
}
