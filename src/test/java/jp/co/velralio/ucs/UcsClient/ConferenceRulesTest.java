/*
 * Pins down, one area per test, the rules the conference jobs use. Peer messages are built and
 * read back by the matching parsers. ConferenceError and detail pairs are mapped to texts and
 * handling flags. VCService call states are checked against the tone and the foreground
 * notification. Camera ids are checked against the device's cameras. Service tests create
 * VCService through a Robolectric ServiceController kept in a field, and destroyService tears it
 * down after each test.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.velralio.vc.CameraController;
import com.velralio.vc.ConferenceDetailError;
import com.velralio.vc.ConferenceError;
import com.velralio.vc.Contact;
import com.velralio.vc.Message;
import com.velralio.vc.Session;

import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteRequestMessageBuilder;
import jp.co.velralio.ucs.UcsClient.all_mute.AllMuteRequestMessageParser;
import jp.co.velralio.ucs.UcsClient.error.ConferenceErrorUtil;
import jp.co.velralio.ucs.UcsClient.resend_request.ReceiveResendRequestMessageParser;
import jp.co.velralio.ucs.UcsClient.resend_request.ResendRequestMessageBuilder;
import jp.co.velralio.ucs.UcsClient.state_query.ReceiveStateQueryMessageParser;
import jp.co.velralio.ucs.UcsClient.state_query.ReceiveStateQueryReplyMessageParser;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryMessageBuilder;
import jp.co.velralio.ucs.UcsClient.state_query.StateQueryReplyMessageBuilder;
import jp.co.velralio.ucs.UcsClient.util.SoundUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The rules the conference jobs rest on: peer request messages, error texts, call states, camera ids. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEncryptionUtil.class)
public class ConferenceRulesTest {

    /**
     * The same cid is used as the sender in each builder and as the reader's own id in each
     * parser.
     */
    private static final String CID = "100000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by service(). It stays null in tests that never create the service, and
     * destroyService checks for that.
     */
    private ServiceController<VCService> service;

    @Test
    public void peerRequestMessagesAreBuiltAndReadBack() throws Exception {
        Message allMute = new AllMuteRequestMessageBuilder().build(CID);
        assertEquals("event", allMute.getProtocol());
        assertTrue(new AllMuteRequestMessageParser(CID, allMute).isAllMuteRequest());
        // The all-mute builder takes only a cid, and the parser reads its message as not
        // user-executed.
        assertFalse(new AllMuteRequestMessageParser(CID, allMute).isUserExecuted());

        Message query = new StateQueryMessageBuilder().build(CID);
        assertTrue(new ReceiveStateQueryMessageParser(CID, query).isStateQueryMessage());
        // One query message passes both checks of the query parser, while the reply parser rejects
        // it.
        assertTrue(new ReceiveStateQueryMessageParser(CID, query).isAllMuteRequest());
        assertFalse(new ReceiveStateQueryReplyMessageParser(CID, query).isQueryStateResultMessage());
        // an omitted column is read as false, whatever value was given for it
        Message reply = new StateQueryReplyMessageBuilder().build(CID, true, false, true);
        // The whole body is compared as a string, so the test also fixes the key order: name, cid,
        // then mute_all.
        assertEquals("{\"name\":\"response_state\",\"cid\":\"" + CID + "\",\"mute_all\":true}", reply.getBody().toString());
        assertTrue(new ReceiveStateQueryReplyMessageParser(CID, reply).isAllMuteConference());
        Message omitted = new StateQueryReplyMessageBuilder().build(CID, true, true, false);
        assertFalse(new ReceiveStateQueryReplyMessageParser(CID, omitted).isAllMuteConference());
        assertFalse(new ReceiveStateQueryReplyMessageParser(CID, omitted).isRecordingExecuted());

        Message resend = new ResendRequestMessageBuilder().build(CID, false);
        // With false, the builder leaves the mute_all key out rather than writing false.
        assertFalse(resend.getBody().has("mute_all"));
        // Both resend messages read as recording resend requests. Only the one built with true
        // also reads as an all-mute resend request.
        assertTrue(new ReceiveResendRequestMessageParser(CID, resend).isRecordingResendRequest());
        assertFalse(new ReceiveResendRequestMessageParser(CID, resend).isAllMuteResendRequest());
        assertTrue(new ReceiveResendRequestMessageParser(CID, new ResendRequestMessageBuilder().build(CID, true))
                .isAllMuteResendRequest());
        // A message with another name, here the all-mute request, is not taken as a resend
        // request.
        assertFalse(new ReceiveResendRequestMessageParser(CID, allMute).isResendRequest());
    }

    @Test
    public void conferenceErrorsMapToTheirTextsAndHandling() {
        // INVITE_FAILED with TIME_OUT has a text of its own instead of the error's general one.
        assertEquals(app.getString(R.string.error_contact_invite_timeout),
                ConferenceErrorUtil.getMessage(app, ConferenceError.INVITE_FAILED, ConferenceDetailError.TIME_OUT));
        // an unlisted detail falls back to the error's own text; an unlisted error has none
        assertEquals(app.getString(R.string.error_contact_join_failed),
                ConferenceErrorUtil.getMessage(app, ConferenceError.JOIN_FAILED, ConferenceDetailError.NETWORK_ERROR));
        // This overload takes no detail, and for CREATE_ROOM_FAILED it returns the empty string.
        assertEquals("", ConferenceErrorUtil.getMessage(app, ConferenceError.CREATE_ROOM_FAILED));

        // the service status is checked for the listed keys only, detail included
        assertTrue(ConferenceErrorUtil.isErrorCheckServiceConnectError(ConferenceError.INVITE_FAILED, null));
        // For INVITE_FAILED, whether the status is checked depends on the detail: null yields
        // true, TIME_OUT yields false. START_CONFERENCE_FAILED yields true even with TIME_OUT.
        assertFalse(ConferenceErrorUtil.isErrorCheckServiceConnectError(ConferenceError.INVITE_FAILED, ConferenceDetailError.TIME_OUT));
        assertTrue(ConferenceErrorUtil.isErrorCheckServiceConnectError(ConferenceError.START_CONFERENCE_FAILED, ConferenceDetailError.TIME_OUT));
        // Report sending is off for INVITE_FAILED with TIME_OUT but stays on for
        // START_CONFERENCE_FAILED without a detail.
        assertTrue(ConferenceErrorUtil.isSendReportDisable(ConferenceError.INVITE_FAILED, ConferenceDetailError.TIME_OUT));
        assertFalse(ConferenceErrorUtil.isSendReportDisable(ConferenceError.START_CONFERENCE_FAILED, null));
        assertTrue(ConferenceErrorUtil.isErrorReportDisplayError(ConferenceError.START_CONFERENCE_FAILED));
        assertFalse(ConferenceErrorUtil.isErrorReportDisplayError(ConferenceError.JOIN_FAILED));
        // A private conference is recognised only with the private-code-mismatch detail, not with
        // JOIN_FAILED and no detail.
        assertTrue(ConferenceErrorUtil.isPrivateConferenceError(ConferenceError.JOIN_FAILED,
                ConferenceDetailError.CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH));
        assertFalse(ConferenceErrorUtil.isPrivateConferenceError(ConferenceError.JOIN_FAILED, null));
        // START_CONFERENCE_FAILED leaves out name and cid only when no detail is given. With
        // TIME_OUT it does not.
        assertTrue(ConferenceErrorUtil.isConferenceErrorWithoutNameAndCid(ConferenceError.START_CONFERENCE_FAILED, null));
        assertFalse(ConferenceErrorUtil.isConferenceErrorWithoutNameAndCid(ConferenceError.START_CONFERENCE_FAILED,
                ConferenceDetailError.TIME_OUT));
        assertTrue(ConferenceErrorUtil.isIgnoreConferenceError(ConferenceError.GET_ATTENDEE_LIST_FAILED));
    }

    @Test
    public void callStatesPlayTheirTonesAndSwapTheNotification() {
        // Run before service() creates VCService, so the call states below have tones to play.
        ConferenceFixture.playTones();
        VCService service = service();

        service.setCallState(VCService.CallState.INVITING);
        assertTrue(SoundUtil.isSoundPlaying());
        // Moving from INVITING to JOINING stops the inviting tone.
        service.setCallState(VCService.CallState.JOINING);
        assertFalse(SoundUtil.isSoundPlaying());

        // Set to IDLE before onRinging, which itself moves the state to RINGING.
        service.setCallState(VCService.CallState.IDLE);
        service.onRinging(new Contact.Builder().cid("100000000002").name("Hanako").nameKana("")
                .presenceStateType(Session.PresenceStateType.AVAILABLE).build());
        assertEquals(VCService.CallState.RINGING, service.getCallState());
        assertTrue(SoundUtil.isSoundPlaying());
        // While ringing, the foreground notification shows the ringing text.
        assertEquals(app.getString(R.string.notification_ringing), notificationText(service));
        // leaving RINGING puts the logged-in notification back
        service.setCallState(VCService.CallState.IDLE);
        assertFalse(SoundUtil.isSoundPlaying());
        assertEquals(app.getString(R.string.notification_logged_in), notificationText(service));
    }

    @Test
    public void cameraIdsOutsideTheDevicesCamerasAreRefused() throws Exception {
        ConferenceFixture.addCameras();
        VCService service = service();

        // two built-in cameras and, after them, the USB camera
        assertEquals(3, service.getNumberOfCameras());
        assertEquals(CameraController.CameraType.FRONT, service.getCameraType(1));
        assertEquals(CameraController.CameraType.UVC, service.getCameraType(2));
        // Both ids fall just outside the valid range, 0 to 2 for three cameras. Each of the three
        // calls must throw IllegalArgumentException, and fail runs only if a call returns
        // normally.
        for (int id : new int[] {-1, 3}) {
            try {
                service.getCameraType(id);
                fail("camera " + id);
            } catch (IllegalArgumentException expected) {
            }
            try {
                service.setCameraDevice(id);
                fail("camera " + id);
            } catch (IllegalArgumentException expected) {
            }
            try {
                service.switchFromMuteToAnotherCamera(id);
                fail("camera " + id);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Only creates the service, with no start or bind, and keeps the controller so destroyService
     * can end its lifecycle.
     */
    private VCService service() {
        service = Robolectric.buildService(VCService.class).create();
        return service.get();
    }

    @After
    public void destroyService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Reads the text extra of the notification most recently passed to startForeground. It assumes
     * such a notification exists and has a text.
     */
    private static String notificationText(VCService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
