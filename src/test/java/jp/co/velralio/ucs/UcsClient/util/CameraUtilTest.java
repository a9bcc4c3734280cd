/*
 * Checks how CameraUtil.getCameraButtonText names the camera button from what a service reports
 * about the connected camera. With nothing opened it expects theta_camera. With a UVC camera
 * opened it expects uvc_camera. Once support info has an entry for that device, it expects the
 * entry's display_name.camera_button.
 */
package jp.co.velralio.ucs.UcsClient.util;

import static org.junit.Assert.assertEquals;

import com.velralio.uvc.UsbCameraFixture;
import com.velralio.uvc.UvcCameraClient;

import java.util.Map;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.VCService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvezo.usb.UvcFunc;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {
    /**
     * Each test gets its own fixture, closed again in detach.
     */
    private final UsbCameraFixture camera = new UsbCameraFixture();

    @After
    public void detach() {
        camera.close();
    }

    /** The service's two answers come from the client, as through CameraController and ConferenceContext. */
    private static VCService serviceOver(UvcCameraClient client) {
        // Only the two camera queries are overridden, so CameraUtil sees whatever the given client
        // reports.
        return new VCService() {
            @Override
            public boolean isCameraConnected() {
                return client.isCameraConnected();
            }

            @Override
            public Map<String, String> getConnectedCameraDisplayInfo() {
                return client.getConnectedCameraDisplayInfo();
            }
        };
    }

    @Test
    public void theCameraButtonIsNamedAfterTheConnectedCamera() throws Exception {
        // Before open, the fixture's own client is asked, and the theta_camera label is expected.
        assertEquals(camera.app.getString(R.string.theta_camera),
                CameraUtil.getCameraButtonText(camera.app, serviceOver(camera.client)));

        // The support info's device_id below, VID_05CA&PID_2711&, carries these two ids; the test
        // expects that entry to match this camera.
        UvcCameraClient client = camera.open(0x05CA, 0x2711, 0x0110,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1280, 720, 333333));
        assertEquals(camera.app.getString(R.string.uvc_camera),
                CameraUtil.getCameraButtonText(camera.app, serviceOver(client)));

        // Until this call the opened camera falls back to the generic uvc_camera label checked
        // above.
        client.setSupportCameraInfo(new JSONObject("{support_device: [{device_id: 'VID_05CA&PID_2711&',"
                + " perspective_type: 'dual_fisheye', uvc_version: '1.1', image_format: 'mjpeg',"
                + " display_name: {camera_button: 'THETA S'}}]}"));
        assertEquals("THETA S", CameraUtil.getCameraButtonText(camera.app, serviceOver(client)));
    }
}
