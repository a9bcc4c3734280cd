/*
 * Feeds a peer's connect_by_cid command into the logged-in app through XmppDriver and checks the
 * two replies the app sends. The first is a command response with result success and the same
 * request_id, and the second is a reject_by_cid event. A toast also tells the user that ringing is
 * not supported.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;

import com.velralio.session.XmppDriver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Messages of the app's own protocols between peers, XMPP played by XmppDriver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class MessageJobsTest {

    private static final String HANAKO = "100000000002";

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void directCallRequestFromAPeerIsAnsweredThenDeclinedWithANotice() throws Exception {
        app.logIn();

        app.xmpp.message(HANAKO + "@localhost/UCS", "{\"protocol\":\"command\",\"body\":{\"type\":\"request\","
                + "\"name\":\"connect_by_cid\",\"display_name\":\"Hanako\",\"request_id\":\"" + HANAKO + "-001\","
                + "\"private_code\":\"\"}}");

        // Waits for both replies; the first answers the request and the second declines it.
        app.host.runUntil(() -> app.xmpp.sent("sendMessage").size() == 2);
        assertEquals(app.app.getString(R.string.not_support_ringing), ShadowToast.getTextOfLatestToast());
        List<String> sent = app.xmpp.sent("sendMessage");
        // Each sent message is JSON whose body field is itself a JSON string, so the body is
        // parsed a second time.
        JSONObject response = new JSONObject(sent.get(0));
        assertEquals(HANAKO + "@localhost", response.getString("to"));
        JSONObject answer = new JSONObject(response.getString("body"));
        assertEquals("command", answer.getString("protocol"));
        // Joins type, result and request_id into one string, so a single assertion shows all three
        // on failure.
        assertEquals("response success " + HANAKO + "-001", answer.getJSONObject("body").getString("type") + " "
                + answer.getJSONObject("body").getString("result") + " " + answer.getJSONObject("body").getString("request_id"));
        // The second message is unwrapped the same way and must be an event, not a command.
        JSONObject decline = new JSONObject(new JSONObject(sent.get(1)).getString("body"));
        assertEquals("event", decline.getString("protocol"));
        assertEquals("reject_by_cid", decline.getJSONObject("body").getString("name"));
    }
}
