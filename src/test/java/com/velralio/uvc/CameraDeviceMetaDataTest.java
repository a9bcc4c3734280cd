/*
 * Checks CameraDeviceMetaData built either field by field through its Builder or from a JSON
 * device entry through metaData. Vendor and product ids come from the hex digits after VID_ and
 * PID_ in the device id, and a bad id fails only when the getters are called, not at build. The
 * Builder rejects unknown enum strings as each one is set, and missing or negative values at
 * build. metaData throws JSONException for missing or mistyped keys. entry() supplies the four
 * required keys, and build() fills a valid set around a given device id.
 */
package com.velralio.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CameraDeviceMetaDataTest {

    /**
     * put returns the same object, so tests chain optional keys or overrides onto this entry.
     */
    private static JSONObject entry() throws JSONException {
        return new JSONObject()
                .put("device_id", "VID_05CA&PID_2712&")
                .put("perspective_type", "equi")
                .put("uvc_version", "1.5")
                .put("image_format", "h264_stream");
    }

    private static CameraDeviceMetaData build(String deviceId) {
        return new CameraDeviceMetaData.Builder()
                .deviceId(deviceId)
                .perspectiveType(CameraDeviceMetaData.PerspectiveType.NORMAL.getString())
                .uvcVersion(CameraDeviceMetaData.UVCVersion.VERSION_1_1.getString())
                .imageFormat(CameraDeviceMetaData.ImageFormat.MJPEG.getString())
                .build();
    }

    @Test
    public void deviceIdIsParsedAsHexVendorAndProduct() {
        // The digits after VID_ and PID_ are read as hex: 05CA is 1482 and 2711 is 10001, which
        // matches the UsbDeviceInfo built from those decimals.
        CameraDeviceMetaData data = build("VID_05CA&PID_2711&");
        assertEquals(0x05CA, data.getDeviceVendorId());
        assertEquals(0x2711, data.getDeviceProductId());
        // Agrees with UvcCameraClient's THETA S constant.
        assertEquals(new UsbDeviceInfo(1482, 10001),
                new UsbDeviceInfo(data.getDeviceVendorId(), data.getDeviceProductId()));

        // Lower-case prefixes and digits and a leading usb\ are accepted, and no trailing & is
        // needed.
        CameraDeviceMetaData lower = build("usb\\vid_abcd&pid_ef01");
        assertEquals(0xABCD, lower.getDeviceVendorId());
        assertEquals(0xEF01, lower.getDeviceProductId());
    }

    @Test
    public void idsWithoutHexNumbersThrowIllegalArgument() {
        // UvcCameraClient's catch blocks rely on this for its default camera.
        CameraDeviceMetaData defaultCam = build("DEFAULT_CAM");
        // An id with neither prefix builds without error, and only the getters throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, defaultCam::getDeviceVendorId);
        assertThrows(IllegalArgumentException.class, defaultCam::getDeviceProductId);

        // With the prefix present, non-hex, empty or signed digits throw NumberFormatException, a
        // subclass of IllegalArgumentException.
        assertThrows(NumberFormatException.class, () -> build("VID_05XZ&PID_2711&").getDeviceVendorId());
        assertThrows(NumberFormatException.class, () -> build("VID_&PID_2711&").getDeviceVendorId());
        assertThrows(NumberFormatException.class, () -> build("VID_-5CA&PID_2711&").getDeviceVendorId());
    }

    @Test
    public void enumStringsRoundTripThroughTheBuilder() {
        // Each constant's getString is accepted by the matching Builder setter and gives back the
        // same constant, so a newly added constant is covered automatically.
        for (CameraDeviceMetaData.PerspectiveType type : CameraDeviceMetaData.PerspectiveType.values()) {
            assertEquals(type, new CameraDeviceMetaData.Builder().deviceId("X")
                    .perspectiveType(type.getString())
                    .uvcVersion("1.1").imageFormat("mjpeg").build().getPerspectiveType());
        }
        for (CameraDeviceMetaData.UVCVersion version : CameraDeviceMetaData.UVCVersion.values()) {
            assertEquals(version, new CameraDeviceMetaData.Builder().deviceId("X").perspectiveType("normal")
                    .uvcVersion(version.getString())
                    .imageFormat("mjpeg").build().getUvcVersion());
        }
        for (CameraDeviceMetaData.ImageFormat format : CameraDeviceMetaData.ImageFormat.values()) {
            assertEquals(format, new CameraDeviceMetaData.Builder().deviceId("X").perspectiveType("normal")
                    .uvcVersion("1.1")
                    .imageFormat(format.getString()).build().getImageFormat());
        }
    }

    @Test
    public void invalidBuilderValuesThrowIllegalArgument() {
        // Enum setters throw at once on an unknown or null string. An empty device id, a missing
        // image format or a negative width fail by the time build returns.
        assertThrows(IllegalArgumentException.class, () -> new CameraDeviceMetaData.Builder().perspectiveType("fisheye"));
        assertThrows(IllegalArgumentException.class, () -> new CameraDeviceMetaData.Builder().uvcVersion("2.0"));
        assertThrows(IllegalArgumentException.class, () -> new CameraDeviceMetaData.Builder().imageFormat(null));
        assertThrows(IllegalArgumentException.class, () -> build(""));
        assertThrows(IllegalArgumentException.class, () -> new CameraDeviceMetaData.Builder().deviceId("X")
                .perspectiveType("normal").uvcVersion("1.1").build());
        assertThrows(IllegalArgumentException.class, () -> new CameraDeviceMetaData.Builder().deviceId("X")
                .perspectiveType("normal").uvcVersion("1.1").imageFormat("mjpeg").width(-1).build());
    }

    @Test
    public void supportDeviceEntryIsParsed() throws JSONException {
        // bit_rate and is_send_full_image are checked through toString at the end of this test.
        JSONObject json = entry()
                .put("width", 1920)
                .put("height", 960)
                .put("bit_rate", 5)
                .put("is_send_full_image", true)
                .put("display_name", new JSONObject().put("camera_button", "THETA"));

        // mibevoDeviceId chains after metaData, so values read from JSON and values set directly
        // combine in one build.
        CameraDeviceMetaData data = new CameraDeviceMetaData.Builder().metaData(json).mibevoDeviceId(7).build();

        assertEquals(0x05CA, data.getDeviceVendorId());
        assertEquals(0x2712, data.getDeviceProductId());
        assertEquals(CameraDeviceMetaData.PerspectiveType.EQUI, data.getPerspectiveType());
        assertEquals(CameraDeviceMetaData.UVCVersion.VERSION_1_5, data.getUvcVersion());
        assertEquals(CameraDeviceMetaData.ImageFormat.H264_STREAM, data.getImageFormat());
        assertEquals(1920, data.getWidth());
        assertEquals(960, data.getHeight());
        assertEquals(7, data.getMibevoDeviceId());
        // display_name is a nested JSON object read into a map of strings.
        assertEquals(Collections.singletonMap("camera_button", "THETA"), data.getDisplayName());
        assertTrue(data.toString().contains("bitRate=5") && data.toString().contains("isSendFullImage=true"));
    }

    @Test
    public void optionalKeysDefaultToAnySizeAndNoNames() throws JSONException {
        // Without width, height, display_name and is_send_full_image, both sizes are 0, the name
        // map is empty and full image is false.
        CameraDeviceMetaData data = new CameraDeviceMetaData.Builder().metaData(entry()).build();

        assertEquals(0, data.getWidth());
        assertEquals(0, data.getHeight());
        assertTrue(data.getDisplayName().isEmpty());
        assertTrue(data.toString().contains("isSendFullImage=false"));
        // The display name map is unmodifiable, even when empty.
        assertThrows(UnsupportedOperationException.class, () -> data.getDisplayName().put("camera_button", "x"));
    }

    @Test
    public void invalidEntriesThrow() throws JSONException {
        JSONObject noDeviceId = entry();
        noDeviceId.remove("device_id");
        // A missing device_id, a string width, a string boolean and a non-object display_name all
        // make metaData itself throw JSONException.
        assertThrows(JSONException.class, () -> new CameraDeviceMetaData.Builder().metaData(noDeviceId));

        assertThrows(JSONException.class,
                () -> new CameraDeviceMetaData.Builder().metaData(entry().put("width", "wide")));
        assertThrows(JSONException.class,
                () -> new CameraDeviceMetaData.Builder().metaData(entry().put("is_send_full_image", "yes")));
        assertThrows(JSONException.class,
                () -> new CameraDeviceMetaData.Builder().metaData(entry().put("display_name", "THETA")));
        // Enum strings are case-sensitive, so "MJPEG" throws IllegalArgumentException where
        // "mjpeg" passes. A negative height from JSON is rejected only at build.
        assertThrows(IllegalArgumentException.class,
                () -> new CameraDeviceMetaData.Builder().metaData(entry().put("image_format", "MJPEG")));
        assertThrows(IllegalArgumentException.class,
                () -> new CameraDeviceMetaData.Builder().metaData(entry().put("height", -1)).build());
    }
}
