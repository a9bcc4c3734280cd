/*
 * Checked exception carrying a ProfileError code alongside the usual message and cause.
 */
package com.velralio.vc;

class ProfileClientException extends Exception {
    private ProfileError error;

    public ProfileClientException(ProfileError error, String message) {
        super(message);
        this.error = error;
    }

    public ProfileClientException(ProfileError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public ProfileClientException(ProfileError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    /**
     * Callers branch on this code, as ProfileClient.get does for TOKEN_EXPIRED.
     */
    public ProfileError getError() {
        return error;
    }
}
