/*
 * Tests, under Robolectric with the local server and a scripted XMPP peer, how the app trades
 * all-mute, resend and state-query messages with another attendee. Each test enters a conference,
 * or logs in with a friend, through ConferenceFixture, sends a peer "event" message, and then
 * waits for the app's reply or for a change in the service. The analysis upload flag that the
 * first test turns on is switched off again after every test.
 */
package jp.co.velralio.ucs.UcsClient;

import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.CONF_ID;
import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.FRIEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velralio.session.XmppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** All-mute, state query and resend requests between the apps of a conference's attendees. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class ConferenceRequestsTest {

    @Rule
    public final LocalApp app = new LocalApp();
    private final ConferenceFixture conference = new ConferenceFixture(app);

    @Test
    public void allMuteMutesTheMicrophoneLogsItAndIsResentOnRequest() throws Exception {
        // With analysis upload on, the all-mute also produces a log upload, which the test
        // observes on the local server.
        PreferenceManager.saveAnalysisUploadFlag(app.app, LocalApp.CID, true);
        app.server.addAttendee(CONF_ID, LocalApp.CID + "@localhost", "p1");
        app.server.addAttendee(CONF_ID, FRIEND + "@localhost", "p2");
        conference.inConference();
        // Joining, the app asks the other attendees to resend their recording and all-mute states.
        JSONObject resend = conference.awaitPeerMessage("request_resending");
        assertTrue(resend.getBoolean("mute_all"));
        // Counted before the all-mute request, so the wait below counts only uploads caused by
        // that request.
        int uploads = app.server.uploadNames().size();

        conference.peer("event", "name", "request_mute_all", "cid", FRIEND, "user_control", true);
        // Both conditions must hold: the microphone is muted and at least one new upload has
        // arrived.
        app.host.runUntil(() -> isMicrophoneMute() && app.server.uploadNames().size() > uploads);

        // A resend request with mute_all true makes the app send its all-mute request again, with
        // its own cid.
        conference.peer("event", "name", "request_resending", "cid", FRIEND, "mute_all", true);
        assertEquals(LocalApp.CID, conference.awaitPeerMessage("request_mute_all").getString("cid"));
    }

    @Test
    public void aStateQueryIsAnsweredWithTheAllMuteState() throws Exception {
        conference.logInWithFriend("", "");

        conference.peer("event", "name", "query_state", "cid", FRIEND);

        JSONObject reply = conference.awaitPeerMessage("response_state");
        assertEquals(LocalApp.CID, reply.getString("cid"));
        // optBoolean reads a missing mute_all as false, so this passes whether the field is left
        // out or set to false.
        assertFalse(reply.optBoolean("mute_all"));
    }

    @After
    public void resetAnalysisFlag() {
        // PreferenceManager keeps the flag in a static field, which outlives a test.
        PreferenceManager.saveAnalysisUploadFlag(app.app, LocalApp.CID, false);
    }

    // Turns the checked IOException into an AssertionError so the call fits the boolean lambda
    // given to runUntil.
    private boolean isMicrophoneMute() {
        try {
            return app.host.getService().isMicrophoneMute();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
