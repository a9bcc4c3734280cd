/*
 * Maps each roster error constant to a SessionDetailError and converts between constants and
 * lowercase dotted names. getName builds the dotted form from the constant name, and getEnum
 * reverses it. getEnum returns ROSTER_UNKNOWN_ERROR for any text that names no constant, so
 * unknown names never throw.
 */
package com.velralio.roster;

import com.velralio.vc.SessionDetailError;

import static com.velralio.vc.SessionDetailError.*;

public enum RosterWebError {
	ROSTER_UNKNOWN_ERROR(CONTACT_ERROR_UNKNOWN),
	ROSTER_INVALID_REQUEST(CONTACT_ERROR_INVALID_REQUEST),
	ROSTER_TIME_OUT(CONTACT_ERROR_TIME_OUT),
	ROSTER_PROXY_AUTHENTICATION_FAILED(CONTACT_ERROR_PROXY_AUTHENTICATION_FAILED),
    ROSTER_NETWORK_ERROR(CONTACT_ERROR_NETWORK_ERROR),
    ROSTER_ERROR_JSON(CONTACT_ERROR_JSON),
    ROSTER_ERROR_URL(CONTACT_ERROR_URL),
    ROSTER_ERROR_DB(CONTACT_ERROR_DB),
    ROSTER_ERROR_FATAL(CONTACT_ERROR_FATAL),
	/**
	 * Token expiry reports the same SessionDetailError as ROSTER_INVALID_REQUEST, so callers can
	 * tell the two apart only by this enum value.
	 */
	ROSTER_ERROR_TOKEN_EXPIRED(CONTACT_ERROR_INVALID_REQUEST),
    ROSTER_INVALID_NAME_CHARACTER(CONTACT_ERROR_INVALID_NAME_CHARACTER),
    ROSTER_INVALID_NAME_KANA_CHARACTER(CONTACT_ERROR_INVALID_NAME_KANA_CHARACTER),
    ROSTER_ERROR_UDCID_EMPTY(CONTACT_ERROR_UDC_ID_EMPTY),
    ROSTER_ERROR_UDCID_NOTEXIST(CONTACT_ERROR_UDC_ID_NOT_EXIST),
    ROSTER_ERROR_CONCURRENT(CONTACT_ERROR_CONCURRENT),
    ROSTER_ERROR_REGISTERED(CONTACT_ERROR_REGISTERED),
    ROSTER_ERROR_UNREGISTERED(CONTACT_ERROR_UNREGISTERED),
    ROSTER_ERROR_SIZE_SELF(CONTACT_ERROR_SIZE_SELF),
    ROSTER_ERROR_SIZE_ANOTHER(CONTACT_ERROR_SIZE_ANOTHER),
    ROSTER_ERROR_NAME(CONTACT_ERROR_NAME),
    ROSTER_ERROR_NAME_KANA(CONTACT_ERROR_NAME_KANA),
    ROSTER_ERROR_SENDER_NAME(CONTACT_ERROR_SENDER_NAME),
    ROSTER_ERROR_SENDER_NAME_KANA(CONTACT_ERROR_SENDER_NAME_KANA),
    ROSTER_ERROR_TYPE(CONTACT_ERROR_TYPE),
    ROSTER_ERROR_PROCESS(CONTACT_ERROR_PROCESS),
    ROSTER_ERROR_REMOTE_UPDATE(CONTACT_ERROR_REMOTE_UPDATE);

    private final SessionDetailError sessionDetailError;

    RosterWebError(SessionDetailError sessionDetailError){
        this.sessionDetailError = sessionDetailError;
    }

    public SessionDetailError getSessionDetailError() {
        return this.sessionDetailError;
    }

    public String getName(){

        // Underscores become dots, and then the kana and sender-name parts get their underscores
        // back; ROSTER_ERROR_SENDER_NAME_KANA goes to "roster.error.sender.name.kana", then
        // "roster.error.sender.name_kana", then "roster.error.sender_name_kana".
        String name = toString().replace("_", ".").toLowerCase().replace(".kana", "_kana").
                replace("sender.name","sender_name");
        System.out.println(name);
        return name;
    }

    public static RosterWebError getEnum(String text){
        try {
            // "roster.error.name_kana" becomes "ROSTER.ERROR.NAME_KANA" and then
            // "ROSTER_ERROR_NAME_KANA"; only IllegalArgumentException is caught, so null text
            // still fails with NullPointerException.
            return RosterWebError.valueOf(text.toUpperCase(java.util.Locale.ROOT).replace(".","_"));
        }catch (IllegalArgumentException e){
            return ROSTER_UNKNOWN_ERROR;
        }
    }
}
