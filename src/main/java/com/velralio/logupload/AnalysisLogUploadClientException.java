package com.velralio.logupload;

/**
 * Carries an AnalysisLogUploadError so callers can branch on the code. An INVALID_TOKEN code makes
 * the upload client refresh its token once and resend.
 */
public class AnalysisLogUploadClientException extends Exception {
    
    private AnalysisLogUploadError error;
   /**
 * Constructor
 * 
 * @param error an error code
 * @param message an error message
 */
public AnalysisLogUploadClientException(AnalysisLogUploadError error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * Constructor
     * 
     * @param error an error code
     * @param cause a cause
     */
    public AnalysisLogUploadClientException(AnalysisLogUploadError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    /**
     * Constructor
     * 
     * @param error an error code
     * @param message an error message
     * @param cause the cause
     */
    public AnalysisLogUploadClientException(AnalysisLogUploadError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }
    /**
     * Gets error code.
     * 
     * @return error code
     * @see com.velralio.logupload.AnalysisLogUploadError
     */
    public AnalysisLogUploadError getError() {
        return error;
    }
}
