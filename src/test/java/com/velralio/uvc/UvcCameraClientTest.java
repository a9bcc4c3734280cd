/*
 * Drives UvcCameraClient against one camera played by UsbCameraFixture: each test opens it with
 * vendor and product ids, a UVC version and a list of formats, then checks what the client
 * reports. getCapability() returns the raw formats in the order the driver gave them.
 * getCapability(Context) and getSelectCameraInfo filter them into modes, which the modes helper
 * turns into strings such as "MJPEG 640x480@30" so a whole list compares in one assertion. The
 * fixture's close after each test destroys the client, so the next test's getInstance yields a
 * fresh one.
 */
package com.velralio.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import telvezo.usb.UvcFunc;

@RunWith(RobolectricTestRunner.class)
public class UvcCameraClientTest {
    private static final UvcFunc.Format MJPEG_640_30 = new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 640, 480, 333333);
    private static final UvcFunc.Format YUY2_640_30 = new UvcFunc.Format(UvcFunc.PayloadType.UNCOMPRESSED,
            UvcFunc.UncompEncodingType.YUY2, 640, 480, 333333);
    /**
     * bcdUVC values in binary-coded decimal: 0x0110 is version 1.1 and 0x0150 is version 1.5.
     */
    private static final int UVC_1_1 = 0x0110;
    private static final int UVC_1_5 = 0x0150;

    /**
     * JUnit makes a new test instance for each test, so each test gets its own fixture and device.
     */
    private final UsbCameraFixture camera = new UsbCameraFixture();

    @After
    public void detach() {
        camera.close();
    }

    /**
     * An H.264 mode at 30 frames a second with profile 100, minimum bit rate 1000000 and maximum
     * bit rate 20000000, the values the UVC 1.5 test reads back.
     */
    private static UvcFunc.Format h264(int width, int height) {
        return new UvcFunc.Format(UvcFunc.PayloadType.H264, UvcFunc.UncompEncodingType.UNKNOWN, width, height, 333333,
                (short) 100, 1000000, 20000000);
    }

    /**
     * Keeps the list order, so an equality check covers both which modes survive and their order.
     */
    private static List<String> modes(List<UvcCameraCapability> capabilities) {
        List<String> modes = new ArrayList<>();
        for (UvcCameraCapability capability : capabilities) {
            modes.add(capability.getPayloadType() + " " + capability.getWidth() + "x" + capability.getHeight()
                    + "@" + capability.getFrameRate());
        }
        return modes;
    }

    @Test
    public void attachedCameraIsOpenedAndItsPreviewFramesReachTheRenderer() throws Exception {
        UvcCameraClient client = camera.open(0x1234, 0x5678, UVC_1_1, MJPEG_640_30, YUY2_640_30);
        assertTrue(client.isCameraConnected());
        assertEquals(Arrays.asList(MJPEG_640_30, YUY2_640_30), client.getCapability());

        client.startUVCCameraPreview(new TextureView(camera.app));
        // The renderer is a private field, read by reflection as UsbCameraFixture.previewFrame
        // does.
        PreviewRenderer renderer = ReflectionHelpers.getField(client, "previewRenderer");
        byte[] frame = null;
        // Frames arrive asynchronously, so this polls every 10 ms for at most 500 tries, about
        // five seconds, before the null check below fails.
        for (int i = 0; i < 500 && frame == null; i++) {
            Thread.sleep(10);
            frame = renderer.getFrame();
        }
        client.stopUVCCameraPreview();

        // The camera's MJPEG picture, decoded by the driver to YUY2 at the chosen 640x480: one
        // plain colour, so every pixel pair repeats the first.
        assertNotNull(frame);
        // YUY2 takes two bytes a pixel: 640 × 480 × 2 = 614400 bytes.
        assertEquals(640 * 480 * 2, frame.length);
        // In YUY2 the first byte is luma, and 16 is the floor of video-range luma.
        assertTrue((frame[0] & 0xff) >= 16);
        // Each byte is compared with the byte at the same place in the first four-byte group (Y0 U
        // Y1 V), which covers two pixels.
        for (int i = 4; i < frame.length; i++) {
            assertEquals("byte " + i, frame[i % 4], frame[i]);
        }
        assertFalse(client.isPreviewStarted());
    }

    @Test
    public void formatDescriptorsCarryProfileAndBitRatesForH264UnderUvc15() throws Exception {
        UvcFunc.Format mjpeg720 = new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1280, 720, 666666);
        UvcFunc.Format h264 = h264(1920, 960);
        UvcCameraClient client = camera.open(0x1234, 0x5678, UVC_1_5, MJPEG_640_30, mjpeg720, h264, YUY2_640_30);

        List<UvcFunc.Format> formats = client.getCapability();

        // The unfiltered list keeps all four formats, YUY2 included, in the driver's order; index
        // 2 is the H.264 one.
        assertEquals(Arrays.asList(MJPEG_640_30, mjpeg720, h264, YUY2_640_30), formats);
        assertEquals(100, formats.get(2).getProfile());
        assertEquals(1000000, formats.get(2).getMinBitrate());
        assertEquals(20000000, formats.get(2).getMaxBitrate());
    }

    @Test
    public void capabilitiesLeaveOutUncompressedAndModesBelowFifteenFramesASecond() throws Exception {
        UvcCameraClient client = camera.open(0x1234, 0x5678, UVC_1_1, MJPEG_640_30,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1280, 720, 1000000), YUY2_640_30);

        // Only MJPEG at 30 stays: YUY2 is uncompressed, and the 1280x720 interval of 1000000 gives
        // 10,000,000 / 1000000 = 10 frames a second.
        assertEquals(Arrays.asList("MJPEG 640x480@30"), modes(client.getCapability(camera.app)));
    }

    @Test
    public void capabilitiesKeepSlowModesWhenNoModeIsFastEnough() throws Exception {
        UvcCameraClient client = camera.open(0x1234, 0x5678, UVC_1_1,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1280, 720, 1000000),
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 640, 480, 2000000));

        // With no fast mode, both slow modes remain in the driver's order: 1000000 gives @10 and
        // 2000000 gives @5.
        assertEquals(Arrays.asList("MJPEG 1280x720@10", "MJPEG 640x480@5"), modes(client.getCapability(camera.app)));
    }

    @Test
    public void selectionTakesTheEntryOfTheAttachedCameraWithAModeOfItsSizeAndFormat() throws Exception {
        // THETA S: VID_05CA&PID_2711, dual fisheye MJPEG 1280x720.
        UvcCameraClient client = camera.open(0x05CA, 0x2711, UVC_1_1, MJPEG_640_30,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1280, 720, 333333));

        // With no full images, no entry name and no size, the choice rests only on the camera's
        // ids and formats.
        UvcCameraClient.SelectCameraInfo info = client.getSelectCameraInfo(false, "", 0, 0);

        // The id is VID_ and PID_ in upper-case hex, each followed by &, here from vendor 0x05CA
        // and product 0x2711.
        assertEquals("VID_05CA&PID_2711&", info.getMetaData().getDeviceId());
        assertEquals(CameraDeviceMetaData.PerspectiveType.DUAL_FISHEYE, info.getMetaData().getPerspectiveType());
        // The 640x480 mode is left out because the chosen entry's size is 1280x720.
        assertEquals(Arrays.asList("MJPEG 1280x720@30"), modes(info.getCameraCapability()));
    }

    @Test
    public void selectionLeavesOutFourKUnlessFullImagesAreSentAndPrefersTheNamedEntry() throws Exception {
        UvcCameraClient client = camera.open(0x05CA, 0x2712, UVC_1_5, h264(1920, 960), h264(3840, 1920));

        // Without full images the 3840x1920 mode is passed over, even when its entry and size are
        // asked for by name.
        assertEquals(1920, client.getSelectCameraInfo(false, "", 0, 0).getMetaData().getWidth());
        assertEquals(1920, client.getSelectCameraInfo(false, "VID_05CA&PID_2712&", 3840, 1920).getMetaData().getWidth());
        // A lower-case name still picks the entry, so names match regardless of case.
        UvcCameraClient.SelectCameraInfo full = client.getSelectCameraInfo(true, "vid_05ca&pid_2712&", 3840, 1920);
        assertEquals(3840, full.getMetaData().getWidth());
        assertEquals(Arrays.asList("H264 3840x1920@30"), modes(full.getCameraCapability()));
    }

    @Test
    public void withoutAnEntryOfMatchingFormatTheDefaultCameraIsSelectedWithNoMode() throws Exception {
        // The entries for PID 2712 want H.264; this camera offers MJPEG only.
        UvcCameraClient client = camera.open(0x05CA, 0x2712, UVC_1_1,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1920, 960, 333333));

        UvcCameraClient.SelectCameraInfo info = client.getSelectCameraInfo(false, "", 0, 0);

        // No entry fits the camera's format, so the default entry is chosen with no mode.
        assertEquals("DEFAULT_CAM", info.getMetaData().getDeviceId());
        assertTrue(info.getCameraCapability().isEmpty());
    }

    @Test
    public void supportedCamerasFromTheServerReplaceTheBuiltInOnesLeavingOutVirtualOnes() throws Exception {
        UvcCameraClient client = camera.open(0x05CA, 0x2711, UVC_1_1,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 1280, 720, 333333), MJPEG_640_30);

        // org.json's lenient parser accepts the unquoted keys and single-quoted strings. The
        // virtual entry is left out, so the 'equi' entry at 640x480 is the one matched.
        client.setSupportCameraInfo(new JSONObject("{support_device: ["
                + "{device_id: 'VID_05CA&PID_2711&', perspective_type: 'normal', uvc_version: 'virtual', image_format: 'mjpeg'},"
                + "{device_id: 'VID_05CA&PID_2711&', perspective_type: 'equi', uvc_version: '1.1', image_format: 'mjpeg',"
                + " width: 640, height: 480}]}"));

        // The change flag reads true once after setSupportCameraInfo, and that read clears it.
        assertTrue(client.isChangeSupportCamera());
        assertFalse(client.isChangeSupportCamera());
        UvcCameraClient.SelectCameraInfo info = client.getSelectCameraInfo(false, "", 0, 0);
        assertEquals(CameraDeviceMetaData.PerspectiveType.EQUI, info.getMetaData().getPerspectiveType());
        // With N Android cameras, the selected entry's device id is N + 1.
        assertEquals(Camera.getNumberOfCameras() + 1, info.getMetaData().getMibevoDeviceId());
        assertEquals(Arrays.asList("MJPEG 640x480@30"), modes(info.getCameraCapability()));
    }
}
