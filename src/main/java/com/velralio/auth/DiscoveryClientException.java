/*
 * Checked exception for discovery endpoint failures, carrying a DiscoveryError category, such as
 * TOKEN_EXPIRED for a 401 or INVALID_RESPONSE for an unparseable body, which callers read through
 * getError.
 */
package com.velralio.auth;

public class DiscoveryClientException extends Exception {

    private DiscoveryError error;

    public DiscoveryClientException(DiscoveryError error, String message) {
        super(message);
        this.error = error;
    }

    public DiscoveryClientException(DiscoveryError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public DiscoveryClientException(DiscoveryError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public DiscoveryError getError() {
        return this.error;
    }
}
