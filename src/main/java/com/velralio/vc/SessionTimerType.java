/*
 * Per-step timeout lengths for the session states, each written as a count times 1000.
 */
package com.velralio.vc;

import com.velralio.util.TimerType;

/**
 * Enum to manage each session timeout.
 */
public enum SessionTimerType implements TimerType{
    INITIALIZING_XMPP(16 * 1000L),
    AUTHENTICATING(16 * 1000L),
    DISCOVERING(16 * 1000L),
    LOGGING_IN_TO_UDC(36 * 1000L),
    LOGGING_OUT_FROM_UDC(8 * 1000L),
    ACCEPT_CONTACT_REQUEST(24 * 1000L),
    REJECT_CONTACT_REQUEST(24 * 1000L),
    ADDING_CONTACT(16 * 1000L),
    EDITING_CONTACT(16 * 1000L),
    DELETING_CONTACT(16 * 1000L),
    /**
     * Passed, cast to int, as the roster request timeout in SessionRequestingRoster.
     */
    GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT(16 * 1000L),
    GETTING_CONTACT_WITH_ROSTER_WEB_CLIENT_ON_ROSTER(5 * 1000L),
    CANCELLING_UPLOAD_LOG_FILE(10 * 1000L),
    GETTING_PROFILE(5 * 1000L);

    private final long defaultTimeout;
    /**
     * Value returned by getTimeout; it starts equal to defaultTimeout, is not final, and is shared
     * by every session because each enum constant exists once.
     */
    private long timeout;

    SessionTimerType(long timeout) {
        this.defaultTimeout = timeout;
        this.timeout = timeout;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    /**
     * Restores each type's timeout to the value it was declared with, undoing any change made to
     * timeout.
     */
    protected static void reset() {
        for (SessionTimerType sessionTimerType : SessionTimerType.values()) {
            sessionTimerType.timeout = sessionTimerType.defaultTimeout;
        }
    }
}
