/*
 * Checks that the app's links and the account-unavailable login open their pages in
 * WebViewActivity. WebPage then loads each page from the local server. A test first waits until
 * the WebView has been asked for a URL, then compares that URL with Constants and loads it through
 * WebPage.load. That returns the status, a space and the body.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class WebPagesTest {

    @Rule
    public final LocalApp app = new LocalApp();

    /** Logged in from another app, which leaves the login screen's fields empty. */
    @Test
    public void unavailableAccountOpensTheAccountPageLoggedInToTheWebSession() throws Exception {
        // The login is refused as unavailable, which shows the account-setting message whose
        // positive button opens the account page.
        app.server.user(LocalApp.CID).emailVerified = false;
        app.host.follow(app.requestFromAnotherApp("100000000002"), Duration.ofSeconds(1));
        app.loadXmppPage();

        assertEquals(app.app.getString(R.string.error_authentication_init_account_setting), 
                app.awaitDialog(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity can be current before the WebView is asked to load, so the wait covers
        // both.
        Activity page = app.host.runUntil(() -> app.host.current() instanceof WebViewActivity
                && WebPage.requested(app.host.current()) != null);

        assertEquals(Constants.getAccountSettingsUrl(app.app), WebPage.requested(page));
        // The app posted to the server's session endpoint before opening the page, and load then
        // sends the cookie that post left in CookieManager.
        assertTrue(app.server.requests().contains("POST /session"));
        // The body names the test user, which shows the page was served to the logged-in web
        // session.
        assertEquals("200 <html><body><h1>Account of Taro Test</h1></body></html>", WebPage.load(page));
    }

    @Test
    public void forgotPasswordAndHelpLinksOpenTheirPages() throws Exception {
        Activity login = app.launch();

        login.findViewById(R.id.forgot_password_area).performClick();
        Activity forgot = app.host.runUntil(() -> app.host.current() instanceof WebViewActivity);
        assertEquals(Constants.getForgotPasswordUrl(app.app), WebPage.requested(forgot));
        assertTrue(WebPage.load(forgot).startsWith("200 "));

        // The forgot-password screen is finished so that the help link opens a new
        // WebViewActivity. The wait below tells the two apart by identity.
        forgot.finish();
        login.findViewById(R.id.help_area).performClick();
        Activity help = app.host.runUntil(() -> app.host.current() instanceof WebViewActivity
                && app.host.current() != forgot);
        assertEquals(Constants.getHelpURLGlobal(app.app), WebPage.requested(help));
        assertTrue(WebPage.load(help).startsWith("200 "));
    }
}
