package com.velralio.vc;

import java.io.IOException;

/**
 * Manage status for the application interface and the participant interface.
 */
public final class ConferenceDock {

    /** Conference context */
    private final ConferenceContext context;

    /**
     * Creates ConferenceDock
     * @param context Conference context.
     */
    ConferenceDock(ConferenceContext context) {
        // Package-private, so docks are only created inside com.velralio.vc. All calls delegate to
        // the shared context.
        this.context = context;
    }
    /**
     * Set is Visible Participants Dock.
     * @param isVisible selected Dock Participants view
     * @throws IOException
     */
    public void setParticipantsDockVisible(boolean isVisible) throws IOException {
        // Any IOException from the context reaches the caller unchanged.
        context.setParticipantsDockVisible(isVisible);
    }

    /**
     * Set is Visible Applications Dock.
     * @param isVisible selected Dock Applications view
     * @throws IOException
     */
    public void setApplicationsDockVisible(boolean isVisible) throws IOException {
        context.setApplicationsDockVisible(isVisible);
    }

    /**
     * Get Conference Dock info.
     * ・Number of Applications and Participants.<br/>
     * ・Whether the Participants Dock and the Applications Dock are visible<br/>
     *
     * @return Current dock information.
     * @throws IOException
     */
    public ConferenceDockInfo getCurrentConferenceDockInfo() throws IOException {
        // The returned object has only final primitive fields. It is a snapshot and does not
        // follow later dock changes.
        return this.context.getConferenceDockInfo();
    }
}
