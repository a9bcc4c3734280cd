/*
 * Drives the authenticating step of a session login. On entry it queues one task on the context's
 * executor. That task pushes the session's proxy setting into its web clients, runs the blocking
 * auth call with the session's credentials and clients, then checks the account flags. Each
 * failure becomes an AuthError or DiscoveryError and comes back through the context's synchronized
 * callbacks to the handlers here. Those handlers queue the session's error callback and move to
 * SessionOffline, while success moves to SessionRequestingRoster.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClient;
import com.velralio.auth.AuthClientException;
import com.velralio.auth.AuthError;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.auth.DiscoveryError;
import com.velralio.http.HttpRequestTimeoutException;
import com.velralio.http.ProxyException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionAuthenticating extends SessionLoggingIn {

    private static final Logger logger = LoggerFactory.getLogger(SessionAuthenticating.class);
    /**
     * One eagerly created instance is shared by every context; it holds no per-session data, so
     * everything goes through the SessionContext argument.
     */
    private static SessionAuthenticating instance = new SessionAuthenticating();

    @Override
    protected Logger getLogger() {
        return logger;
    }

    public static SessionAuthenticating getInstance() {
        return instance;
    }

    private SessionAuthenticating() {
    }

    /**
     * Called from SessionContext.setState while the context lock is held, so the slow network work
     * is only queued here. The task runs later on the context's single executor thread and
     * re-enters the context through its synchronized callbacks.
     */
    @Override
    public void entry(final SessionContext context) {

        context.startTask(new Runnable() {
            @Override
            public void run() {
                final AuthClient client = new AuthClient(
                        context.getSession().getAuthUrl(),
                        context.getSession().getDiscoveryUrl(),
                        context.getSession().getClientId(),
                        context.getSession().getClientSecret(),
                        context.getSession().getCid(),
                        context.getSession().getPassword(),
                        context.getSession().getScope());

                // The same proxy setting is copied into these five clients before auth runs, and
                // auth() applies it to the AuthClient itself.
                context.getSession().getLogUploadClient().setHttpProxySetting(context.getSession().getHttpProxySetting());
                context.getSession().getConferenceStateWebClient().setHttpProxySetting(context.getSession().getHttpProxySetting());
                context.getSession().getRosterWebClient().setHttpProxySetting(context.getSession().getHttpProxySetting());
                context.getSession().getProfileClient().setHttpProxySetting(context.getSession().getHttpProxySetting());
                context.getSession().getAnalysisLogUploadClient().setHttpProxySetting(context.getSession().getHttpProxySetting());

                // Every catch reports and returns, so account verification and onAuthSuccess run
                // only when auth finished without an exception. JSON and URI syntax errors both
                // become DiscoveryError.INVALID_RESPONSE.
                try {
                    auth(context, client);
                } catch (final AuthClientException e) {
                    context.onAuthFailed(e.getError(), e.getMessage());
                    return;
                } catch (final DiscoveryClientException e) {
                    context.onDiscoveryFailed(e.getError(), e.getMessage());
                    return;
                } catch (final HttpRequestTimeoutException e) {
                    context.onAuthFailed(AuthError.TIME_OUT, e.getMessage());
                    return;
                } catch (final ProxyException e) {
                    context.onAuthFailed(AuthError.PROXY_AUTHENTICATION_FAILED, e.getMessage());
                    return;
                } catch (final IOException e) {
                    context.onAuthFailed(AuthError.NETWORK_ERROR, e.getMessage());
                    return;
                } catch (final JSONException e) {
                    context.onDiscoveryFailed(DiscoveryError.INVALID_RESPONSE, e.getMessage());
                    return;
                } catch (final URISyntaxException e) {
                    context.onDiscoveryFailed(DiscoveryError.INVALID_RESPONSE, e.getMessage());
                    return;
                }
                try {
                    verifyGDAccountState(context.getSession().getGdAccountInfoClient());
                } catch (final SessionException e) {
                    // The error callback is queued, not called. On the single executor thread it
                    // runs after this task returns, and so after the switch to SessionOffline
                    // below has already run its entry.
                    context.startTask(new Runnable() {
                        @Override
                        public void run() {
                            context.getSession().onError(e);
                        }
                    });
                    context.setState(SessionOffline.getInstance());
                    return;
                }


                context.onAuthSuccess();
            }
        });
    }

    /**
     * Applies the session proxy setting before the call, then passes the session's clients to
     * AuthClient.auth; every exception is left for the caller in entry to map.
     */
    void auth(SessionContext context, AuthClient client) throws AuthClientException, DiscoveryClientException,
            JSONException, IOException, URISyntaxException {

        client.setHttpProxySetting(context.getSession().getHttpProxySetting());
        client.auth(
                context.getSession().getGdAccountInfoClient(),
                context.getSession().getUserInfoClient(),
                context.getSession().getInformationURIClient(),
                context.getSession().getConferenceServiceClient(),
                context.getSession().getRosterXmppClient(),
                context.getSession().getConferenceStateWebClient(),
                context.getSession().getRosterWebClient(),
                context.getSession().getXmppClient(),
                context.getSession().getProfileClient(),
                context.getSession().getStatusLogURIClient(),
                context.getSession().getLogUploadAuthManager());
    }

    /**
     * Throws USER_NOT_AVAILABLE unless both flags are set, with the combined check first so its
     * message names both problems. Example: email verified but web password not changed passes the
     * first two checks and fails with "web password not changed".
     */
    private static void verifyGDAccountState(final GdAccountInfoClient client) throws SessionException {

        if (!client.isEmailVerified() && !client.isWebPasswordChanged()) {
            throw new SessionException(SessionError.USER_NOT_AVAILABLE,
                    "Email not verified and Web password not changed");
        }

        if (!client.isEmailVerified()) {
            throw new SessionException(SessionError.USER_NOT_AVAILABLE, "email not verified");
        }

        if (!client.isWebPasswordChanged()) {
            throw new SessionException(SessionError.USER_NOT_AVAILABLE, "web password not changed");
        }
    }

    /**
     * The new state is entered before the session's success callback is queued, so the callback
     * runs with the roster request state already in place.
     */
    @Override
    public void onAuthSuccess(final SessionContext context) {
        context.setState(SessionRequestingRoster.getInstance());
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onAuthSuccess();
            }
        });
    }

    /**
     * Maps the auth error to a SessionError plus a detail code; for example, INVALID_GRANT gives
     * USER_AUTHENTICATION_FAILED with AUTH_ERROR_INVALID_GRANT. Any unlisted value gives
     * LOGIN_FAILED with AUTH_ERROR_UNKNOWN. INVALID_CLIENT and UNAUTHORIZED_CLIENT share
     * APPLICATION_NOT_FOUND and differ only in detail.
     */
    @Override
    public void onAuthFailed(final SessionContext context, AuthError e, final String message) {

        SessionError sessionError;
        final SessionDetailError sessionDetailError;
        switch (e) {
            case INVALID_CLIENT:
                sessionError = SessionError.APPLICATION_NOT_FOUND;
                sessionDetailError = SessionDetailError.AUTH_ERROR_INVALID_CLIENT;
                break;
            case UNAUTHORIZED_CLIENT:
                sessionError = SessionError.APPLICATION_NOT_FOUND;
                sessionDetailError = SessionDetailError.AUTH_ERROR_UNAUTHORIZED_CLIENT;
                break;
            case INVALID_GRANT:
                sessionError = SessionError.USER_AUTHENTICATION_FAILED;
                sessionDetailError = SessionDetailError.AUTH_ERROR_INVALID_GRANT;
                break;
            case TIME_OUT:
                sessionError = SessionError.LOGIN_TIMEOUT_IN_AUTH;
                sessionDetailError = SessionDetailError.TIME_OUT;
                break;
            case NETWORK_ERROR:
                sessionError = SessionError.NETWORK_ERROR;
                sessionDetailError = SessionDetailError.NETWORK_ERROR;
                break;
            case PROXY_AUTHENTICATION_FAILED:
                sessionError = SessionError.LOGIN_PROXY_AUTHENTICATION_FAILED;
                sessionDetailError = SessionDetailError.PROXY_AUTHENTICATION_FAILED;
                break;
            default:
                sessionError = SessionError.LOGIN_FAILED;
                sessionDetailError = SessionDetailError.AUTH_ERROR_UNKNOWN;
                break;
        }

        // Queued before the state change but run on the executor. When this handler is reached
        // from the auth task, the error is delivered after that task ends and after
        // SessionOffline's entry.
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onError(new SessionException(sessionError, sessionDetailError, message));
            }
        });
        context.setState(SessionOffline.getInstance());
    }

    /**
     * Discovery errors carry no detail code. A JSONException or URISyntaxException from auth
     * arrives here as INVALID_RESPONSE, which is not listed and so becomes LOGIN_FAILED.
     */
    @Override
    public void onDiscoveryFailed(final SessionContext context, DiscoveryError e, final String message) {

        SessionError sessionError;
        switch (e) {
            case TIME_OUT:
                sessionError = SessionError.LOGIN_TIMEOUT_IN_AUTH;
                break;
            case NETWORK_ERROR:
                sessionError = SessionError.NETWORK_ERROR;
                break;
            case PROXY_AUTHENTICATION_FAILED:
                sessionError = SessionError.LOGIN_PROXY_AUTHENTICATION_FAILED;
                break;
            default:
                sessionError = SessionError.LOGIN_FAILED;
                break;
        }

        // A final copy of the switch result for the anonymous Runnable to capture.
        final SessionError finalizedSessionError = sessionError;
        context.startTask(new Runnable() {
            @Override
            public void run() {
                context.getSession().onError(new SessionException(finalizedSessionError, message));
            }
        });
        context.setState(SessionOffline.getInstance());
    }
}
