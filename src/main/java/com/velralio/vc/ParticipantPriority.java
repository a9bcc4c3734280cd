package com.velralio.vc;

import com.velralio.util.Validator;

/**
 * A class that represents the points of the other participant.<br>
 */
public class ParticipantPriority {
    /**
     * Immutable pair. The constructor validates cid against null.
     */
    private final String cid;
    private final int priority;

    /**
     * Creates a new-instance object about the scores of the participant.<br>
     *
     * @param cid The partner's cid.
     * @param priority partner's score.
     */
    public ParticipantPriority(String cid, int priority) {
        Validator.validateNullArgument("cid", cid);

        this.cid = cid;
        this.priority = priority;
    }

    /**
     * Returns a CID.<br>
     *
     * @return CID of the other participant.
     */
    public String getCid() {
        return this.cid;
    }

    /**
     * Returns the score of the other participant.<br>
     *
     * @return score of the other participant.
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * Both cid and priority take part, so entries for the same cid with different priorities are
     * not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParticipantPriority that = (ParticipantPriority) o;

        if (priority != that.priority) return false;
        if (cid != null ? !cid.equals(that.cid) : that.cid != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals; keep the two in step.
     */
    @Override
    public int hashCode() {
        int result = cid != null ? cid.hashCode() : 0;
        result = 31 * result + priority;
        return result;
    }

    @Override
    public String toString() {
        return "ParticipantPriority{" +
                "cid='" + cid + '\'' +
                ", priority=" + priority +
                '}';
    }
}
