package com.velralio.uvc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable description of one supported camera: which USB device it is, how its image is laid
 * out, which stream to request, and the id the conference engine knows it by.
 * <p>
 * The device id has the form {@code "VID_05CA&PID_2711&"}: vendor and product ids in hexadecimal
 * after {@code VID_} and {@code PID_}, each ended by {@code &} or by the end of the id. Ids without
 * them, such as the default camera's {@code "DEFAULT_CAM"}, can be built, but
 * {@link #getDeviceVendorId()} and {@link #getDeviceProductId()} then throw
 * {@link NumberFormatException}.
 * <p>
 * One entry of the {@code "support_device"} array of the update-check document, read by
 * {@link Builder#metaData(JSONObject)}:
 * <pre>
 * {
 *   "device_id": "VID_05CA&amp;PID_2712&amp;",     required, non-empty
 *   "perspective_type": "equi",              required: "normal", "dual_fisheye" or "equi"
 *   "uvc_version": "1.5",                    required: "1.1", "1.5" or "virtual"
 *   "image_format": "h264_stream",           required: "mjpeg", "h264_stream" or "other"
 *   "width": 1920,                           optional, default 0 (any width)
 *   "height": 960,                           optional, default 0 (any height)
 *   "bit_rate": 5,                           optional, default 0
 *   "is_send_full_image": true,              optional, default false
 *   "mibevo_device_id": 5,                   optional, default 0; UvcCameraClient replaces it
 *   "display_name": {"camera_button": "THETA"}   optional, key to text, default empty
 * }
 * </pre>
 * A missing required key or a value of the wrong JSON type throws {@link JSONException}; an
 * unknown enum string or a negative size throws {@link IllegalArgumentException}.
 */
public class CameraDeviceMetaData {
    private static final String VENDOR_ID_PREFIX = "VID_";
    private static final String PRODUCT_ID_PREFIX = "PID_";
    private static final char ID_TERMINATOR = '&';

    private final String deviceId;
    private final PerspectiveType perspectiveType;
    private final int width;
    private final int height;
    private final int bitRate;
    private final UVCVersion uvcVersion;
    private final ImageFormat imageFormat;
    private final boolean isSendFullImage;
    private final int mibevoDeviceId;
    private final Map<String, String> displayName;

    /**
     * How the camera's image is laid out.
     */
    public enum PerspectiveType {
        /** An ordinary flat image. */
        NORMAL("normal"),
        /** Two fisheye circles side by side. */
        DUAL_FISHEYE("dual_fisheye"),
        /** One equirectangular panorama. */
        EQUI("equi");

        private final String string;

        PerspectiveType(String string) {
            this.string = string;
        }

        /**
         * @return the value used for this type in the metadata document
         */
        public String getString() {
            return string;
        }
    }

    /**
     * UVC specification version the camera follows.
     */
    public enum UVCVersion {
        VERSION_1_1("1.1"),
        VERSION_1_5("1.5"),
        /** Not a USB device; such entries are skipped when the list is loaded. */
        VIRTUAL("virtual");

        private final String string;

        UVCVersion(String string) {
            this.string = string;
        }

        /**
         * @return the value used for this version in the metadata document
         */
        public String getString() {
            return string;
        }
    }

    /**
     * Format of the stream requested from the camera.
     */
    public enum ImageFormat {
        MJPEG("mjpeg"),
        H264_STREAM("h264_stream"),
        /** Anything else; streamed like MJPEG. */
        OTHER("other");

        private final String string;

        ImageFormat(String string) {
            this.string = string;
        }

        /**
         * @return the value used for this format in the metadata document
         */
        public String getString() {
            return string;
        }
    }

    public static class Builder {
        private static final String KEY_DEVICE_ID = "device_id";
        private static final String KEY_PERSPECTIVE_TYPE = "perspective_type";
        private static final String KEY_WIDTH = "width";
        private static final String KEY_HEIGHT = "height";
        private static final String KEY_BIT_RATE = "bit_rate";
        private static final String KEY_UVC_VERSION = "uvc_version";
        private static final String KEY_IMAGE_FORMAT = "image_format";
        private static final String KEY_IS_SEND_FULL_IMAGE = "is_send_full_image";
        private static final String KEY_MIBEVO_DEVICE_ID = "mibevo_device_id";
        private static final String KEY_DISPLAY_NAME = "display_name";

        private String deviceId;
        private PerspectiveType perspectiveType;
        private int width;
        private int height;
        private int bitRate;
        private UVCVersion uvcVersion;
        private ImageFormat imageFormat;
        private boolean isSendFullImage;
        private int mibevoDeviceId;
        private Map<String, String> displayName = new HashMap<String, String>();

        public Builder() {}

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the value is not the string of a PerspectiveType
         */
        public Builder perspectiveType(String perspectiveType) {
            for (PerspectiveType type : PerspectiveType.values()) {
                if (type.getString().equals(perspectiveType)) {
                    this.perspectiveType = type;
                    return this;
                }
            }
            throw new IllegalArgumentException("unknown perspective type: " + perspectiveType);
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder bitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the value is not the string of a UVCVersion
         */
        public Builder uvcVersion(String uvcVersion) {
            for (UVCVersion version : UVCVersion.values()) {
                if (version.getString().equals(uvcVersion)) {
                    this.uvcVersion = version;
                    return this;
                }
            }
            throw new IllegalArgumentException("unknown uvc version: " + uvcVersion);
        }

        /**
         * @throws IllegalArgumentException if the value is not the string of an ImageFormat
         */
        public Builder imageFormat(String imageFormat) {
            for (ImageFormat format : ImageFormat.values()) {
                if (format.getString().equals(imageFormat)) {
                    this.imageFormat = format;
                    return this;
                }
            }
            throw new IllegalArgumentException("unknown image format: " + imageFormat);
        }

        public Builder isSendFullImage(boolean isSendFullImage) {
            this.isSendFullImage = isSendFullImage;
            return this;
        }

        public Builder mibevoDeviceId(int mibevoDeviceId) {
            this.mibevoDeviceId = mibevoDeviceId;
            return this;
        }

        /**
         * Sets every field from one "support_device" entry (keys in the class comment). Optional
         * keys that are absent reset their field to the default, so this replaces earlier setter
         * calls; setters called afterwards still override it.
         *
         * @throws JSONException if a required key is missing or a value has the wrong JSON type
         * @throws IllegalArgumentException if an enum string is unknown
         */
        public Builder metaData(JSONObject metaData) throws JSONException {
            deviceId(metaData.getString(KEY_DEVICE_ID));
            perspectiveType(metaData.getString(KEY_PERSPECTIVE_TYPE));
            uvcVersion(metaData.getString(KEY_UVC_VERSION));
            imageFormat(metaData.getString(KEY_IMAGE_FORMAT));
            // has() first so that a present but non-numeric value throws instead of falling back.
            width(metaData.has(KEY_WIDTH) ? metaData.getInt(KEY_WIDTH) : 0);
            height(metaData.has(KEY_HEIGHT) ? metaData.getInt(KEY_HEIGHT) : 0);
            bitRate(metaData.has(KEY_BIT_RATE) ? metaData.getInt(KEY_BIT_RATE) : 0);
            isSendFullImage(metaData.has(KEY_IS_SEND_FULL_IMAGE) && metaData.getBoolean(KEY_IS_SEND_FULL_IMAGE));
            mibevoDeviceId(metaData.has(KEY_MIBEVO_DEVICE_ID) ? metaData.getInt(KEY_MIBEVO_DEVICE_ID) : 0);

            Map<String, String> names = new HashMap<String, String>();
            if (metaData.has(KEY_DISPLAY_NAME)) {
                JSONObject nameObject = metaData.getJSONObject(KEY_DISPLAY_NAME);
                Iterator<String> keys = nameObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    names.put(key, nameObject.getString(key));
                }
            }
            this.displayName = names;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the device id is empty, perspective type, UVC version
         *                                  or image format was never set, or width, height or bit
         *                                  rate is negative
         */
        public CameraDeviceMetaData build() {
            if (deviceId == null || deviceId.isEmpty()) {
                throw new IllegalArgumentException("deviceId is empty");
            }
            if (perspectiveType == null || uvcVersion == null || imageFormat == null) {
                throw new IllegalArgumentException("perspectiveType, uvcVersion and imageFormat are required");
            }
            if (width < 0 || height < 0 || bitRate < 0) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "negative value: width=%d height=%d bitRate=%d", width, height, bitRate));
            }
            return new CameraDeviceMetaData(this);
        }
    }

    private CameraDeviceMetaData(Builder builder) {
        this.deviceId = builder.deviceId;
        this.perspectiveType = builder.perspectiveType;
        this.width = builder.width;
        this.height = builder.height;
        this.bitRate = builder.bitRate;
        this.uvcVersion = builder.uvcVersion;
        this.imageFormat = builder.imageFormat;
        this.isSendFullImage = builder.isSendFullImage;
        this.mibevoDeviceId = builder.mibevoDeviceId;
        this.displayName = Collections.unmodifiableMap(new HashMap<String, String>(builder.displayName));
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the hexadecimal number after "VID_", e.g. 0x05CA for "VID_05CA&PID_2711&"
     * @throws NumberFormatException if the id has no such number, as for "DEFAULT_CAM"
     */
    public int getDeviceVendorId() {
        return parseHexId(VENDOR_ID_PREFIX);
    }

    /**
     * @return the hexadecimal number after "PID_", e.g. 0x2711 for "VID_05CA&PID_2711&"
     * @throws NumberFormatException if the id has no such number, as for "DEFAULT_CAM"
     */
    public int getDeviceProductId() {
        return parseHexId(PRODUCT_ID_PREFIX);
    }

    /**
     * Parses the text between the prefix (case-insensitive) and the next '&' or the end of the id.
     */
    private int parseHexId(String prefix) {
        int start = -1;
        for (int i = 0; i + prefix.length() <= deviceId.length(); i++) {
            if (deviceId.regionMatches(true, i, prefix, 0, prefix.length())) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            throw new NumberFormatException(String.format("no %s in device id \"%s\"", prefix, deviceId));
        }
        start += prefix.length();
        int end = deviceId.indexOf(ID_TERMINATOR, start);
        String hex = end < 0 ? deviceId.substring(start) : deviceId.substring(start, end);
        // parseInt alone would accept a sign.
        if (hex.startsWith("+") || hex.startsWith("-")) {
            throw new NumberFormatException(String.format("invalid %s in device id \"%s\"", prefix, deviceId));
        }
        return Integer.parseInt(hex, 16);
    }

    /**
     * @return the width to stream, or 0 for any width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height to stream, or 0 for any height
     */
    public int getHeight() {
        return height;
    }

    public ImageFormat getImageFormat() {
        return imageFormat;
    }

    public PerspectiveType getPerspectiveType() {
        return perspectiveType;
    }

    public UVCVersion getUvcVersion() {
        return uvcVersion;
    }

    public int getMibevoDeviceId() {
        return mibevoDeviceId;
    }

    /**
     * @return unmodifiable map of display texts, e.g. "camera_button" to the camera button label
     */
    public Map<String, String> getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "CameraDeviceMetaData{"
                + "deviceId='" + deviceId + '\''
                + ", perspectiveType=" + perspectiveType
                + ", width=" + width
                + ", height=" + height
                + ", bitRate=" + bitRate
                + ", uvcVersion=" + uvcVersion
                + ", imageFormat=" + imageFormat
                + ", isSendFullImage=" + isSendFullImage
                + ", mibevoDeviceId=" + mibevoDeviceId
                + ", displayName=" + displayName
                + '}';
    }
}
