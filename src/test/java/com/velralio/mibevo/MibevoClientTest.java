/*
 * Drives the MibevoClient returned by getInstance through its listener under Robolectric, turning
 * every callback into a short label on a blocking queue so each test can wait for the answers in
 * the order they arrive. setUp gives the client the same application info and log settings each
 * time and registers the listener, and tearDown removes the listener and disposes the client. One
 * test shows that a refused login and license activation leave the client unactivated, while three
 * files in the app's files directory make it activated. The other shows the order of events across
 * login, joining and sign-off.
 */
package com.velralio.mibevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velralio.vc.Conference;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MibevoClient with the media engine's stand-in behind it (ShadowMibevoJniWrapper). */
@RunWith(RobolectricTestRunner.class)
public class MibevoClientTest {

    /**
     * Unbounded and thread-safe, so callbacks from any thread can add to it while the test thread
     * blocks in next(). Each event is a fixed label, and only the sign-in result is carried along.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final MibevoClient.Listener listener = new MibevoClient.Listener() {
        public void onInitialized() { events.add("initialized"); }
        public void onSignIn(boolean successful) { events.add("signIn " + successful); }
        public void onConferenceActivated() { events.add("conferenceActivated"); }
        public void onParticipantsChanged(int participantsNumber) { events.add("participantsChanged"); }
        public void onError(int errorCode) { events.add("error"); }
        public void onShareStateChanged(boolean isShareStart) { events.add("shareStateChanged"); }
        public void onLicenseActivated() { events.add("licenseActivated"); }
        public void onSignedOut() { events.add("signedOut"); }
        public void onConferenceEnded() { events.add("conferenceEnded"); }
        public void onConferenceDisconnecting() { events.add("conferenceDisconnecting"); }
        public void onRequestParticipantName(String participantId) { events.add("requestParticipantName"); }
        public void onParticipantDoubleTapped(String participantId, int state) { events.add("participantDoubleTapped"); }
    };
    private MibevoClient client;
    private File filesDir;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        filesDir = activity.getFilesDir();
        // The client comes from getInstance rather than a constructor, so every test applies the
        // application info, the log parameters and the listener here, and tearDown undoes them.
        client = MibevoClient.getInstance();
        // as ConferencePrepared sets it up
        client.setApplicationInfo(activity, activity, filesDir.getAbsolutePath());
        // The log directory is the files path with a trailing slash, while setApplicationInfo
        // above gets the same path without one.
        client.setMibevoInfo(new MibevoLogParam(filesDir.getAbsolutePath() + "/", 1, "mibevo",
                        Conference.VideoConferenceLogLevel.INFO),
                0, false, true, false, Conference.ImageConversionType.NORMAL, 0);
        client.addListener(listener);
    }

    @After
    public void tearDown() {
        client.removeListener(listener);
        client.dispose();
    }

    @Test
    public void theEngineRefusesActivationAndTheFilesAloneMakeTheClientActivated() throws Exception {
        assertFalse(client.isActivated());
        client.initialize();
        assertEquals("initialized", next());

        // RegisterLicenseLoggingIn's portal login, then LicenseActivating's activation
        client.logIn("https://localhost:18080/portal", "licence-id", "licence-password");
        // The portal login and the license activation both answer through onSignIn, so each
        // refusal arrives as the same "signIn false" event.
        assertEquals("signIn false", next());
        client.activeLicense();
        assertEquals("signIn false", next());
        assertFalse(client.isActivated());

        // With s1 and s2 present the client is still not activated, and it turns activated once s3
        // exists too, even though the engine refused both requests.
        writeActivationFile("s1");
        writeActivationFile("s2");
        assertFalse(client.isActivated());
        writeActivationFile("s3");
        assertTrue(client.isActivated());
    }

    @Test
    public void theEngineAnswersInItsOrder() throws Exception {
        // Unlike the first test, this one starts with all three files already present.
        writeActivationFile("s1");
        writeActivationFile("s2");
        writeActivationFile("s3");

        client.initialize();
        assertEquals("initialized", next());
        client.logIn("https://localhost:18080/portal", "room-user", "room-password");
        assertEquals("signIn true", next());
        // the conference server joins the signed-in endpoint to the room
        ShadowMibevoJniWrapper.joinConference();
        assertEquals("conferenceActivated", next());
        client.signOff();
        // signOff yields two events in a fixed order: the conference ends before the sign-out is
        // reported.
        assertEquals("conferenceEnded", next());
        assertEquals("signedOut", next());
    }

    /**
     * Returns null after five seconds with no event, so a missing callback fails the assertEquals
     * instead of hanging the test.
     */
    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private void writeActivationFile(String name) throws IOException {
        // createNewFile returns false when the file already exists, so this assertion also catches
        // a file left in the directory.
        assertTrue(new File(filesDir, name).createNewFile());
    }
}
