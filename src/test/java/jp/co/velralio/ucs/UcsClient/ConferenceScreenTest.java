/*
 * Drives the controls of ConferenceActivity under Robolectric and checks what reached VCService
 * and ShadowMibevoJniWrapper. Each test enters a conference through ConferenceFixture and clicks
 * views. Where an effect is asynchronous it waits with app.host.runUntil, then asserts service or
 * engine state. Dialogs are looked up by the fragment tags "vr_view" and "alert_dialog". The USB
 * camera fixture is kept in a field so that closeUsbCamera can close it after every test.
 */
package jp.co.velralio.ucs.UcsClient;

import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.CONF_ID;
import static jp.co.velralio.ucs.UcsClient.ConferenceFixture.FRIEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.mibevo.ShadowMibevoJniWrapper;
import com.velralio.session.XmppDriver;
import com.velralio.uvc.UsbCameraFixture;
import com.velralio.vc.CameraController;
import com.velralio.vc.Conference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import telvezo.usb.UvcFunc;

import java.io.IOException;

/** The conference screen's controls, with the engine stand-in keeping what they set. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class ConferenceScreenTest {

    @Rule
    public final LocalApp app = new LocalApp();
    private final ConferenceFixture conference = new ConferenceFixture(app);
    private final UsbCameraFixture usbCamera = new UsbCameraFixture();

    @Test
    public void muteButtonsMuteTheMicrophoneTheSpeakerAndTheCamera() throws Exception {
        ConferenceActivity screen = conference.inConference();
        VCService service = app.host.getService();

        screen.findViewById(R.id.mic_mute_button).performClick();
        screen.findViewById(R.id.speaker_mute_button).performClick();
        screen.findViewById(R.id.camera_mute_button).performClick();

        assertTrue(service.isMicrophoneMute());
        assertTrue(service.isSpeakerMute());
        assertTrue(service.isCameraMute());
        // A second click on the same button switches the microphone back on, so each button
        // toggles.
        screen.findViewById(R.id.mic_mute_button).performClick();
        assertFalse(service.isMicrophoneMute());
    }

    @Test
    public void theVrModeChosenInTheMenuSetsTheEngineAndItsViewMode() throws Exception {
        ConferenceActivity screen = conference.inConference();
        ShadowMibevoJniWrapper engine = ShadowMibevoJniWrapper.current();
        // Right after entering, the engine is in SHARE_PINP view mode with 4 views shown.
        assertEquals(Conference.ViewMode.SHARE_PINP.ordinal(), engine.getViewMode());
        assertEquals(4, engine.getShowViewNum());

        screen.findViewById(R.id.conference_menu_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conference_menu_layout).getVisibility());
        ((View) screen.findViewById(R.id.menu_sub_text).getParent()).performClick();
        app.host.runUntil(() -> screen.getFragmentManager().findFragmentByTag("vr_view") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getFragmentManager()
                .findFragmentByTag("vr_view")).getDialog();
        // Picks list position 2. The asserts below show that this is TWO_EYES.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The VR mode is applied asynchronously after OK, so the test waits until it leaves OFF.
        app.host.runUntil(() -> engine.getVRMode() != Conference.VRMode.OFF.ordinal());

        assertEquals(Conference.VRMode.TWO_EYES.ordinal(), engine.getVRMode());
        // Choosing a VR mode also moves the engine to the VR view mode and shows the VR controls.
        assertEquals(Conference.ViewMode.SHARE_IN_VR_VIEW_PINP.ordinal(), engine.getViewMode());
        assertEquals(app.app.getString(R.string.two_eyes),
                ((TextView) screen.findViewById(R.id.menu_sub_text)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vr_control_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aParticipantIsPinnedThenHiddenFromTheParticipantsList() throws Exception {
        app.server.addAttendee(CONF_ID, LocalApp.CID + "@localhost", "p1");
        app.server.addAttendee(CONF_ID, FRIEND + "@localhost", "p2");
        ConferenceActivity screen = conference.inConference();
        // Tells the engine there are two participants, matching the two attendees added above.
        ShadowMibevoJniWrapper.changeParticipants(2);
        VCService service = app.host.getService();

        conference.tap(screen.findViewById(R.id.attendee_list_button));
        ListView attendees = screen.findViewById(R.id.attendee_list);
        // The list fills asynchronously, so the test waits until both attendees have rows.
        app.host.runUntil(() -> attendees.getCount() == 2);
        View row = row(attendees, FRIEND);
        row.findViewById(R.id.video_setting).performClick();
        pressInSettingDialog(screen, R.id.priority_display_button);
        app.host.runUntil(() -> isDisplayPriority(service));
        // The row is looked up again, since row() builds a fresh view from the adapter and so
        // reflects the list after pinning.
        row(attendees, FRIEND).findViewById(R.id.video_setting).performClick();
        pressInSettingDialog(screen, R.id.video_hidden_button);

        assertTrue(service.isVideoHidden(FRIEND));
        // Hiding a participant's video also removes its display priority.
        assertFalse(service.isDisplayPriority(FRIEND));
    }

    @Test
    public void theBandwidthIndicatorShowsTheEnginesRates() throws Exception {
        ConferenceActivity screen = conference.inConference();
        TextView send = screen.findViewById(R.id.bandwidth_send_text);

        // The send text is empty until the first rate update arrives.
        app.host.runUntil(() -> send.getText().length() > 0);

        // The expected text is whatever BandwidthUtil formats for a rate of 0.
        assertEquals(BandwidthUtil.getBandwidthText(0), send.getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void leavingEndsTheConferenceAndTellsItHasFinished() throws Exception {
        ConferenceActivity screen = conference.inConference();

        conference.tap(screen.findViewById(R.id.conference_leave_button));
        assertEquals(CONF_ID, conference.awaitSignal("leave").getString("conf_id"));
        // Plays the server's successful (200) reply to the leave request for this conference.
        conference.signal("message_type", "response", "call_type", "leave", "code", 200,
                "conf_id", CONF_ID, "conf_session_id", "s1", "leave_type", 0);

        conference.awaitDialogStarting(app.app.getString(R.string.message_conference_finished));
        // After the finished dialog the app is back on AudienceActivity, and the service reports
        // the conference as INACTIVE.
        assertTrue(app.host.current() instanceof AudienceActivity);
        assertEquals(VCService.ConferenceState.INACTIVE, app.host.getService().getConferenceState());
    }

    @Test
    public void theCameraSwitchReachesAUsbCameraConnectedDuringTheConference() throws Exception {
        ConferenceFixture.addCameras();
        ConferenceActivity screen = conference.inConference();
        View switchCamera = screen.findViewById(R.id.conference_switch_camera_button);
        VCService service = app.host.getService();
        switchCamera.performClick();
        switchCamera.performClick();
        // Without a USB camera connected its id (2) is skipped.
        assertEquals(1, service.getCurrentCameraDeviceId());
        assertFalse(service.isCameraConnected());

        // Connecting a USB camera during the conference makes isCameraConnected true, so the next
        // click can reach id 2.
        usbCamera.open(0x1234, 0x5678, 0x0110, new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 640, 480, 333333));
        assertTrue(service.isCameraConnected());
        switchCamera.performClick();

        assertEquals(2, service.getCurrentCameraDeviceId());
        assertEquals(CameraController.CameraType.UVC, service.getCameraType(2));
    }

    @After
    public void closeUsbCamera() {
        usbCamera.close();
    }

    // Turns the checked IOException into an AssertionError so the call fits runUntil's boolean
    // lambda.
    private boolean isDisplayPriority(VCService service) {
        try {
            return service.isDisplayPriority(FRIEND);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // Builds each row through the adapter, with no view to reuse, and returns the first row whose
    // participant_cid text equals cid. Throws AssertionError if no row matches.
    private static View row(ListView list, String cid) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (cid.equals(((TextView) row.findViewById(R.id.participant_cid)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + cid);
    }

    // Waits for the setting dialog to appear and clicks the given button in it. It then waits
    // until the fragment under that tag is no longer this dialog, so the next call finds a new
    // one.
    private void pressInSettingDialog(ConferenceActivity screen, int button) {
        app.host.runUntil(() -> screen.getFragmentManager().findFragmentByTag("alert_dialog") != null);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager()
                .findFragmentByTag("alert_dialog");
        dialog.getDialog().findViewById(button).performClick();
        app.host.runUntil(() -> screen.getFragmentManager().findFragmentByTag("alert_dialog") != dialog);
    }
}
