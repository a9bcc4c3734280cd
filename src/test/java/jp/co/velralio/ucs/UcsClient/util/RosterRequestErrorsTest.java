/*
 * Checks that contact requests refused by the roster service reach the screens' wording:
 * RosterRequestErrorUtil turns each SessionException's error and detail error into a string
 * resource. The test logs in and then changes the server's roster behind the session's back. Each
 * request therefore meets a state the session did not see. messageOf turns the callback-based
 * request into a call that waits for the failure.
 */
package jp.co.velralio.ucs.UcsClient.util;

import static org.junit.Assert.assertEquals;

import com.velralio.session.XmppDriver;
import com.velralio.vc.Contact;
import com.velralio.vc.LocalSession;
import com.velralio.vc.Session;
import com.velralio.vc.SessionException;

import jp.co.velralio.ucs.UcsClient.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/** The roster service's error bodies, as the session reports them and the screens word them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmppDriver.RecordingWebView.class)
public class RosterRequestErrorsTest {

    /**
     * FRIEND starts on the user's roster; OTHER is only a registered user until the roster changes
     * after login.
     */
    private static final String FRIEND = "100000000002";
    private static final String OTHER = "100000000003";

    @Rule
    public final LocalSession local = new LocalSession();

    /**
     * Lets each case pass one session call as a lambda that takes the callback.
     */
    private interface Request {
        void send(Session.ContactRequestCallback callback) throws IOException;
    }

    /**
     * Sends the request and waits with XmppDriver.await until the failure callback has stored its
     * exception. It then maps that exception's error and detail error to a message. A success
     * throws AssertionError, since every request here is expected to be refused.
     */
    private String messageOf(Request request) throws IOException {
        // An AtomicReference makes the exception stored by the callback visible to the waiting
        // loop.
        AtomicReference<SessionException> failure = new AtomicReference<>();
        request.send(new Session.ContactRequestCallback() {
            @Override
            public void onContactRequestSuccess(Contact contact) {
                throw new AssertionError("succeeded: " + contact);
            }

            @Override
            public void onContactRequestFail(SessionException e) {
                failure.set(e);
            }
        });
        XmppDriver.await(() -> failure.get() != null);
        return RosterRequestErrorUtil.getMessage(local.app, failure.get().getError(), failure.get().getDetailError());
    }

    @Test
    public void refusalsOfTheRosterServiceShowTheirOwnMessages() throws Exception {
        // This setup happens before login, so the session starts with FRIEND on its roster.
        local.server.addToRoster(LocalSession.CID, FRIEND, "Friend", "both", "");
        local.server.addUser(OTHER, "password3", "Other", "");
        local.logIn(LocalSession.CID, LocalSession.PASSWORD);
        // Changed on another device meanwhile: a request sent to OTHER, FRIEND deleted.
        local.server.addToRoster(LocalSession.CID, OTHER, "Other", "none", "subscribe");
        local.server.roster(LocalSession.CID).remove(FRIEND);

        // 100000000099 was never added as a user, so the id does not exist.
        assertEquals(local.app.getString(R.string.error_roster_udcid_notexist),
                messageOf(callback -> local.session.addContact("100000000099", "Nobody", callback)));
        // OTHER is already on the server's roster with a pending subscribe, so adding it is
        // refused as already registered.
        assertEquals(local.app.getString(R.string.error_roster_registered),
                messageOf(callback -> local.session.addContact(OTHER, "Other", callback)));
        // FRIEND was removed on the server, so editing it is refused as not registered.
        assertEquals(local.app.getString(R.string.error_roster_unregistered),
                messageOf(callback -> local.session.editContact(FRIEND, "Friend", "", callback)));
    }
}
