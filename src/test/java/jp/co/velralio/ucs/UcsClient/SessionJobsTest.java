/*
 * Tests what a logged-in session does, all through the LocalApp rule. The app logs in and the
 * foreground notification's intent leads back to AudienceActivity. A confirmed logout sends
 * disconnect, returns to LoginActivity and stops the service's foreground state. A conflict error
 * from the XMPP side, meaning the same cid signed in elsewhere, ends the session with its own
 * message. An AudienceScreen built from the same rule opens the menu items.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;

import com.velralio.session.XmppDriver;
import com.velralio.vc.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The session's jobs once logged in: the notification, logging out, losing the session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class SessionJobsTest {

    @Rule
    public final LocalApp app = new LocalApp();
    // Built from the rule instance, so menu taps act on the app the rule started.
    private final AudienceScreen screen = new AudienceScreen(app);

    @Test
    public void loggedInNotificationBringsBackTheContactList() throws Exception {
        app.logIn();
        // Robolectric's service shadow keeps the last notification passed to startForeground. Its
        // text must be the logged-in string.
        Notification notification = shadowOf(app.host.getService()).getLastForegroundNotification();
        assertEquals(app.app.getString(R.string.notification_logged_in),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        screen.menu(AudienceMenu.SETTINGS);
        app.host.runUntil(() -> app.host.current() instanceof SettingsActivity);
        // Sent from the settings screen, the notification's intent must bring AudienceActivity
        // back to the front.
        notification.contentIntent.send();

        app.host.runUntil(() -> app.host.current() instanceof AudienceActivity);
    }

    @Test
    public void confirmedLogoutDisconnectsAndReturnsToTheLoginScreen() {
        app.logIn();

        screen.menu(AudienceMenu.LOGOUT);
        AlertDialog confirm = screen.awaitDialog(null);
        assertEquals(app.app.getString(R.string.dialog_message_logout), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both conditions: the audience screen finishing and the app sending disconnect
        // to the XMPP driver.
        app.host.runUntil(() -> app.host.current().isFinishing() && !app.xmpp.sent("disconnect").isEmpty());
        // Plays the XMPP side's disconnect after the app has asked for it.
        app.xmpp.disconnect();

        // The activity beneath the finished audience screen is resumed and must be the login
        // screen.
        assertTrue(app.host.resumeBeneath() instanceof LoginActivity);
        app.host.runUntil(() -> app.host.getService().getState() == State.Idle);
        assertTrue(shadowOf(app.host.getService()).isForegroundStopped());
    }

    @Test
    public void sameCidSignedInElsewhereEndsTheSessionWithItsMessage() {
        app.logIn();

        // Raises the conflict error from the XMPP side, as a second sign-in with the same cid
        // would.
        app.xmpp.error("ERROR_XMPP_DISCONNECTED_CONFLICT", "conflict");
        app.host.runUntil(() -> app.host.current().isFinishing());

        assertTrue(app.host.resumeBeneath() instanceof LoginActivity);
        assertEquals(app.app.getString(R.string.commons_dialog_same_cid), app.awaitDialog(null));
        assertEquals(State.Idle, app.host.getService().getState());
    }
}
