/*
 * Timeout lengths for each conference phase, exposed through TimerType.getTimeout. Each constant
 * keeps a fixed default and a current value that starts equal to it, and reset copies every
 * default back. Enum constants exist once per class loader, so a current value is shared by every
 * conference that reads it.
 */
package com.velralio.vc;

import com.velralio.util.TimerType;

/**
 * Timeouts are written as seconds times 1000, i.e. milliseconds; for example INVITING is 60 * 1000
 * = 60 s and WAITING_STOP_MIBEVO is 500 ms.
 */
public enum ConferenceTimerType implements TimerType {
    INVITING(60 * 1000),
    JOINING(16 * 1000),
    CREATING_ROOM(16 * 1000),
    CANCELLING(4 * 1000),
    RINGING(60 * 1000),    // same as inviting
    REGISTERING_LICENSE(12 * 1000),
    REGISTER_LICENSE_SIGN_OFF(4 * 1000),
    INITIALIZING_MIBEVO(30 * 1000),
    LOGGING_IN_MIBEVO(48 * 1000),
    LINKING_ENDPOINT(40 * 1000),
    JOINING_CONFERENCE(32 * 1000),
    LEAVING_CONFERENCE(4 * 1000),
    DETECT_ALONE_CONFERENCE(120 * 1000),
    DETECT_ALONE_CONFERENCE_2(30 * 1000),
    DETECT_ALONE_CONFERENCE_3(30 * 1000),
    GETTING_ATTENDEE_LIST(10 * 1000),
    WAITING_STOP_MIBEVO(500),
    GET_BANDWIDTH(60 * 1000),
    OUTPUT_START_CONFERENCE_INFO(3 * 1000),
    OUTPUT_VIDEO_STATS(3 * 1000),
    OUTPUT_VIDEO_FRAME_RATES(10 * 1000);
    private final long defaultTimeout;
    /**
     * Non-final so it can differ from the default until reset runs; getTimeout returns whatever
     * was last stored here.
     */
    private long timeout;

    private ConferenceTimerType(final long timeout) {
        this.defaultTimeout = timeout;
        this.timeout = defaultTimeout;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    /**
     * Package-visible for the com.velralio.vc classes; after it runs, JOINING_CONFERENCE for
     * example reports 16000 ms again.
     */
    protected static void reset() {
        for (ConferenceTimerType timer : values()) {
            timer.timeout = timer.defaultTimeout;
        }
    }
}
