/*
 * Carries a conference failure as two enum codes, a top-level ConferenceError and a finer
 * ConferenceDetailError, on top of VCException's message and cause. One constructor also records a
 * contact's cid and name. Equality and hashing look only at error, detailError, cid and name. Two
 * exceptions with different messages or causes but the same codes and contact therefore compare
 * equal.
 */
package com.velralio.vc;

public class ConferenceException extends VCException {
    /**
     * Any of these four fields can be null. The first three constructors never set cid or name,
     * and callers pass a null detailError for INTERNAL_ERROR and SESSION_DISCONNECTED.
     */
    private ConferenceError error;
    private ConferenceDetailError detailError;
    private String cid;
    private String name;

    public ConferenceException(ConferenceError error, ConferenceDetailError detailError, String message) {
        super(message);
        this.error = error;
        this.detailError = detailError;
    }

    public ConferenceException(ConferenceError error, ConferenceDetailError detailError, Throwable e) {
        super(e);
        this.error = error;
        this.detailError = detailError;
    }

    public ConferenceException(ConferenceError error, ConferenceDetailError detailError, String message, Throwable e) {
        super(message, e);
        this.error = error;
        this.detailError = detailError;
    }

    /**
     * Delegates to the message-only constructor, so this form never has a cause. The state classes
     * use it for INVITE_FAILED, where cid and name identify the invited contact.
     */
    public ConferenceException(ConferenceError error, ConferenceDetailError detailError, String message, String cid, String name) {
        this(error, detailError, message);
        this.cid = cid;
        this.name = name;
    }

    public ConferenceError getError() {
        return error;
    }

    public ConferenceDetailError getDetailError() {
        return detailError;
    }

    public String getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConferenceException)) return false;

        final ConferenceException that = (ConferenceException) o;

        // Null-safe comparison: two null cids match, but a null and a non-null do not. The enum
        // fields are compared by identity.
        if (cid != null ? !cid.equals(that.cid) : that.cid != null) return false;
        if (detailError != that.detailError) return false;
        if (error != that.error) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals() checks with the usual 31 multiplier, using 0
        // for nulls, so hashCode stays consistent with equals.
        int result = error != null ? error.hashCode() : 0;
        result = 31 * result + (detailError != null ? detailError.hashCode() : 0);
        result = 31 * result + (cid != null ? cid.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConferenceException{" +
                "error=" + error +
                ", detailError=" + detailError +
                ", cid='" + cid + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
