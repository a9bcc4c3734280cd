package com.velralio.vc;

/**
 * This exception is the class of all exceptions of {@link Session}.
 */
public class SessionException extends VCException {
    /**
     * Every constructor sets error, but detailError stays null unless a constructor that takes a
     * SessionDetailError is used.
     */
    private com.velralio.vc.SessionDetailError detailError;
    private com.velralio.vc.SessionError error;

    /**
     * Constructs a <code>SessionException</code> with error and message described.
     * @param error general error type than <code>detailError</code> below.
     * @param message the detail message regardless error type.
     */
    public SessionException(SessionError error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * Constructs a <code>SessionException</code> with error and a cause, which is another Throwable.
     * @param error general error type than <code>detailError</code> below.
     * @param cause a reference to another Throwable, which is the cause of this <code>SessionException</code>.
     */
    public SessionException(SessionError error, Throwable cause) {
        super(cause);
        this.error = error;
    }

    /**
     * Constructs a <code>SessionException</code> with error, a message and a cause , which is another Throwable.
     * @param error general error type than <code>detailError</code> below.
     * @param message the detail message regardless error type.
     * @param cause a reference to another Throwable, which is the cause of this <code>SessionException</code>.
     */
    public SessionException(SessionError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    /**
     * Constructs a <code>SessionException</code> with error, detail error and a message described.
     * @param error general error type than <code>detailError</code> below.
     * @param detailError detail error depend on <code>error</code> above.
     * @param message the detail message regardless error type.
     */
    public SessionException(SessionError error,
                            SessionDetailError detailError, String message) {
        // Chains to the two-argument constructor so the error and message are set first; the
        // detail error is then added on top.
        this(error, message);
        this.detailError = detailError;
    }

    /**
     * Constructs a <code>SessionException</code> with error, detail error and a cause,
     * which is another Throwable.
     * @param error general error type than <code>detailError</code> below.
     * @param detailError detail error depend on <code>error</code> above.
     * @param cause a reference to another Throwable, which is the cause of this <code>SessionException</code>.
     */
    public SessionException(SessionError error,
                            SessionDetailError detailError, Throwable cause) {
        this(error, cause);
        this.detailError = detailError;
    }

    /**
     * Constructs a <code>SessionException</code> with error, detail error and a cause,
     * which is another Throwable.
     * @param error general error type than <code>detailError</code> below.
     * @param detailError detail error depend on <code>error</code> above.
     * @param message the detail message regardless error type.
     * @param cause a reference to another Throwable, which is the cause of this <code>SessionException</code>.
     */
    public SessionException(SessionError error,
                            SessionDetailError detailError, String message, Throwable cause) {
        this(error, message, cause);
        this.detailError = detailError;
    }

    /**
     * Return general error
     * @return general error
     */
    public SessionError getError() {
        return error;
    }

    /**
     * Return detail error
     * @return detail error depend on {@link #getError()}
     */
    public SessionDetailError getDetailError() {
        return detailError;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints both error codes and the message, so exceptions with the same message but
        // different codes can be told apart in logs.
        return "SessionException{" +
                "error=" + error +
                ", detailError=" + detailError +
                ", message=" + getMessage() +
                '}';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SessionException e = (SessionException) o;
        // Enum constants are compared by identity, so != is enough here. Either code may be null,
        // and two nulls count as equal.
        if (error != e.error)
            return false;
        if (detailError != e.detailError)
            return false;
        // The cause is not compared, so exceptions with the same codes and message are equal even
        // when they wrap different causes.
        if (e.getMessage() == null ? this.getMessage() != null : !e.getMessage().equals(this.getMessage()))
            return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal exceptions get equal hashes.
        // With all three fields null the result is 0.
        int result = (error != null ? error.hashCode() : 0);
        result = 31 * result + (detailError != null ? detailError.hashCode() : 0);
        result = 31 * result + (getMessage() != null ? getMessage().hashCode() : 0);
        return result;
    }
}
