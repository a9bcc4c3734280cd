package jp.co.velralio.ucs.UcsClient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velralio.session.XmppDriver;

import jp.co.velralio.ucs.UcsClient.localserver.LocalServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app with the local server running and the licence agreed, launched as Android would, for
 * tests registering ShadowEncryptionUtil and XmppDriver.RecordingWebView. Use it as a {@code @Rule}.
 */
public class LocalApp extends ExternalResource {

    public static final String CID = "100000000001";
    public static final String PASSWORD = "password1";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Throwable> serviceErrors = new ArrayList<>();
    public final AndroidHost host = new AndroidHost(serviceErrors::add);
    public LocalServer server;
    public XmppDriver xmpp;

    @Override
    protected void before() throws Throwable {
        server = new LocalServer(app.getString(R.string.domain_prefix_production)).start();
        PreferenceManager.saveLicenseAgreed(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Override
    protected void after() {
        host.close();
        server.stop();
    }

    /** Starts the launcher activity and follows the app to the screen it shows. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return host.follow(launcher, Duration.ofSeconds(3));
    }

    /** Another app asks ReceiveIntentActivity to log the test user in and call connectTo. */
    public Intent requestFromAnotherApp(String connectTo) {
        return new Intent(app, ReceiveIntentActivity.class)
                .putExtra(ReceiveIntentActivity.INTENT_PARAM_CID, CID)
                .putExtra(ReceiveIntentActivity.INTENT_PARAM_PASSWORD, PASSWORD)
                .putExtra(ReceiveIntentActivity.INTENT_PARAM_CONNECT_TO, connectTo);
    }

    /** Fills in LoginActivity's fields and presses its login button. */
    public void enter(Activity login, String cid, String password, boolean remember) {
        ((TextView) login.findViewById(R.id.cid)).setText(cid);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_remember_check_box)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Plays the XMPP side of a login in progress (the loader page, then the server accepting the
     * connection) and returns the screen shown once the app is online.
     */
    public Activity completeLogin() {
        loadXmppPage();
        host.runUntil(() -> !xmpp.sent("connect").isEmpty());
        xmpp.connect();
        return host.runUntil(() -> host.current() instanceof AudienceActivity);
    }

    /** Waits for the WebView of a new XmppClient to ask for the loader page, and loads it. */
    public void loadXmppPage() {
        XmppDriver previous = xmpp;
        host.runUntil(() -> XmppDriver.find() != previous && XmppDriver.find().pageRequested());
        xmpp = XmppDriver.find();
        xmpp.loadPage();
    }

    /** Runs the app until an alert dialog other than the one given shows, and returns its message. */
    public String awaitDialog(AlertDialog previous) {
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Whether the app asked the token endpoint for a token with this grant type. */
    public boolean requestedToken(String grantType) {
        return server.requests().contains("POST /auth/token " + grantType);
    }

    /** Launches the app and logs the test user in through the login screen. */
    public Activity logIn() {
        enter(launch(), CID, PASSWORD, false);
        return completeLogin();
    }
}
