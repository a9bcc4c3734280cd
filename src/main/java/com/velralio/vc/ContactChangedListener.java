package com.velralio.vc;

/**
 * Callbacks for a contact's presence change and for list changes tagged with a Reason.
 */
public interface ContactChangedListener {
    public enum Reason {
        RECEIVED_REQUEST,
        SENT_REQUEST,
        REMOVED,
        ADDED,
        FROM,
        TO
    }

    public void onContactPresenceChange(Contact contact);

    public void onContactListChange(Contact contact, Reason reason);
}
