package com.velralio.auth;

public enum DiscoveryError {
    /**
     * Invalid request.
     */
    INVALID_REQUEST,
    /**
     * Invalid response.
     */
    INVALID_RESPONSE,
    /**
     * Invalid token.
     */
    INVALID_TOKEN,
    /**
     * Scope error.
     */
    INSUFFICIENT_SCOPE,
    /**
     * Token expired.
     */
    TOKEN_EXPIRED,

    @Deprecated TIME_OUT,
    @Deprecated NETWORK_ERROR,
    @Deprecated PROXY_AUTHENTICATION_FAILED,
    @Deprecated UNKNOWN_ERROR;

    /**
     * 文字列に対応するenumを取得します。対応するものが存在しない場合には{@link DiscoveryError#UNKNOWN_ERROR}を返す。
     *
     * @param s
     * @return 対応するenum
     */
    public static DiscoveryError getEnum(String s) {
        // Matches by upper-casing the code, so "invalid_token" gives INVALID_TOKEN, while "" or
        // any unknown code gives UNKNOWN_ERROR.
        try {
            return DiscoveryError.valueOf(s.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // unexpected error
            return DiscoveryError.UNKNOWN_ERROR;
        }
    }
}
