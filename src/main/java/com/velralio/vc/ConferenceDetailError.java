package com.velralio.vc;

import com.velralio.signaling.ConferenceXmppError;

/**
 * Error of conference detail reason.
 */
public enum ConferenceDetailError {
    /** Other party did not respond in specified time. */
    TIME_OUT,
    /** Network is down or not be able to connect to other party's device. */
    NETWORK_ERROR,
    /** Error occurred in MibevoClient. */
    V_CLIENT_ERROR,
    /** Cannot get license from the license server. */
    V_LICENSE_ACTIVATION_FAILED,
    /** The license has been expired. */
    V_LICENSE_ACTIVATION_EXPIRED,
    /** state error, null participant data */
    STATE_ERROR_NULL_PARTICIPANT_ID,
    /** state error, not exist cid */
    STATE_ERROR_NOT_EXIST_CID,
    /** Unknown conference error. */
    CONFERENCE_ERROR_UNKNOWN,
    /** Unacceptable request. i.e. suspected jamming, invalid conference id, etc. */
    CONFERENCE_ERROR_REQUEST,
    /** The format of the request is incorrect. */
    CONFERENCE_ERROR_JSON,
    /** The conference or the conference room was not found in the server. */
    CONFERENCE_ERROR_DATANOTFOUND,
    /** A conflict occurred. the multiple conferences have the same cid. */
    CONFERENCE_ERROR_CONCURRENT,
    /** The request was timeout in the server. */
    CONFERENCE_ERROR_TIMEOUT,
    /** DB error in the server. */
    CONFERENCE_ERROR_DB,
    /** An unexpected exception occurred in the server. */
    CONFERENCE_ERROR_FATAL,
    /** State mismatch self error. i.e. not exist conference data, not outgoing others invite, etc. */
    CONFERENCE_ERROR_STATE_SELF,
    /** State mismatch another error. i.e. not an incoming or not calling, etc. */
    CONFERENCE_ERROR_STATE_ANOTHER,
    /** Forwarding. */
    CONFERENCE_ERROR_FORWARDING,
    /** The connect limited over. */
    CONFERENCE_ERROR_CONNECTION_LIMIT,
    /** The account limited over. */
    CONFERENCE_ERROR_V_ACCOUNT_LIMIT,
    /** Account full error. */
    CONFERENCE_ERROR_V_ACCOUNT_FULL,
    /** Conference full error. */
    CONFERENCE_ERROR_V_CONF_STATE_FULL,
    /**
     * Fatal self error.
     * This means Failed to create conference room on MibevoServer.
     * Also Failed to make a direct call to someone.
     */
    CONFERENCE_ERROR_V_SERVER_FATAL_SELF,
    /**
     * Fatal another error.
     * This means Another Conference room is exists on MibevoServer
     * Another user is in direct call
     * Another user is in conference.
     */
    CONFERENCE_ERROR_V_SERVER_FATAL_ANOTHER,
    /**
     * Contact info mismatch.
     * CID or account id error. i.e. social id exists but auth id is null, user is not found item.
     */
    CONFERENCE_ERROR_V_SERVER_MISMATCH,
    /** The roster(contact list) data is not registered. */
    CONFERENCE_ERROR_ROSTER_UNREGISTERED,
    /**
     * Mibevo user not found.
     */
    CONFERENCE_ERROR_USERNOTFOUND,
    /** Mibevo login error. */
    CONFERENCE_ERROR_MIBEVO_LOGIN,
    /** Mibevo search error. */
    CONFERENCE_ERROR_MIBEVO_SEARCH,
    /** Mibevo conference id error. */
    CONFERENCE_ERROR_V_CONF_ID,
    /** Mibevo UpdateMember error. */
    CONFERENCE_ERROR_MIBEVO_UPDATEMEMBER,
    /** Mibevo Conference state Private. A conference room has already created with a private code. */
    CONFERENCE_ERROR_V_CONF_STATE_PRIVATE,
    /**
     * Mibevo Conference state PrivateCodeNotFound.
     * Description: The conference room is Private. But there is no private code to enter the room.
     */
    CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_NOTFOUND,
    /**
     * Mibevo Conference state PrivateCodeMismatch.
     * Description: The private codes do not match.
     */
    CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH,
    /**
     * Mibevo status error.
     */
    CONFERENCE_ERROR_V_STATUS,
    /**
     * Mibevo MyEndpointStatus error.
     */
    CONFERENCE_ERROR_MIBEVO_MYENDPOINTSTATUS,
    /**
     * Mibevo join error.
     */
    CONFERENCE_ERROR_MIBEVO_JOIN,
    /** Mibevo direct call error. */
    CONFERENCE_ERROR_MIBEVO_DIRECTCALL,
    /** Mibevo logout error. */
    CONFERENCE_ERROR_MIBEVO_LOGOUT,
    /** Mibevo registerLicense error. */
    CONFERENCE_ERROR_MIBEVO_REGISTERLICENSE,
    /** Mibevo linkEndPoint error. */
    CONFERENCE_ERROR_MIBEVO_LINKENDPOINT;


    /**
     * Gets Enum Conference Detail Error convert from Xmpp Error.
     * @param e XMPP error to convert.
     * @return the detail error of the same name, or CONFERENCE_ERROR_UNKNOWN if there is none.
     */
    public static ConferenceDetailError getEnum(ConferenceXmppError e) {
        // Conversion goes by constant name. A ConferenceXmppError value maps only if a constant
        // here has exactly the same name. Renaming a constant on either side turns that value into
        // CONFERENCE_ERROR_UNKNOWN with no compile error. A null argument throws
        // NullPointerException from name(), which is not caught here.
        try {
            return ConferenceDetailError.valueOf(e.name());
        } catch (IllegalArgumentException ex) {
            // valueOf throws IllegalArgumentException when no constant has that name. The catch
            // turns this into the generic unknown error instead of letting it escape.
            return CONFERENCE_ERROR_UNKNOWN;
        }
    }
}
