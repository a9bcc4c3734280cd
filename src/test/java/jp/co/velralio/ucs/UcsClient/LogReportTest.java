/*
 * Checks log report uploads against the local server. A report sent from the menu screen must
 * reach the server as one zip that holds the app's log file. An account set for automatic upload
 * must send one report when the contact screen starts, and a second one after a conference error
 * ends a direct call. uploads counts the zip POSTs in the server's request log, and entries lists
 * the file names inside an uploaded zip.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class LogReportTest {

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void sentReportUploadsTheZippedLogFolder() throws IOException {
        Activity report = Screens.openMenu(app, app.logIn(), AudienceMenu.REPORT);
        report.findViewById(R.id.log_report_send_button).performClick();
        TextView message = report.findViewById(R.id.log_report_message);
        String finished = app.app.getString(R.string.settings_dialog_finished);
        // Waits until the message text becomes the finished string, which marks the upload as
        // done; contentEquals compares with the view's CharSequence without converting it.
        app.host.runUntil(() -> finished.contentEquals(message.getText()));

        // Exactly one upload is expected; its name comes from the server, and its zip entries are
        // read to find the log file.
        assertEquals(1, app.server.uploadNames().size());
        assertTrue(entries(app.server.upload(app.server.uploadNames().get(0))).contains("UCS.GD-Android.log"));
    }

    @Test
    public void accountWithAutomaticUploadSendsTheReportAfterAConferenceError() {
        // A separate account is registered and logged in through the login screen instead of the
        // shared test user, since this test depends on that account's automatic upload.
        app.server.addUser("999000000001", "password9", "Auto Upload", "オート");
        // Gives every media source empty info so the calling tone can play under the shadow media
        // player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        app.enter(app.launch(), "999000000001", "password9", false);
        Activity audience = app.completeLogin();
        // The contact screen sends one report as it starts, for such an account.
        app.host.runUntil(() -> uploads() == 1);

        // A direct call that the called side accepts, to a conference the conference service refuses.
        audience.findViewById(R.id.dial_pad_button).performClick();
        // Waits for the dial pad dialog specifically, recognised by its cid_edit field, since the
        // latest dialog could be another one.
        app.host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cid_edit) != null);
        Dialog dial = ShadowDialog.getLatestDialog();
        ((TextView) dial.findViewById(R.id.cid_edit)).setText("100000000002");
        // Taps the first entry of the dialog's button list to place the direct call, which
        // produces the first sendMessage.
        Screens.tapPosition(dial.findViewById(R.id.connection_dialog_button_list), 0);
        app.host.runUntil(() -> app.xmpp.sent("sendMessage").size() == 1);
        // Plays the called side accepting and then reporting the conference ready with its id; the
        // app answers that with a second message.
        app.xmpp.message("100000000002@localhost/UCS", "{\"protocol\":\"event\",\"body\":{\"name\":\"accept_by_cid\"}}");
        app.xmpp.message("100000000002@localhost/UCS", "{\"protocol\":\"event\",\"body\":"
                + "{\"name\":\"connect_by_cid_ready\",\"conf_id\":\"conf-1@conference.localhost\"}}");
        app.host.runUntil(() -> app.xmpp.sent("sendMessage").size() == 2);
        // The conference service replies with an error message, which should end the call and
        // cause the second automatic upload.
        app.xmpp.message("conference.localhost", "{\"message_type\":\"error\","
                + "\"message_id\":\"CONFERENCE_ERROR_STATE_ANOTHER\",\"message\":\"busy\"}");

        app.host.runUntil(() -> uploads() == 2);
        assertEquals(VCService.CallState.IDLE, app.host.getService().getCallState());
    }

    private int uploads() {
        int uploads = 0;
        for (String request : app.server.requests()) {
            // Counts only requests logged as POSTs under /logupload/ that end in .zip; every other
            // request adds 0.
            uploads += request.startsWith("POST /logupload/") && request.endsWith(".zip") ? 1 : 0;
        }
        return uploads;
    }

    /** The names of the files in the zip, without their folders. */
    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Keeps the part after the last slash, so "logs/UCS.GD-Android.log" gives
                // "UCS.GD-Android.log"; a name with no slash gets lastIndexOf -1, so +1 keeps it
                // whole.
                names.add(entry.getName().substring(entry.getName().lastIndexOf('/') + 1));
            }
        }
        return names;
    }
}
