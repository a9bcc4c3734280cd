/*
 * A checked exception that carries a ConferenceStateWebError, so callers can branch on the kind of
 * failure, as getAttendeeList does for TOKEN_EXPIRED. Each constructor takes the error together
 * with a message, a cause or both.
 */
package com.velralio.signaling;

/**
 * the exception of "Conference State" web service.
 */
public class ConferenceStateWebClientException extends Exception {

    private ConferenceStateWebError error;

    public ConferenceStateWebClientException(ConferenceStateWebError error, String message) {
        super(message);
        this.error = error;
    }

    public ConferenceStateWebClientException(ConferenceStateWebError error, String message, Throwable t) {
        super(message,t);
        this.error = error;
    }

    public ConferenceStateWebClientException(ConferenceStateWebError error, Throwable t) {
        super(t);
        this.error = error;
    }

    public ConferenceStateWebError getError(){
        return error;
    }
}
