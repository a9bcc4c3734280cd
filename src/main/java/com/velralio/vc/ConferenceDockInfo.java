package com.velralio.vc;

/**
 * Status of the applications dock and the participants dock.
 */
public final class ConferenceDockInfo {
    /** Number of views of Applications dock */
    private final int numOfApplicationsDock;
    /** Applications view */
    private final boolean isApplicationDockVisible;
    /** Number of views for the Participant Dock */
    private final int numOfParticipantsDock;
    /** Participant Dock view */
    private final boolean isParticipantsDockVisible;

    /**
     * Creates information to show in the dock.
     *
     * @param numOfApplicationsDock Number of views of Applications dock
     * @param isApplicationDockVisible Applications view
     * @param numOfParticipantsDock Number of views for the Participant Dock
     * @param isParticipantsDockVisible Participant Dock view
     */
    public ConferenceDockInfo(int numOfApplicationsDock, boolean isApplicationDockVisible,
                              int numOfParticipantsDock, boolean isParticipantsDockVisible){
        // All fields are final primitives, so an instance cannot change after construction. Counts
        // are stored unchecked; any int, including zero or negative, is accepted.
        this.numOfApplicationsDock = numOfApplicationsDock;
        this.isApplicationDockVisible = isApplicationDockVisible;
        this.numOfParticipantsDock = numOfParticipantsDock;
        this.isParticipantsDockVisible = isParticipantsDockVisible;
    }

    /**
     * Gets number of views of Applications dock.
     * @return Number of views of Applications dock
     */
    public int getNumOfApplicationsDock() {
        // Returns the count exactly as passed to the constructor.
        return numOfApplicationsDock;
    }

    /**
     * Gets a flag to view Applications.
     * @return Applications view
     */
    public boolean isApplicationsDockVisible() {
        // Returns the applications flag passed to the constructor.
        return isApplicationDockVisible;
    }

    /**
     * Gets number of views for the Participant Dock
     * @return Number of views for the Participant Dock
     */
    public int getNumOfParticipantsDock() {
        return numOfParticipantsDock;
    }

    /**
     * Gets a flag of Participant Dock view
     * @return Participant Dock view
     */
    public boolean isParticipantsDockVisible() {
        return isParticipantsDockVisible;
    }
}
