package com.velralio.vc;

/**
 * Enum of Session error
 */
public enum SessionError {
    /**
     * Internal error.
     */
    INTERNAL_ERROR,

    /**
     * An error occurred because critical version mismatch is detected.
     */
    CRITICAL_VERSION_MISMATCHED,

    /**
     * An error occurred because of timeout of authentication request.
     */
    LOGIN_TIMEOUT_IN_AUTH,

    /**
     * An error occurred because of timeout to connect UDC.
     */
    LOGIN_TIMEOUT_IN_UDC,

    /**
     * An error occurred because the authentication for proxy server failed.
     */
    LOGIN_PROXY_AUTHENTICATION_FAILED,

    /**
     * An error occurred because of timeout to get contacts.
     */
    LOGIN_TIMEOUT,

    /**
     * A network error occurred.
     */
    NETWORK_ERROR,

    /**
     * An error occurred because application was not found.
     */
    APPLICATION_NOT_FOUND,

    /**
     * An error occurred because user authentication failed.
     */
    USER_AUTHENTICATION_FAILED,

    /**
     * An error occurred because specified user is not available.
     */
    USER_NOT_AVAILABLE,

    /**
     * An error occurred because login failed.
     */
    LOGIN_FAILED,

    /**
     * An error occurred because connection suddenly was closed.
     */
    SESSION_DISCONNECTED,

    /**
     * An error occurred because of timeout of disconnecting XMPP connection.
     */
    LOGOUT_TIMEOUT,

    /**
     * An error occurred because logout failed.
     */
    LOGOUT_FAILED,

    /**
     * An error occurred because token was expired and {@link Session} could not refresh it.
     */
    TOKEN_EXPIRED,

    /**
     * An error occurred because sending contact request failed.
     */
    ADD_CONTACT_REQUEST_FAILED,

    /**
     * An error occurred because sending edit contact request failed.
     */
    EDIT_CONTACT_REQUEST_FAILED,

    /**
     * An error occurred because sending delete contact request failed.
     */
    DELETE_CONTACT_REQUEST_FAILED,

    /**
     * An error occurred because of timeout of get user name request.
     */
    GET_USER_NAME_TIMEOUT,

    /**
     * An error occurred when get user name failed.
     */
    GET_USER_NAME_FAILED,

    /**
     * This error will not be used. Use {@link #ADD_CONTACT_REQUEST_FAILED} instead of this.
     */
    ACCEPT_CONTACT_REQUEST_TIMEOUT,

    /**
     * This error will not be used. Use {@link #ADD_CONTACT_REQUEST_FAILED} instead of this.
     */
    REJECT_CONTACT_REQUEST_TIMEOUT,

    /**
     * An error occurred by failing general request to UDC.
     */
    REQUEST_FAILED,


    /**
     * An error occurred by failing general request to UDC by timeout.
     */
    REQUEST_TIMEOUT,

    /**
     * An error occurred because uploading log failed.
     */
    LOG_UPLOAD_FAILED,

    /**
     * An error occurred because of not valid response of uploading log.
     */
    INVALID_LOG_UPLOAD_RESPONSE,

    /**
     * An error occurred because of timeout of cancelling to upload log file.
     */
    CANCEL_UPLOADING_LOG_FILE_TIMEOUT,

    /**
     * An error occurred because session could not refresh token.
     */
    REFRESH_TOKEN_FAILED,

    /**
     * An error occurred because sending message failed.
     */
    SEND_MESSAGE_FAILED
}
