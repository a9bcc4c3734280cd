/*
 * Checks how the app handles a device proxy that demands credentials, using the local server as
 * that proxy. It covers three cases: the normal login, a login started by another app, and a web
 * page shown in WebViewActivity. Before each test, setUpProxy points the JVM's proxy system
 * properties at the server and tells the server which user name and password to accept. Each test
 * then drives the LocalApp rule until WebPage.proxyDialog finds the dialog showing, and enters
 * credentials through WebPage. It then checks what was saved in preferences and what the server or
 * the XMPP driver recorded.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velralio.session.XmppDriver;
import com.velralio.vc.HttpProxySetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class ProxyCredentialsTest {

    @Rule
    public final LocalApp app = new LocalApp();

    // The copy is taken when the test instance is built, which happens before setUpProxy runs. So
    // restoreProperties replaces the whole property set with one that has none of the proxy
    // settings, and the next test class starts without them.
    private final Properties saved = (Properties) System.getProperties().clone();

    /** The device's proxy is the local server, which asks for proxy credentials. */
    @Before
    public void setUpProxy() {
        // The resource must have the form "host:port". Splitting it on the colon gives the proxy
        // host at index 0 and the port at index 1. A value without a colon makes hostPort[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] hostPort = app.app.getString(R.string.domain_prefix_production).split(":");
        System.setProperty("http.proxyHost", hostPort[0]);
        System.setProperty("http.proxyPort", hostPort[1]);
        // An empty list exempts no host, so requests to the local server also go through the proxy
        // settings.
        System.setProperty("http.nonProxyHosts", "");
        // The tests enter this same pair in the dialog, so the server accepts what they type.
        app.server.requireProxyAuthentication("proxyuser", "proxypass");
    }

    @After
    public void restoreProperties() {
        System.setProperties(saved);
    }

    @Test
    public void proxyCredentialsEnteredAtLoginAreSavedAndUsedByTheNextService() {
        Activity login = app.launch();
        app.enter(login, LocalApp.CID, LocalApp.PASSWORD, false);
        app.loadXmppPage();
        app.host.runUntil(() -> WebPage.proxyDialog(login) != null);
        // The server logs each request with its status. This entry shows that the token request
        // was refused with 407 before the dialog was answered.
        assertTrue(app.server.requests().contains("407 POST /auth/token"));

        // The same dialog is looked up again because runUntil only waited for it to appear.
        WebPage.enterProxyCredentials(WebPage.proxyDialog(login), "proxyuser", "proxypass");
        assertTrue(app.completeLogin() instanceof AudienceActivity);
        assertEquals("proxyuser", PreferenceManager.loadProxyUserName(app.app));
        assertEquals("proxypass", PreferenceManager.loadProxyUserPassword(app.app));

        // Closing the host ends the first run. The second login then has only the saved
        // preferences to draw on, which the service's proxy configuration shows before the login
        // completes.
        app.host.close();
        app.enter(app.launch(), LocalApp.CID, LocalApp.PASSWORD, false);
        HttpProxySetting proxy = app.host.getService().getProxyConfiguration();
        assertEquals("proxyuser", proxy.getUsername());
        assertTrue(proxy.isAuthenticationEnabled());
        assertTrue(app.completeLogin() instanceof AudienceActivity);
    }

    @Test
    public void aLoginFromAnotherAppGoesOnWithItsOwnCidOnceTheProxyCredentialsAreEntered() {
        ConferenceFixture.playTones();
        // Follows, for up to one second, the screens opened by another app's request for cid
        // "100000000002". follow returns the login activity, where the proxy dialog shows.
        Activity login = app.host.follow(app.requestFromAnotherApp("100000000002"), Duration.ofSeconds(1));
        app.loadXmppPage();
        app.host.runUntil(() -> WebPage.proxyDialog(login) != null);

        WebPage.enterProxyCredentials(WebPage.proxyDialog(login), "proxyuser", "proxypass");
        assertTrue(app.completeLogin() instanceof AudienceActivity);
        // Moves the main looper forward by AudienceActivity's auto-call delay so that its delayed
        // step runs. The test then waits for the XMPP driver to record a sendMessage.
        ShadowLooper.idleMainLooper(AudienceActivity.AUTO_CALL_DELAY, TimeUnit.MILLISECONDS);
        app.host.runUntil(() -> !app.xmpp.sent("sendMessage").isEmpty());

        // The message is addressed to the cid the other app asked for at localhost, not to
        // LocalApp.CID.
        assertTrue(app.xmpp.sent("sendMessage").get(0).contains("100000000002@localhost"));
        assertEquals(VCService.CallState.DIRECT_CALLING, app.host.getService().getCallState());
    }

    @Test
    public void proxyCredentialsEnteredForAWebPageLoadItAndAreSaved() throws Exception {
        app.launch().findViewById(R.id.help_area).performClick();
        Activity help = app.host.runUntil(() -> app.host.current() instanceof WebViewActivity);

        // The first load goes out without credentials. load returns "407 " plus the body and
        // reports the auth request to the WebView client, which opens the dialog.
        assertTrue(WebPage.load(help).startsWith("407 "));
        app.host.runUntil(() -> WebPage.proxyDialog(help) != null);
        WebPage.enterProxyCredentials(WebPage.proxyDialog(help), "proxyuser", "proxypass");

        // The second load carries the pair the dialog proceeded with, so the proxy lets it through
        // with 200.
        assertTrue(WebPage.load(help).startsWith("200 "));
        assertEquals("proxyuser", PreferenceManager.loadProxyUserName(app.app));
        assertEquals("proxypass", PreferenceManager.loadProxyUserPassword(app.app));
    }
}
