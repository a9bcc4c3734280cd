/*
 * Checked exception that carries a QuestionnaireError code with the usual message and cause, so
 * callers can branch on the error kind without parsing message text.
 */
package com.velralio.vc;

/**
 * Exception of QuestionnaireClient
 */
public class QuestionnaireClientException extends Exception {
    /**
     * Set by every constructor and read back through getError.
     */
    private QuestionnaireError error;

    public QuestionnaireClientException(final QuestionnaireError error, final String message) {
        super(message);
        this.error = error;
    }

    public QuestionnaireClientException(final QuestionnaireError error, final Throwable e) {
        super(e);
        this.error = error;
    }

    public QuestionnaireClientException(final QuestionnaireError error, final String message, final Throwable e) {
        super(message, e);
        this.error = error;
    }

    public QuestionnaireError getError() {
        return error;
    }
}
