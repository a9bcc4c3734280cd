/*
 * Drives a login requested by another app from start to end. An intent carrying the test user's
 * credentials and a CID to call goes to ReceiveIntentActivity, and the login is then completed
 * against the local server and the recorded XMPP WebView. The test then checks that the first XMPP
 * message sent is a connect_by_cid request to that CID and that the service is in a direct call.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class ExternalLoginTest {

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void anotherAppLogsInAndCallsTheCidItNames() {
        Intent request = app.requestFromAnotherApp("100000000002");
        // The calling tone (res/raw) plays as Android's media player would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        app.host.follow(request, Duration.ofSeconds(1));
        app.completeLogin();
        // Advances the main looper by the activity's own auto-call delay, so the delayed call
        // fires before the test polls for sent messages.
        ShadowLooper.idleMainLooper(AudienceActivity.AUTO_CALL_DELAY, TimeUnit.MILLISECONDS);
        // Runs the app until at least one sendMessage has been recorded, so sent.get(0) below
        // always exists.
        app.host.runUntil(() -> !app.xmpp.sent("sendMessage").isEmpty());

        List<String> sent = app.xmpp.sent("sendMessage");
        assertTrue(sent.get(0), sent.get(0).contains("100000000002@localhost")
                && sent.get(0).contains("connect_by_cid"));
        assertEquals(VCService.CallState.DIRECT_CALLING, app.host.getService().getCallState());
        assertTrue(app.host.getService().isLoginFromIntent());
        // A login that came from an intent leaves the saved CID empty.
        assertEquals("", PreferenceManager.getCid(app.app));
    }
}
