/*
 * Logs in through LocalSession with one thing wrong at a time: the password, the client secret or
 * the account as the local server holds it. It then checks the error and detail error the session
 * reports to its listener.
 */
package com.velralio.vc;

import static org.junit.Assert.assertEquals;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How the sign-in service's refusals reach the session's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmppDriver.RecordingWebView.class)
public class SignInErrorsTest {

    @Rule
    public final LocalSession local = new LocalSession();

    /**
     * The cast fails the test with a ClassCastException if the session reports "login" or "logout"
     * instead.
     */
    private SessionException refusal(String password) {
        return (SessionException) local.logIn(LocalSession.CID, password);
    }

    @Test
    public void wrongPasswordIsInvalidGrant() {
        SessionException e = refusal("wrong");
        assertEquals(SessionError.USER_AUTHENTICATION_FAILED, e.getError());
        assertEquals(SessionDetailError.AUTH_ERROR_INVALID_GRANT, e.getDetailError());
    }

    @Test
    public void unknownClientIsInvalidClient() throws Exception {
        // The rule's session is closed before being replaced, and the rule's after step then
        // closes the replacement.
        local.session.close();
        local.session = local.create("not-the-secret");
        SessionException e = refusal(LocalSession.PASSWORD);
        assertEquals(SessionError.APPLICATION_NOT_FOUND, e.getError());
        assertEquals(SessionDetailError.AUTH_ERROR_INVALID_CLIENT, e.getDetailError());
    }

    @Test
    public void serviceRefusedByDiscoveryFailsTheLogin() {
        // Removing the conf service from the account makes discovery refuse it, which fails the
        // whole login.
        local.server.user(LocalSession.CID).services.remove("conf");
        SessionException e = refusal(LocalSession.PASSWORD);
        assertEquals(SessionError.LOGIN_FAILED, e.getError());
        assertEquals("https://ucs.velralio.com/scope/api/conf is not granted", e.getMessage());
    }

    @Test
    public void accountToBeSetUpIsNotAvailable() {
        // An account whose web password was never changed is refused as not available.
        local.server.user(LocalSession.CID).webPasswordChanged = false;
        assertEquals(SessionError.USER_NOT_AVAILABLE, refusal(LocalSession.PASSWORD).getError());
    }
}
