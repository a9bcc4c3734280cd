/*
 * Checked exception for failures of the auth endpoint, carrying an AuthError category so callers
 * such as AuthClient.refresh can branch on it, for example falling back to re-authentication on
 * INVALID_GRANT.
 */
package com.velralio.auth;

public class AuthClientException extends Exception {

    private AuthError error;

    public AuthClientException(AuthError error, String message) {
        super(message);
        this.error = error;
    }

    public AuthClientException(AuthError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public AuthClientException(AuthError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public AuthError getError() {
        return this.error;
    }
}
