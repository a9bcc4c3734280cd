/*
 * A checked exception that carries a RosterWebError along with its message and cause, so handlers
 * can branch on getError() instead of parsing the text.
 */
package com.velralio.roster;

public class RosterWebException extends Exception {
    /**
     * Set only by the constructors; it may be null if a caller passes null.
     */
    private RosterWebError error;

    public RosterWebException(RosterWebError error, String message) {
        super(message);
        this.error = error;
    }

    public RosterWebException(RosterWebError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    public RosterWebException(RosterWebError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public RosterWebError getError() {
        return this.error;
    }
}
