/*
 * Drives calls end to end under Robolectric, and covers outgoing, incoming, direct, private and
 * failing calls. Each test logs in through the LocalApp rule and taps the screens, and
 * ConferenceFixture plays the conference server's and the peer app's side of the XMPP signalling.
 * The tests then check the JSON the app sent, VCService's call and conference states, and the
 * dialogs, activities and notifications that show. Tests whose call must really start call
 * conference.activate() first, because without the activation files the accepted call fails with a
 * licence error. Each answer is sent only after the app's message it answers has been awaited, so
 * steps within a test must keep their order.
 */
package jp.co.velralio.ucs.UcsClient;

import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.CONF_ID;
import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.FRIEND;
import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.FRIEND_JID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.mibevo.ShadowMibevoJniWrapper;
import com.velralio.session.XmppDriver;
import com.velralio.vc.ConferenceDetailError;
import com.velralio.vc.ConferenceError;
import com.velralio.vc.ConferenceException;

import jp.co.velralio.ucs.UcsClient.util.SoundUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** Calls made and answered, through the screens, VCService, Conference and the signalling. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class CallJobsTest {

    @Rule
    public final LocalApp app = new LocalApp();
    // Fields initialize in textual order, so the fixture gets the rule instance created just
    // above; its constructor also stops SoundUtil's static player, so the tone assertions start
    // from silence.
    private final ConferenceFixture conference = new ConferenceFixture(app);

    @Test
    public void callingAContactInvitesItAndTheAcceptedCallBecomesAnActiveConference() throws Exception {
        conference.activate();
        // An empty show and status make FRIEND plainly available, so the call goes out as an
        // invite.
        AudienceActivity audience = conference.logInWithFriend("", "");

        // Item 0 of the call dialog is the plain call, which is why the invite's private flag is
        // false.
        conference.callFromList(audience, FRIEND, 0);
        JSONObject invite = conference.awaitSignal("invite");
        // udc_id is an array of callee JIDs, here holding only FRIEND's.
        assertEquals(FRIEND_JID, invite.getJSONArray("udc_id").getString(0));
        assertFalse(invite.getBoolean("private"));
        // The peer rings (180) and then accepts (200) with the media room's fields, which moves
        // the app into ConferenceActivity.
        conference.answerInvite();
        ConferenceActivity screen = conference.enterRoom();

        // awaitSignal returns the last join sent, so this checks the most recent one.
        assertEquals(CONF_ID, conference.awaitSignal("join").getString("conf_id"));
        assertTrue(((ViewGroup) screen.findViewById(R.id.conference_view)).getChildCount() > 0);
    }

    @Test
    public void withoutTheActivationFilesTheAcceptedCallDoesNotStart() {
        // No activate() here, so the engine's activation files s1..s3 are missing.
        AudienceActivity audience = conference.logInWithFriend("", "");
        // The listener is registered before the call so that the start failure is not missed.
        List<ConferenceException> errors = conference.recordErrors();

        conference.callFromList(audience, FRIEND, 0);
        conference.answerInvite();
        app.host.runUntil(() -> !errors.isEmpty());

        assertEquals(ConferenceError.START_CONFERENCE_FAILED, errors.get(0).getError());
        assertEquals(ConferenceDetailError.V_LICENSE_ACTIVATION_FAILED, errors.get(0).getDetailError());
        // The failure happens before any join is sent to the room.
        assertTrue(conference.signals("join").isEmpty());
    }

    @Test
    public void aContactInAConferenceIsJoinedThroughItsConfIdAfterAStateQuery() throws Exception {
        conference.activate();
        // A presence status carrying a conf_id marks FRIEND as already in a conference, so the app
        // joins that room instead of inviting.
        AudienceActivity audience = conference.logInWithFriend("Chat", "{\"conf_id\":\"" + CONF_ID + "\"}");

        conference.callFromList(audience, FRIEND, 0);
        // The app first asks the peer for its state, and no call signal goes out until the peer
        // answers.
        conference.awaitPeerMessage("query_state");
        assertTrue(conference.signals("call").isEmpty());
        conference.peer("event", "name", "response_state", "cid", FRIEND);
        // The call names the room taken from FRIEND's presence, not a new one.
        JSONObject call = conference.awaitSignal("call");
        assertEquals(CONF_ID, call.getString("conf_id"));
        // A 200 response with the room fields admits the app to the existing conference.
        conference.signalWithRoom("message_type", "response", "call_type", "call", "code", 200, "conf_id", CONF_ID);

        conference.enterRoom();
    }

    @Test
    public void anOfflineContactIsCalledByTheDirectCallMessageAndItsRejectionShown() throws Exception {
        // With show DND the app uses the peer-to-peer connect_by_cid request instead of a server
        // invite.
        AudienceActivity audience = conference.logInWithFriend("DND", "");

        conference.callFromList(audience, FRIEND, 0);
        JSONObject request = conference.awaitPeerMessage("connect_by_cid");
        assertEquals("request", request.getString("type"));
        // A non-private call sends an empty private_code.
        assertEquals("", request.getString("private_code"));
        assertEquals(VCService.CallState.DIRECT_CALLING, app.host.getService().getCallState());
        // The peer's rejection must return the service to IDLE and show the rejected message.
        conference.peer("event", "name", "reject_by_cid");

        conference.awaitDialogStarting(app.app.getString(R.string.message_contact_rejected));
        assertEquals(VCService.CallState.IDLE, app.host.getService().getCallState());
    }

    @Test
    public void aCidFromTheDialPadIsCalledDirectlyAndJoinedWhenThePeerIsReady() throws Exception {
        conference.activate();
        // No roster entry is needed here, because the CID is typed on the dial pad.
        AudienceActivity audience = (AudienceActivity) app.logIn();

        dial(audience, FRIEND, 0);
        conference.awaitPeerMessage("connect_by_cid");
        // The peer accepts and then reports the room it is ready in; only then does the app send
        // call with that conf_id.
        conference.peer("event", "name", "accept_by_cid");
        conference.peer("event", "name", "connect_by_cid_ready", "conf_id", CONF_ID);
        conference.awaitSignal("call");
        conference.signalWithRoom("message_type", "response", "call_type", "call", "code", 200, "conf_id", CONF_ID);

        conference.enterRoom();
    }

    @Test
    public void aPrivateCallSendsItsCodeAndAWrongCodeIsAskedForAgain() throws Exception {
        conference.activate();
        AudienceActivity audience = (AudienceActivity) app.logIn();

        // Item 1 is the private call, which asks for a code before anything is sent.
        dial(audience, FRIEND, 1);
        enterCode("1111");
        // The code travels twice: in the peer request here and in the call signal below.
        assertEquals("1111", conference.awaitPeerMessage("connect_by_cid").getString("private_code"));
        conference.peer("event", "name", "accept_by_cid");
        conference.peer("event", "name", "connect_by_cid_ready", "conf_id", CONF_ID);
        assertEquals("1111", conference.awaitSignal("call").getString("private_code"));
        // A 403 with the private_code_mismatch message_id is the server rejecting the code.
        conference.signal("message_type", "response", "call_type", "call", "code", 403,
                "message_id", "conference.error.v_conf_state_private_code_mismatch", "message", "mismatch");

        conference.awaitDialogStarting(app.app.getString(R.string.error_contact_wrong_code));
        // Confirming the wrong-code dialog brings the code entry back.
        conference.press(DialogInterface.BUTTON_POSITIVE);
        enterCode("2222");
        // The retry goes through a state query to the peer rather than a new connect_by_cid.
        conference.awaitPeerMessage("query_state");
        conference.peer("event", "name", "response_state", "cid", FRIEND);
        // Waiting for a second call signal matters, because awaitSignal returns the last one and
        // would otherwise still see 1111.
        app.host.runUntil(() -> conference.signals("call").size() == 2);
        assertEquals("2222", conference.awaitSignal("call").getString("private_code"));
    }

    @Test
    public void anOutgoingCallIsCancelledFromItsProgressDialog() throws Exception {
        AudienceActivity audience = conference.logInWithFriend("", "");
        conference.callFromList(audience, FRIEND, 0);
        conference.awaitSignal("invite");
        // The ringback tone plays while the invite is outstanding.
        assertTrue(SoundUtil.isSoundPlaying());
        // A 180 response means the callee is ringing, and the progress dialog stays up.
        conference.signal("message_type", "response", "call_type", "invite", "code", 180,
                "from", FRIEND_JID, "conf_id", CONF_ID);

        // The negative button of the progress dialog cancels the call, which sends cancel for the
        // same room.
        conference.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CONF_ID, conference.awaitSignal("cancel").getString("conf_id"));
        // The server confirms the cancel; only after this does the state fall back to IDLE and the
        // tone stop.
        conference.signal("message_type", "response", "call_type", "cancel", "code", 200,
                "udc_id", new JSONArray().put(FRIEND_JID), "conf_id", CONF_ID);

        app.host.runUntil(() -> app.host.getService().getCallState() == VCService.CallState.IDLE);
        assertFalse(SoundUtil.isSoundPlaying());
    }

    @Test
    public void anIncomingCallRingsAndIsAnswered() throws Exception {
        conference.activate();
        conference.logInWithFriend("", "");

        // An invite request from the server, as FRIEND calling, with the room fields needed to
        // join.
        inviteFromFriend();
        OnRingingActivity ringing = (OnRingingActivity) app.host.runUntil(
                () -> app.host.current() instanceof OnRingingActivity);
        // The app answers the invite with its own invite-typed message; the first is 180, meaning
        // ringing.
        assertEquals(CONF_ID, conference.awaitSignal("invite").getString("conf_id"));
        assertEquals(180, conference.awaitSignal("invite").getInt("code"));
        assertTrue(SoundUtil.isSoundPlaying());
        // While ringing, the foreground notification says so, and its intent reopens the ringing
        // screen for FRIEND's CID.
        Notification notification = shadowOf(app.host.getService()).getLastForegroundNotification();
        assertEquals(app.app.getString(R.string.notification_ringing),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(FRIEND, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(OnRingingActivity.INTENT_PARAM_CID));

        conference.press(DialogInterface.BUTTON_POSITIVE);
        // optInt yields 0 while the last invite response has no code, so this waits until a 200
        // acceptance follows the 180.
        app.host.runUntil(() -> conference.awaitSignal("invite").optInt("code") == 200);
        conference.enterRoom();
        // Answering stops the ring tone.
        assertFalse(SoundUtil.isSoundPlaying());
    }

    @Test
    public void anIncomingCallIsRejected() throws Exception {
        // Rejecting needs no activation files, since no conference starts.
        conference.logInWithFriend("", "");

        inviteFromFriend();
        app.host.runUntil(() -> app.host.current() instanceof OnRingingActivity);
        conference.press(DialogInterface.BUTTON_NEGATIVE);

        // A 403 invite response is the rejection sent to the caller.
        app.host.runUntil(() -> conference.awaitSignal("invite").optInt("code") == 403);
        assertTrue(app.host.current() instanceof AudienceActivity);
        assertEquals(VCService.CallState.IDLE, app.host.getService().getCallState());
    }

    @Test
    public void autoAnswerAcceptsAnIncomingCallWithoutTheRingingScreen() throws Exception {
        conference.activate();
        // Saved before login so that the service finds auto answering already on when the invite
        // arrives.
        PreferenceManager.saveAutoAnswering(app.app, true);
        conference.logInWithFriend("", "");

        inviteFromFriend();

        // The acceptance (200) follows without OnRingingActivity being pressed.
        app.host.runUntil(() -> conference.awaitSignal("invite").optInt("code") == 200);
        conference.enterRoom();
    }

    @Test
    public void aConferenceEndedByTheRoomClosesTheScreenWithTheFinishedMessage() throws Exception {
        conference.inConference();

        // The shadow engine ends the conference as the room would.
        ShadowMibevoJniWrapper.endConference();

        conference.awaitDialogStarting(app.app.getString(R.string.message_conference_finished));
        assertTrue(app.host.current() instanceof AudienceActivity);
        // The service leaves ACTIVE, and the screen returns to AudienceActivity with the finished
        // message.
        assertEquals(VCService.ConferenceState.INACTIVE, app.host.getService().getConferenceState());
    }

    @Test
    public void aConferenceThatFailsToStartOffersTheErrorReport() throws Exception {
        conference.activate();
        AudienceActivity audience = conference.logInWithFriend("", "");
        conference.callFromList(audience, FRIEND, 0);
        conference.answerInvite();
        app.host.runUntil(() -> app.host.current() instanceof ConferenceActivity);

        conference.awaitSignal("join");
        // A 500 join response is the room failing after ConferenceActivity has opened.
        conference.signal("message_type", "response", "call_type", "join", "code", 500,
                "message_id", "conference.error.fatal", "message", "room failed");

        conference.awaitDialogStarting(app.app.getString(R.string.error_conference_could_not_start));
        assertTrue(app.host.current() instanceof AudienceActivity);
        // The positive button of the could-not-start dialog leads to the log report screen.
        conference.press(DialogInterface.BUTTON_POSITIVE);
        app.host.runUntil(() -> app.host.current() instanceof LogReportActivity);
    }

    @Test
    public void aFailedCallWithTheServiceDownOffersTheServiceStatus() throws Exception {
        AudienceActivity audience = conference.logInWithFriend("", "");
        // The status is set before the call, so the failure dialog can offer the service status
        // page.
        app.server.setServiceStatus("Conference", "down", "Video conference service");
        conference.callFromList(audience, FRIEND, 0);
        conference.awaitSignal("invite");
        // an acceptance that names no callee fails the invite
        conference.signalWithRoom("message_type", "response", "call_type", "invite", "code", 200, "conf_id", CONF_ID);

        conference.awaitDialogStarting(app.app.getString(R.string.error_common_service_status_error));
        // On the service-status dialog the negative button is the one that opens
        // ServiceStatusActivity.
        conference.press(DialogInterface.BUTTON_NEGATIVE);
        app.host.runUntil(() -> app.host.current() instanceof ServiceStatusActivity);
    }

    @Test
    public void anActiveConferenceIsRecordedInTheCallHistoryAndCalledAgainFromIt() throws Exception {
        ConferenceActivity screen = conference.inConference();
        screen.findViewById(R.id.conference_leave_button).performClick();
        conference.awaitSignal("leave");
        // The server's leave confirmation carries the session id and leave type that end the app's
        // side of the call.
        conference.signal("message_type", "response", "call_type", "leave", "code", 200,
                "conf_id", CONF_ID, "conf_session_id", "s1", "leave_type", 0);
        AudienceActivity audience = (AudienceActivity) app.host.runUntil(
                () -> app.host.current() instanceof AudienceActivity);
        // The dialog shown after returning to the audience screen is closed with its positive
        // button before the history is used.
        conference.press(DialogInterface.BUTTON_POSITIVE);

        ListView history = audience.findViewById(R.id.call_history_list);
        app.host.runUntil(() -> history.getCount() == 1);
        // The single history entry records FRIEND's CID.
        assertEquals(FRIEND, ((CallInfo) history.getItemAtPosition(0)).getCid());
        // Tapping the entry opens the same call dialog as the contact list, and item 0 calls
        // again.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        conference.chooseItem(audience, 0);

        // The redial shows up as a second invite.
        app.host.runUntil(() -> conference.signals("invite").size() == 2);
    }

    @Test
    public void theConferenceNotificationLeadsBackToTheConference() throws Exception {
        ConferenceActivity screen = conference.inConference();
        VCService service = app.host.getService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.app.getString(R.string.notification_conference_in_progress),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Going to the background mutes the camera, and the conference stays ACTIVE.
        app.host.pressHome();
        // in the background the camera sends nothing
        assertTrue(service.isCameraMute());

        // Following the notification's saved intent must bring back the same ConferenceActivity
        // instance, not a new one, and unmute the camera.
        app.host.follow(shadowOf(notification.contentIntent).getSavedIntent(), Duration.ZERO);

        assertSame(screen, app.host.current());
        assertFalse(service.isCameraMute());
        assertEquals(VCService.ConferenceState.ACTIVE, service.getConferenceState());
    }

    private void inviteFromFriend() {
        // A server invite request as FRIEND, with private false, so no code is asked for.
        conference.signalWithRoom("message_type", "request", "call_type", "invite", "from", FRIEND_JID,
                "conf_id", CONF_ID, "private", false);
    }

    /** Opens the dial pad, enters the CID and taps the item (0 call, 1 private call). */
    private void dial(AudienceActivity audience, String cid, int item) {
        audience.findViewById(R.id.dial_pad_button).performClick();
        // The dial pad opens as a DialogFragment tagged "direct call", so its dialog can only be
        // reached once the fragment exists.
        app.host.runUntil(() -> audience.getFragmentManager().findFragmentByTag("direct call") != null);
        DialogFragment dialog = (DialogFragment) audience.getFragmentManager()
                .findFragmentByTag("direct call");
        ((TextView) dialog.getDialog().findViewById(R.id.cid_edit)).setText(cid);
        ListView items = dialog.getDialog().findViewById(R.id.connection_dialog_button_list);
        // A null view suffices, because the item's position selects the action.
        items.performItemClick(null, item, item);
    }

    private void enterCode(String code) {
        // Another alert dialog may be the latest, so the wait also requires the code field to be
        // present.
        app.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.private_code_edit) != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.private_code_edit)).setText(code);
        // Pressing the positive button submits the entered code.
        conference.press(DialogInterface.BUTTON_POSITIVE);
    }
}
