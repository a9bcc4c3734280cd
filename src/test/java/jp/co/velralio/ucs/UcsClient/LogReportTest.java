package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.velralio.session.XmppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        app.host.runUntil(() -> finished.contentEquals(message.getText()));

        assertEquals(1, app.server.uploadNames().size());
        assertTrue(entries(app.server.upload(app.server.uploadNames().get(0))).contains("UCS.GD-Android.log"));
    }

    @Test
    public void accountWithAutomaticUploadSendsTheReportByItself() throws IOException {
        app.server.addUser("999000000001", "password9", "Auto Upload", "オート");
        app.enter(app.launch(), "999000000001", "password9", false);
        app.completeLogin();

        app.host.runUntil(() -> !app.server.uploadNames().isEmpty());
        assertTrue(entries(app.server.upload(app.server.uploadNames().get(0))).contains("UCS.GD-Android.log"));
    }

    /** The names of the files in the zip, without their folders. */
    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName().substring(entry.getName().lastIndexOf('/') + 1));
            }
        }
        return names;
    }
}
