/*
 * Checked exception delivered to Callback.onError that pairs a LogUploadError code with the usual
 * message and cause; the three constructors differ only in which of those they take.
 */
package com.velralio.logupload;

public class LogUploadClientException extends Exception {
    private LogUploadError error;

    public LogUploadClientException(LogUploadError error, String reason) {
        super(reason);
        this.error = error;
    }

    public LogUploadClientException(LogUploadError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public LogUploadClientException(LogUploadError error, String reason, Throwable cause) {
        super(reason, cause);
        this.error = error;
    }

    public LogUploadError getError() {
        return error;
    }
}
