package com.velralio.vc;

/**
 * Top-level failure kind; some values note the parameters their exceptions carry.
 */
public enum ConferenceError {
    INTERNAL_ERROR,
    SESSION_DISCONNECTED, // Parameters : message
    COMMON_ERROR,
    INVITE_FAILED, // Parameters : cid, name, message
    CANCEL_INVITE_FAILED,
    RINGING_FAILED,
    JOIN_FAILED,
    CREATE_ROOM_FAILED,
    START_CONFERENCE_FAILED, // Parameters : message
    GET_ATTENDEE_LIST_FAILED,
    SET_DISPLAY_NAME_FAILED,
}
