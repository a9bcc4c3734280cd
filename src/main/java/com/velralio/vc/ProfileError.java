package com.velralio.vc;

/**
 * Error of ProfileClient
 * 
 */
enum ProfileError {
    /* =========================================================
     *  Common
     * ========================================================= */
    /** Error in connecting to server */
    TIME_OUT(SessionDetailError.TIME_OUT),
    /** Error due to proxy setting */
    PROXY_AUTHENTICATION_FAILED(SessionDetailError.PROXY_AUTHENTICATION_FAILED),

    /* =========================================================
     *  Analysis Log
     * ========================================================= */
    /** Network error, such as unsupported HTTPS */
    NETWORK_ERROR(SessionDetailError.NETWORK_ERROR),
    /** Token expired. */
    TOKEN_EXPIRED(SessionDetailError.PROFILE_ERROR_FATAL),

    /**
     * User not found
     */
    PROFILE_ERROR_USER_NOT_FOUND(SessionDetailError.PROFILE_ERROR_USER_NOT_FOUND),
    /**
     * Other error
     */
    PROFILE_ERROR_FATAL(SessionDetailError.PROFILE_ERROR_FATAL),
    /**
     * Pseudonymous ID cannot be got. Please retry
     */
    PROFILE_ERROR_UNAVAILABLE(SessionDetailError.PROFILE_ERROR_UNAVAILABLE);

    private final SessionDetailError sessionDetailError;

    private ProfileError(SessionDetailError sessionDetailError) {
        this.sessionDetailError = sessionDetailError;
    }

    /**
     * Constants can share a detail error: TOKEN_EXPIRED reports PROFILE_ERROR_FATAL.
     */
    public SessionDetailError getSessionDetailError() {
        return this.sessionDetailError;
    }

    /**
     * Normalises a server error string before lookup: upper-cased with dots turned to underscores,
     * so "profile.error.user.not.found" becomes PROFILE_ERROR_USER_NOT_FOUND. Unknown names fall
     * back to PROFILE_ERROR_FATAL. A null value throws NullPointerException, which is not caught.
     */
    public static ProfileError getEnum(String value) {
        try {
            return ProfileError.valueOf(value.toUpperCase(java.util.Locale.ROOT).replace(".", "_"));
        } catch (IllegalArgumentException e) {
            return PROFILE_ERROR_FATAL;
        }
    }
}
