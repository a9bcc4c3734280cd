/*
 * Classifies session failures from the com.velralio.vc library and maps them to user-facing
 * message text. The keys are the SessionError values themselves, so each check is a plain
 * List.contains and getMessage is a single HashMap lookup with no detail part and no fallback. The
 * lists and the message map are built once at class load and only read afterwards.
 */
package jp.co.velralio.ucs.UcsClient.error;

import android.content.Context;

import com.velralio.vc.SessionError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ucs.UcsClient.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session error Utility
 *
 */
public class SessionErrorUtil {

    /**
     * Written to only when getMessage finds no usable resource id.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(SessionErrorUtil.class);
    /**
     * Session Error which need to check service connection
     */
    private static final List<SessionError> SESSION_ERRORS_SERVICE_STATUS_CHECK = Arrays
            .asList(
                    SessionError.LOGIN_TIMEOUT_IN_AUTH,
                    SessionError.LOGIN_TIMEOUT_IN_UDC,
                    SessionError.LOGIN_TIMEOUT,
                    SessionError.LOGIN_FAILED
            );

    /**
     * Session Error on logout
     */
    private static final List<SessionError> SESSION_ERRORS_WITH_LOGOUT = Arrays
            .asList(
                    SessionError.LOGOUT_FAILED,
                    SessionError.LOGOUT_TIMEOUT
            );

    /**
     * Session Error on log upload
     */
    private static final List<SessionError> SESSION_ERRORS_WITH_LOG_UPLOAD = Arrays
            .asList(
                    SessionError.LOG_UPLOAD_FAILED,
                    SessionError.INVALID_LOG_UPLOAD_RESPONSE,
                    SessionError.CANCEL_UPLOADING_LOG_FILE_TIMEOUT
            );

    /**
     * Some errors are stored with a null id: proxy authentication, the two logout errors and the
     * three log-upload errors. getMessage cannot tell these from absent keys, so like an unmapped
     * error they produce an empty message and an error log line.
     */
    private static final Map<SessionError, Integer> SESSION_ERROR_MESSAGES = new HashMap<SessionError, Integer>() {
        {
            // These four errors all share the fatal-error text.
            put(SessionError.APPLICATION_NOT_FOUND, R.string.commons_error_fatal);
            put(SessionError.CRITICAL_VERSION_MISMATCHED, R.string.commons_error_fatal);
            put(SessionError.INTERNAL_ERROR, R.string.commons_error_fatal);
            put(SessionError.REFRESH_TOKEN_FAILED, R.string.commons_error_fatal);

            put(SessionError.NETWORK_ERROR, R.string.error_commons_network);
            put(SessionError.REQUEST_FAILED, R.string.error_commons_unknown);
            put(SessionError.REQUEST_TIMEOUT, R.string.error_commons_timeout);
            // Disconnection, and TOKEN_EXPIRED below, reuse the network message rather than a
            // session-specific one.
            put(SessionError.SESSION_DISCONNECTED,
                    R.string.error_commons_network);
            put(SessionError.USER_AUTHENTICATION_FAILED,
                    R.string.error_authentication_bad_id_or_pwd);
            // LOGIN_FAILED gives the generic unknown text, while the three login timeouts share
            // the no-response text. All four are also in the service-status check list.
            put(SessionError.LOGIN_FAILED, R.string.error_commons_unknown);
            put(SessionError.LOGIN_TIMEOUT,
                    R.string.error_authentication_no_response);
            put(SessionError.LOGIN_TIMEOUT_IN_AUTH,
                    R.string.error_authentication_no_response);
            put(SessionError.LOGIN_TIMEOUT_IN_UDC,
                    R.string.error_authentication_no_response);
            put(SessionError.LOGIN_PROXY_AUTHENTICATION_FAILED, null);
            put(SessionError.USER_NOT_AVAILABLE,
                    R.string.error_authentication_init_account_setting);

            put(SessionError.ACCEPT_CONTACT_REQUEST_TIMEOUT,
                    R.string.subscription_error_fail_to_registration_request);
            put(SessionError.REJECT_CONTACT_REQUEST_TIMEOUT,
                    R.string.subscription_error_fail_to_registration_request);

            put(SessionError.LOGOUT_FAILED, null);
            put(SessionError.LOGOUT_TIMEOUT, null);

            put(SessionError.TOKEN_EXPIRED,
                    R.string.error_commons_network);

            put(SessionError.GET_USER_NAME_TIMEOUT,
                    R.string.error_commons_timeout);

            put(SessionError.LOG_UPLOAD_FAILED,
                    null);
            put(SessionError.INVALID_LOG_UPLOAD_RESPONSE,
                    null);
            put(SessionError.CANCEL_UPLOADING_LOG_FILE_TIMEOUT,
                    null);
        }
    };

    /**
     * Check SessionError needs service connect check.
     *
     * @param sessionError
     *            session error
     * @return service connect error
     */
    public static boolean isServiceStatusCheckError (
            SessionError sessionError) {
        // A null argument is not in the list, so the result is false.
        return SESSION_ERRORS_SERVICE_STATUS_CHECK.contains(sessionError);
    }

    /**
     * Check SessionError is a log upload error
     *
     * @param sessionError
     *            session error
     * @return log upload error
     */
    public static boolean isLogUploadError(
            SessionError sessionError) {
        // Every error in this list maps to a null message id, so getMessage returns an empty
        // string for it.
        return SESSION_ERRORS_WITH_LOG_UPLOAD.contains(sessionError);
    }

    /**
     * Check SessionError is a logout error
     *
     * @param sessionError
     *            session error
     * @return logout error
     */
    public static boolean isLogoutError(
            SessionError sessionError) {
        // Both logout errors map to a null message id, so getMessage gives an empty string for
        // them.
        return SESSION_ERRORS_WITH_LOGOUT.contains(sessionError);
    }

    /**
     * Get message from session error
     *
     * @param context
     *            application context
     * @param sessionError
     *            session error
     */
    public static String getMessage(Context context, SessionError sessionError) {
        // get returns null both for an unmapped error and for one stored with a null id. A null
        // sessionError also yields null here.
        Integer messageId = SESSION_ERROR_MESSAGES.get(sessionError);
        if (messageId == null) {
            // String.format writes the error's toString, or the text null for a null argument.
            LOGGER.error(String.format("Message not found. %s", sessionError));
            return "";
        }
        // Unboxes the id and resolves it through the context's resources.
        return context.getString(messageId);
    }

}
