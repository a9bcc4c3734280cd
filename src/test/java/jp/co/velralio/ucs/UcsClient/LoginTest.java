/*
 * Covers login paths through the real screens, the local server and the recorded XMPP WebView. The
 * cases are a remembered account logging in by itself on the next launch, empty and wrong
 * passwords, a denied camera permission, a critical version newer than the app, and an expired
 * access token being refreshed. Each test starts from LocalApp's rule, which starts the server,
 * marks the licence agreed and grants the permissions, so only what a test changes differs.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.velralio.session.XmppDriver;
import com.velralio.vc.Contact;
import com.velralio.vc.Session;
import com.velralio.vc.SessionException;
import com.velralio.vc.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class LoginTest {

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void rememberedAccountLogsInByItselfOnTheNextStart() {
        // Auto login is switched on and the remember box ticked, so the saved account can be used
        // at the next start.
        PreferenceManager.setAutoLogin(app.app, true);
        app.enter(app.launch(), LocalApp.CID, LocalApp.PASSWORD, true);
        assertTrue(app.completeLogin() instanceof AudienceActivity);
        assertEquals(State.Online, app.host.getService().getState());

        // Closing the host ends the first run; the second launch enters no credentials, so
        // reaching the audience screen shows the saved account was used.
        app.host.close();
        app.launch();

        assertTrue(app.completeLogin() instanceof AudienceActivity);
        assertEquals(State.Online, app.host.getService().getState());
    }

    @Test
    public void emptyPasswordIsRefusedAndWrongPasswordShowsItsMessage() {
        Activity login = app.launch();
        String badIdOrPassword = app.app.getString(R.string.error_authentication_bad_id_or_pwd);

        // An empty password is refused before any token request, so no XMPP page is loaded for it.
        app.enter(login, LocalApp.CID, "", false);
        assertEquals(badIdOrPassword, app.awaitDialog(null));
        assertFalse(app.requestedToken("password"));

        app.enter(login, LocalApp.CID, "wrong", false);
        // A wrong password does reach the server, so the new XmppClient page must be loaded before
        // the error shows; the first dialog is passed so its message is not read again.
        app.loadXmppPage();
        assertEquals(badIdOrPassword, app.awaitDialog(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(app.requestedToken("password"));
        assertEquals(State.Idle, app.host.getService().getState());
    }

    @Test
    public void deniedPermissionsShowTheSettingsDialogInsteadOfLoggingIn() {
        // Denies only the camera and leaves the other permissions the rule granted.
        shadowOf(app.app).denyPermissions(Manifest.permission.CAMERA);
        Activity login = app.launch();

        app.enter(login, LocalApp.CID, LocalApp.PASSWORD, false);
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers the request with the camera denied; the remaining slots stay 0, which is
        // PERMISSION_GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        assertEquals(app.app.getString(R.string.permission_dialog_message_12_or_higher), app.awaitDialog(null));
        // No request of any kind reached the server.
        assertTrue(app.server.requests().isEmpty());
    }

    @Test
    public void newerCriticalVersionBlocksLoginWithTheUpdateDialog() {
        // A critical version of 99.0 is above the app's own, so login stops at the update dialog
        // and no password token is requested.
        app.server.setCriticalVersion("99.0");

        app.enter(app.launch(), LocalApp.CID, LocalApp.PASSWORD, false);

        assertEquals(app.app.getString(R.string.commons_dialog_notify_update), app.awaitDialog(null));
        assertFalse(app.requestedToken("password"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRosterCallRepeated() throws Exception {
        app.logIn();
        // Expires the user's access tokens after login, so the next roster call is refused and
        // must be repeated after a refresh.
        app.server.expireAccessTokens(LocalApp.CID);
        AtomicReference<Object> result = new AtomicReference<>();

        app.host.getService().addContact("100000000002", "Hanako", "", new Session.ContactRequestCallback() {
            @Override
            public void onContactRequestSuccess(Contact contact) {
                result.set(contact);
            }

            @Override
            public void onContactRequestFail(SessionException e) {
                result.set(e);
            }
        });
        // The callback sets either the contact or the exception, and the loop stops at whichever
        // arrives.
        app.host.runUntil(() -> result.get() != null);

        // If the call failed, the exception's text becomes the failure message.
        assertTrue(String.valueOf(result.get()), result.get() instanceof Contact);
        assertTrue(app.requestedToken("refresh_token"));
        assertTrue(app.server.roster(LocalApp.CID).containsKey("100000000002"));
    }
}
