/*
 * Maps OAuth-style error codes found in the auth endpoint's JSON error body to constants. Each
 * constant keeps its wire code, and a static map built once from all constants resolves a code
 * back to its constant.
 */
package com.velralio.auth;

import java.util.HashMap;
import java.util.Map;

public enum AuthError {
    INVALID_REQUEST("invalid_request"),
    INVALID_RESPONSE("invalid_response"),
    INVALID_CLIENT("invalid_client"),
    INVALID_GRANT("invalid_grant"),
    UNAUTHORIZED_CLIENT("unauthorized_client"),
    INVALID_SCOPE("invalid_scope"),
    UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),

    @Deprecated UNKNOWN_ERROR("unknown_error"),
    @Deprecated TIME_OUT("time_out"),
    @Deprecated NETWORK_ERROR("network_error"),
    @Deprecated PROXY_AUTHENTICATION_FAILED("proxy_authentication_failed");

    private static final Map<String, AuthError> stringToEnum = new HashMap<>();
    static {
        for (AuthError e : values()) {
            stringToEnum.put(e.name, e);
        }
    }

    private final String name;

    private AuthError(String name) {
        this.name = name;
    }

    /**
     * codeに対応するenumを返します。
     *
     * @param name 文字列のコード
     * @return 対応するenum、対応するものが存在しない場合にはUNKNOWN_ERRORを返す。
     */
    public static AuthError getEnum(String name) {
        // Codes not in the map, including null, resolve to UNKNOWN_ERROR: "invalid_grant" gives
        // INVALID_GRANT, while "server_error" gives UNKNOWN_ERROR.
        if (!AuthError.stringToEnum.containsKey(name)) {
            return UNKNOWN_ERROR;
        }
        return AuthError.stringToEnum.get(name);
    }
}
