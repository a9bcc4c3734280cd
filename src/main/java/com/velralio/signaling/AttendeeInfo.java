package com.velralio.signaling;

import com.velralio.util.Validator;

/**
 * This class is the data model of an attendee.
 * The data of this class will be the constants.
 */
public class AttendeeInfo {
    private final String cid;
    /**
     * May be null; equals and hashCode treat two null ids as equal.
     */
    private final String participantId;

    /**
     * Create a new instance from attendee's clientId.
     *
     * @param cid is clientId of attendee
     * @param participantId is participant Id of attendee
     */
    public AttendeeInfo(String cid, String participantId) {
        // Only cid is checked; participantId is stored as given, null included.
        Validator.validateEmptyArgument("cid", cid);

        this.cid = cid;
        this.participantId = participantId;
    }

    /**
     * Get clientId of this attendee
     *
     * @return clientId of this attendee
     */
    public String getCid() {
        return cid;
    }

    /**
     * Get participant Id of this attendee
     */
    public String getParticipantId() {
        return participantId;
    }

    @Override
    public String toString() {
        return String.format("cid = %s, participantId = %s;", cid, participantId);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        AttendeeInfo that = (AttendeeInfo) other;
        if (!cid.equals(that.cid)) {
            return false;
        }
        if (participantId != null) {
            if (!participantId.equals(that.participantId)) {
                return false;
            }
        } else {
            if (that.participantId != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null participantId adds 0, so cid "a" (hash 97) with no participant id gives 97 * 31 =
        // 3007.
        return cid.hashCode() * 31 + (participantId != null ? participantId.hashCode() : 0);
    }
}
