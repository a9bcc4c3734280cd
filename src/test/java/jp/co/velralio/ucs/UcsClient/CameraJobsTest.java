/*
 * Tests camera choice on the preview screen and its saved CameraType. Before each test
 * ShadowCamera gets a back camera (id 0) and a front camera (id 1). UsbCameraFixture plugs in a
 * UVC camera by vendor and product id. The tests open the preview from the drawer menu and give it
 * a surface, then check which camera previews, the rows of the camera list, and what
 * PreferenceManager stores. They also check that the choice resets at login and at conference end,
 * and that the USB-attached activity finishes while the service opens the camera.
 */
package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velralio.session.XmppDriver;
import com.velralio.uvc.UsbCameraFixture;
import com.velralio.uvc.UvcCameraClient;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ucs.UcsClient.CameraHolder.CameraType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class})
public class CameraJobsTest {
    // The ids double as ShadowCamera's camera ids, so the last-opened id tells which camera
    // previews.
    private static final int BACK_ID = 0;
    private static final int FRONT_ID = 1;

    @Rule
    public final LocalApp app = new LocalApp();

    // It is shared by the tests, but each test plugs its camera in itself.
    private final UsbCameraFixture usb = new UsbCameraFixture();

    // The LocalApp rule wraps @Before methods, so the cameras are registered after the app is set
    // up and before any test logs in.
    @Before
    public void builtInCameras() {
        addCamera(BACK_ID, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT_ID, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Opens the camera preview from the menu and gives its TextureView a surface, as drawing would. */
    private Activity openPreview(Activity audience) {
        Activity preview = Screens.openMenu(app, audience, AudienceMenu.CAMERA_PREVIEW);
        TextureView texture = preview.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // The listener is called directly because nothing draws under Robolectric, and the tests
        // expect a camera previewing only after this call.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        return preview;
    }

    /** The rows of the camera list, a disabled row marked with "(off)". */
    private static List<String> cameraRows(Activity preview) {
        ListAdapter rows = ((ListView) preview.findViewById(R.id.select_camera_list)).getAdapter();
        List<String> names = new ArrayList<>();
        // Before the list is filled its adapter is null, and the null guard then yields an empty
        // list rather than failing.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            names.add(rows.getItem(i) + (rows.isEnabled(i) ? "" : " (off)"));
        }
        return names;
    }

    private boolean uvcCameraConnected() {
        try {
            // The IOException is rethrown as an AssertionError so that this check can serve as a
            // runUntil condition.
            return app.host.getService().isCameraConnected();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void pick(Activity preview, int row) {
        ((ListView) preview.findViewById(R.id.select_camera_list)).performItemClick(null, row, row);
    }

    @Test
    public void previewShowsTheChosenBuiltInOrUvcCameraAndSavesTheChoice() {
        Activity preview = openPreview(app.logIn());
        // The camera is read through reflection from the preview's mCameraHolder, so that its
        // shadow can report previewing and, later, release.
        Camera shown = ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "mCameraHolder"), "camera");
        assertTrue(shadowOf(shown).isPreviewing());
        // With no saved choice the front camera opens first.
        assertEquals(FRONT_ID, ShadowCamera.getLastOpenedCameraId());

        preview.findViewById(R.id.switch_camera_button).performClick();
        String front = app.app.getString(R.string.front_camera);
        String rear = app.app.getString(R.string.rear_camera);
        // Before any USB camera is attached the list has three rows: the theta row, shown
        // disabled, then front and rear.
        assertEquals(Arrays.asList(app.app.getString(R.string.theta_camera) + " (off)", front, rear),
                cameraRows(preview));

        usb.plugIn(0x1234, 0x5678);
        List<String> withUvc = Arrays.asList(app.app.getString(R.string.uvc_camera), front, rear);
        // Once the UVC camera is attached, its row replaces the disabled one at index 0.
        app.host.runUntil(() -> cameraRows(preview).equals(withUvc));
        pick(preview, 0);
        // A preview frame from the fixture shows that the UVC camera is actually streaming.
        app.host.runUntil(() -> UsbCameraFixture.previewFrame() != null);
        assertEquals(CameraType.UVC, PreferenceManager.loadCameraType(app.app));

        // Row 2 is the rear camera, and switching to it must release the front camera and stop the
        // UVC preview.
        pick(preview, 2);
        app.host.runUntil(() -> ShadowCamera.getLastOpenedCameraId() == BACK_ID);
        assertTrue(shadowOf(shown).isReleased());
        assertFalse(UvcCameraClient.getInstance().isPreviewStarted());
        assertEquals(CameraType.BACK, PreferenceManager.loadCameraType(app.app));
    }

    @Test
    public void cameraChoiceIsResetAtLoginAndWhenAConferenceEnds() {
        PreferenceManager.saveCameraType(app.app, CameraType.UVC);
        // Logging in discards the saved UVC choice and restores FRONT.
        AudienceActivity audience = (AudienceActivity) app.logIn();
        assertEquals(CameraType.FRONT, PreferenceManager.loadCameraType(app.app));

        PreferenceManager.saveCameraType(app.app, CameraType.BACK);
        // ConferenceActivity's result as Android hands it back once the conference has ended.
        audience.onActivityResult(AudienceActivity.CONFERENCE_START_REQUEST_CODE,
                ConferenceActivity.RESULT_CODE_FINISHED, null);
        assertEquals(CameraType.FRONT, PreferenceManager.loadCameraType(app.app));
    }

    @Test
    public void uvcRowCarriesTheCameraButtonNameFromTheUpdateCheckDocumentAndCanBePicked() throws Exception {
        // The device_id matches the vendor and product ids plugged in below, so the UVC row takes
        // its camera_button display name from this entry.
        app.server.addSupportDevice(new JSONObject("{device_id: 'VID_1234&PID_5678&', perspective_type: 'normal',"
                + " uvc_version: '1.1', image_format: 'mjpeg', width: 640, height: 480,"
                + " display_name: {camera_button: 'Desk camera'}}"));
        Activity preview = openPreview(app.logIn());
        usb.plugIn(0x1234, 0x5678);
        // The row name is read only after the service has connected the camera.
        app.host.runUntil(this::uvcCameraConnected);

        preview.findViewById(R.id.switch_camera_button).performClick();
        assertEquals("Desk camera", cameraRows(preview).get(0));
        pick(preview, 0);

        assertEquals(CameraType.UVC, PreferenceManager.loadCameraType(app.app));
        preview.findViewById(R.id.switch_camera_button).performClick();
        // Reopening the list checks the saved UVC row again.
        assertEquals(0, ((ListView) preview.findViewById(R.id.select_camera_list)).getCheckedItemPosition());
    }

    @Test
    public void attachedUsbCameraStartsTheActivityThatFinishesAtOnceWhileTheServiceOpensIt() throws Exception {
        app.logIn();
        Intent attached = usb.plugIn(0x1234, 0x5678);

        List<ResolveInfo> handlers = app.app.getPackageManager().queryIntentActivities(attached, 0);
        // The package manager resolves the attach intent to UsbDeviceAttachedActivity first.
        assertEquals(UsbDeviceAttachedActivity.class.getName(), handlers.get(0).activityInfo.name);
        Activity started = app.host.follow(new Intent(attached).setClassName(app.app, handlers.get(0).activityInfo.name),
                Duration.ZERO);

        assertTrue(started instanceof UsbDeviceAttachedActivity);
        // The activity finishes at once, and the service goes on to connect the camera afterwards.
        assertTrue(started.isFinishing());
        app.host.runUntil(this::uvcCameraConnected);
    }
}
