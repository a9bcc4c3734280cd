/*
 * Classifies conference failures reported by the com.velralio.vc library and turns them into
 * user-facing message text. Every lookup builds a string key from the ConferenceError's toString,
 * followed directly by the ConferenceDetailError's toString when a detail is given. That key is
 * tested against fixed lists, or against a map from keys to string resources; the lists and the
 * map are all built once when the class loads. The boolean checks test only the exact key they
 * build and never fall back to the plain error code, while getMessage tries the combined key first
 * and then the plain code. No state changes after class initialisation, so the methods can be
 * called in any order.
 */
package jp.co.velralio.ucs.UcsClient.error;

import android.content.Context;

import com.velralio.vc.ConferenceDetailError;
import com.velralio.vc.ConferenceError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ucs.UcsClient.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conference error (Utility)
 *
 */
public class ConferenceErrorUtil {

    /**
     * Written to only when getMessage finds no resource for an error.
     */
    private final static Logger LOGGER = LoggerFactory
            .getLogger(ConferenceErrorUtil.class);

    /**
     * Named null sentinel that every method compares the detail argument against by reference: a
     * null detail selects the plain-code key, and the one-argument getMessage passes this value to
     * mean no detail.
     */
    private static final ConferenceDetailError NO_DETAIL_ERROR = null;

    /**
     * Conference Error which need to check service connection
     */
    private static final List<String> CONFERENCE_ERRORS_CHECK_SERVICE_CONNECT = Arrays
            .asList(ConferenceError.COMMON_ERROR.toString(),
                    ConferenceError.INVITE_FAILED.toString(),
                    ConferenceError.START_CONFERENCE_FAILED.toString(),
                    ConferenceError.START_CONFERENCE_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString());

    /**
     * Conference Error which need to disable auto send report
     */
    private static final List<String> CONFERENCE_ERRORS_DISABLE_AUTO_SEND_REPORT = Arrays
            .asList(ConferenceError.INVITE_FAILED.toString()
                    + ConferenceDetailError.TIME_OUT.toString(),
                    ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH
                                    .toString(),
                    ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_NOTFOUND
                                    .toString(),
                    ConferenceError.RINGING_FAILED.toString(),
                    ConferenceError.CANCEL_INVITE_FAILED.toString());

    /**
     * Conference Error which need to display error report dialog
     */
    private static final List<String> CONFERENCE_ERRORS_WITH_ERROR_REPORT_DIALOG = Arrays
            .asList(ConferenceError.INTERNAL_ERROR.toString(),
                    ConferenceError.COMMON_ERROR.toString(),
                    ConferenceError.START_CONFERENCE_FAILED.toString());

    /**
     * Plain codes map to fallback text, and code-plus-detail keys map to more specific text. The
     * map is an anonymous HashMap subclass whose initializer runs the puts once at class load.
     * Example: START_CONFERENCE_FAILED with TIME_OUT resolves to error_conference_timeout. With
     * NETWORK_ERROR there is no combined entry, so getMessage falls back to
     * error_conference_could_not_start.
     */
    private static final Map<String, Integer> CONFERENCE_ERROR_MESSAGES = new HashMap<String, Integer>() {
        {
            // INTERNAL_ERROR has only a plain entry, so any detail passed with it falls back to
            // this fatal message.
            put(ConferenceError.INTERNAL_ERROR.toString(),
                    R.string.commons_error_fatal);
            put(ConferenceError.SESSION_DISCONNECTED.toString(),
                    R.string.error_commons_network);
            put(ConferenceError.COMMON_ERROR.toString(),
                    R.string.error_commons_connect);
            // The data-not-found and another-state details give the same could-not-start text as
            // START_CONFERENCE_FAILED, not the generic connect message of plain COMMON_ERROR.
            put(ConferenceError.COMMON_ERROR.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_DATANOTFOUND
                                    .toString(),
                    R.string.error_conference_could_not_start);
            put(ConferenceError.COMMON_ERROR.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_STATE_ANOTHER
                                    .toString(),
                    R.string.error_conference_could_not_start);
            // The two private-code details get different texts, wrong code versus restricted
            // conference. The same two keys also appear in PRIVATE_CONFERENCE_ERROR and in the
            // no-auto-report list.
            put(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH
                                    .toString(),
                    R.string.error_contact_wrong_code);
            put(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_NOTFOUND
                                    .toString(),
                    R.string.error_contact_restricted_conference);
            put(ConferenceError.CANCEL_INVITE_FAILED.toString(),
                    R.string.error_contact_invite_failed);
            // Same text as plain CANCEL_INVITE_FAILED, so a cancel shows the same message with or
            // without the TIME_OUT detail.
            put(ConferenceError.CANCEL_INVITE_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString(),
                    R.string.error_contact_invite_failed);
            put(ConferenceError.INVITE_FAILED.toString(),
                    R.string.error_contact_invite_failed);
            // Unlike cancel, an invite timeout gets its own timeout text instead of the generic
            // invite-failed one.
            put(ConferenceError.INVITE_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString(),
                    R.string.error_contact_invite_timeout);
            put(ConferenceError.RINGING_FAILED.toString(),
                    R.string.error_contact_connection_timeout);
            put(ConferenceError.RINGING_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString(),
                    R.string.error_contact_connection_timeout);
            // Plain JOIN_FAILED is the fallback for any join detail not listed here; for example,
            // JOIN_FAILED with NETWORK_ERROR shows error_contact_join_failed.
            put(ConferenceError.JOIN_FAILED.toString(),
                    R.string.error_contact_join_failed);
            put(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_SERVER_MISMATCH
                                    .toString(),
                    R.string.error_contact_server_mismatch);
            put(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString(),
                    R.string.error_contact_connection_timeout);
            put(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_CONNECTION_LIMIT
                                    .toString(),
                    R.string.error_contact_max_participants);
            put(ConferenceError.START_CONFERENCE_FAILED.toString(),
                    R.string.error_conference_could_not_start);
            put(ConferenceError.START_CONFERENCE_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString(),
                    R.string.error_conference_timeout);
            put(ConferenceError.START_CONFERENCE_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_DATANOTFOUND
                                    .toString(),
                    R.string.error_conference_could_not_start);
            put(ConferenceError.START_CONFERENCE_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_STATE_ANOTHER
                                    .toString(),
                    R.string.error_conference_could_not_start);
            // For no network or network error
            put(ConferenceError.GET_ATTENDEE_LIST_FAILED.toString()
                            + ConferenceDetailError.NETWORK_ERROR.toString(),
                    R.string.error_commons_network);
            // A plain attendee-list failure maps to the connect message, while the network and
            // timeout details each get their own text.
            put(ConferenceError.GET_ATTENDEE_LIST_FAILED.toString(),
                    R.string.error_commons_connect);
            put(ConferenceError.GET_ATTENDEE_LIST_FAILED.toString()
                            + ConferenceDetailError.TIME_OUT.toString(),
                    R.string.error_commons_timeout);
        }
    };

    /**
     * Conference Error which need to display private conference error
     */
    private static final List<String> PRIVATE_CONFERENCE_ERROR = Arrays
            .asList(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH
                                    .toString(),
                    ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_NOTFOUND
                                    .toString());

    /**
     * Conference Error which is handled without name and cid
     */
    private static final List<String> CONFERENCE_ERROR_WITHOUT_NAME_AND_CID = Arrays
            .asList(ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_V_SERVER_MISMATCH
                                    .toString(),
                    ConferenceError.JOIN_FAILED.toString()
                            + ConferenceDetailError.CONFERENCE_ERROR_CONNECTION_LIMIT
                                    .toString(),
                    ConferenceError.START_CONFERENCE_FAILED.toString());

    /**
     * Conference errors which are ignored
     */
    private static final List<String> IGNORE_CONFERENCE_ERROR = Arrays
            .asList(ConferenceError.RINGING_FAILED.toString(),
                    ConferenceError.CANCEL_INVITE_FAILED.toString(),
                    ConferenceError.CREATE_ROOM_FAILED.toString(),
                    ConferenceError.GET_ATTENDEE_LIST_FAILED.toString(),
                    ConferenceError.SET_DISPLAY_NAME_FAILED.toString());

    /**
     * Check ConferenceError needs service connect check.
     *
     * @param conferenceError
     *            conference error
     * @param detailError
     *            detail error
     * @return service connect check
     */
    public static boolean isErrorCheckServiceConnectError(
            ConferenceError conferenceError,
            ConferenceDetailError detailError) {
        // With a null detail only the bare code is tested; for example, START_CONFERENCE_FAILED
        // with no detail matches.
        if (detailError == NO_DETAIL_ERROR) {
            return CONFERENCE_ERRORS_CHECK_SERVICE_CONNECT.contains(conferenceError
                    .toString());
        } else {
            // With a detail only the joined key is tested. So START_CONFERENCE_FAILED plus
            // TIME_OUT matches, but COMMON_ERROR plus TIME_OUT does not, even though plain
            // COMMON_ERROR is listed.
            return CONFERENCE_ERRORS_CHECK_SERVICE_CONNECT
                    .contains(conferenceError.toString() + detailError.toString());
        }
    }

    /**
     * Check ConferenceError needs disable send report
     *
     * @param conferenceError
     *            conference error
     * @param detailError
     *            detail error
     * @return need disable send report
     */
    public static boolean isSendReportDisable(
            ConferenceError conferenceError,
            ConferenceDetailError detailError) {
        // RINGING_FAILED and CANCEL_INVITE_FAILED are listed bare, so they disable the auto report
        // only when called with no detail.
        if (detailError == NO_DETAIL_ERROR) {
            return CONFERENCE_ERRORS_DISABLE_AUTO_SEND_REPORT
                    .contains(conferenceError.toString());
        } else {
            // INVITE_FAILED matches here only with the TIME_OUT detail, and JOIN_FAILED only with
            // one of the two private-code details.
            return CONFERENCE_ERRORS_DISABLE_AUTO_SEND_REPORT
                    .contains(conferenceError.toString()
                            + detailError.toString());
        }
    }

    /**
     * Check ConferenceError needs to display error report dialog
     *
     * @param conferenceError
     *            conference error
     * @return display error report
     */
    public static boolean isErrorReportDisplayError(
            ConferenceError conferenceError) {
        // The detail is not considered; only the bare code is tested against the three listed
        // errors.
        return CONFERENCE_ERRORS_WITH_ERROR_REPORT_DIALOG
                .contains(conferenceError.toString());
    }

    /**
     * Check ConferenceError needs to display private conference error
     *
     * @param conferenceError
     *            conference error
     * @param detailError
     *            detail error
     * @return is private conference error
     */
    public static boolean isPrivateConferenceError(
            ConferenceError conferenceError,
            ConferenceDetailError detailError) {
        if (detailError == NO_DETAIL_ERROR) {
            return PRIVATE_CONFERENCE_ERROR.contains(conferenceError
                    .toString());
        } else {
            // Matches JOIN_FAILED with the private-code mismatch or not-found detail; JOIN_FAILED
            // with any other detail gives false.
            return PRIVATE_CONFERENCE_ERROR
                    .contains(conferenceError.toString()
                            + detailError.toString());
        }
    }

    /**
     * Check if conference error without name and cid
     *
     * @param conferenceError
     *            conference error
     * @param detailError
     *            detail error
     * @return is conference error without name and cid
     */
    public static boolean isConferenceErrorWithoutNameAndCid(
            ConferenceError conferenceError,
            ConferenceDetailError detailError) {
        // START_CONFERENCE_FAILED is listed bare, so it matches only when there is no detail.
        if (detailError == NO_DETAIL_ERROR) {
            return CONFERENCE_ERROR_WITHOUT_NAME_AND_CID
                    .contains(conferenceError.toString());
        } else {
            // With TIME_OUT, for example, the joined START_CONFERENCE_FAILED key is not listed and
            // the result is false. The JOIN_FAILED entries need the server-mismatch or
            // connection-limit detail.
            return CONFERENCE_ERROR_WITHOUT_NAME_AND_CID.contains(conferenceError.toString()
                    + detailError.toString());
        }
    }

    /**
     * Check ConferenceError needs to ignore
     *
     * @param conferenceError
     *            conference error
     * @return ignore error
     */
    public static boolean isIgnoreConferenceError(
            ConferenceError conferenceError) {
        // Tests the bare code only, so every error in the ignore list counts as ignorable whatever
        // detail came with it.
        return IGNORE_CONFERENCE_ERROR.contains(conferenceError.toString());
    }

    /**
     * Get message error
     *
     * @param context
     *            application context
     * @param conferenceError
     *            conference error
     */
    public static String getMessage(Context context,
            ConferenceError conferenceError) {
        // Passes the null sentinel, so only the plain-code entry can be found.
        return getMessage(context, conferenceError, NO_DETAIL_ERROR);
    }

    /**
     * Get message error
     *
     * @param context
     *            application context
     * @param conferenceError
     *            conference error
     * @param detailError
     *            detail error
     */
    public static String getMessage(Context context,
            ConferenceError conferenceError,
            ConferenceDetailError detailError) {
        // No separator goes between the two strings, which matches how the map keys were built. An
        // absent detail adds nothing, so the first lookup uses the plain code.
        String detailErrorCode = (detailError == NO_DETAIL_ERROR) ? ""
                : detailError.toString();
        // conferenceError must not be null, because toString is called on it here.
        Integer messageId = CONFERENCE_ERROR_MESSAGES
                .get(conferenceError.toString() + detailErrorCode);
        // Fallback: a detail with no entry of its own reuses the plain code's message. For
        // example, GET_ATTENDEE_LIST_FAILED with CONFERENCE_ERROR_CONNECTION_LIMIT yields
        // error_commons_connect.
        if (messageId == null) {
            // If message code is null then use CONFERENCE_ERROR
            messageId = CONFERENCE_ERROR_MESSAGES.get(conferenceError.toString());
            // Errors with no plain entry, such as CREATE_ROOM_FAILED or SET_DISPLAY_NAME_FAILED,
            // end up here.
            if (messageId == null) {
                // Only the main error code is logged; the detail is not part of the log text.
                LOGGER.error(String.format("Message not found. %s",
                        conferenceError.toString()));
                // When no text exists, callers get an empty string rather than null.
                return "";
            }
        }
        // Unboxes the resource id and resolves it through the given Context's resources.
        return context.getString(messageId);
    }
}
