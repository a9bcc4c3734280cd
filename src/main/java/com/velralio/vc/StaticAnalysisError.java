/*
 * Error codes for static log posting, with converters that map errors from the auth, discovery and
 * log upload clients onto these constants by name.
 */
package com.velralio.vc;

import com.velralio.auth.AuthError;
import com.velralio.auth.DiscoveryError;
import com.velralio.logupload.AnalysisLogUploadError;

/**
 * 静的ログのエラーコードです。
 * 
 * <p>通信の例外の場合は {@link #TIME_OUT NETWORK_ERROR INVALID_RESPONSE INTERNAL_ERROR AUTH_ERROR_* }
 * のいずれかになります。
 *
 */
public enum StaticAnalysisError {
    TIME_OUT,
    NETWORK_ERROR,
    INVALID_RESPONSE,
    INVALID_REQUEST,
    INVALID_TOKEN,
    INSUFFICIENT_SCOPE,
    INTERNAL_ERROR,
    AUTH_ERROR_UNKNOWN,
    AUTH_ERROR_INVALID_REQUEST,
    AUTH_ERROR_INVALID_CLIENT,
    AUTH_ERROR_INVALID_GRANT,
    AUTH_ERROR_UNAUTHORIZED_CLIENT,
    AUTH_ERROR_INVALID_SCOPE,
    AUTH_ERROR_UNSUPPORTED_GRANT_TYPE;

    static StaticAnalysisError getEnum(AuthError error) {
        try {
            // The prefix is added before the lookup, so an AuthError named INVALID_GRANT becomes
            // AUTH_ERROR_INVALID_GRANT; a name with no matching constant falls back to
            // AUTH_ERROR_UNKNOWN.
            return valueOf("AUTH_ERROR_" + error.name());
        } catch (IllegalArgumentException e) {
            return AUTH_ERROR_UNKNOWN;
        }
    }

    static StaticAnalysisError getEnum(DiscoveryError error) {
        try {
            // Same-name lookup; any name without a counterpart here becomes INVALID_RESPONSE.
            return valueOf(error.name());
        } catch (IllegalArgumentException e) {
            return INVALID_RESPONSE;
        }
    }

    static StaticAnalysisError getEnum(AnalysisLogUploadError error) {
        try {
            // Unmatched upload errors fall back to INTERNAL_ERROR.
            return valueOf(error.name());
        } catch (IllegalArgumentException e) {
            return INTERNAL_ERROR;
        }
    }
}
