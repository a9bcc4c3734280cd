/*
 * Drives a USB video-class function: start parses unit and control descriptors, the get*Formats
 * methods parse format lists, and the rest runs a frame pipeline built on two bounded queues.
 * startStream fills freeBuffers with fifoSize buffers. A capture path takes a free buffer, fills
 * it and puts it on filledBuffers: either RawCaptureThread reading data directly, or DecodeThread
 * feeding UsbMediaDecoder, whose FrameReceiver fills the buffer. FrameDeliveryThread passes each
 * filled buffer to the Callback and returns it to freeBuffers. Still images come from
 * StillCaptureThread, and stopStream tears all threads down in a fixed order under streamLock.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UvcFunc extends UsbFunc {
    /**
     * Default queue depth and the smallest value setFifoSize accepts.
     */
    private static final int MIN_FIFO_SIZE = 2;
    /**
     * Bit masks tested against Control.flags; isControlSupported needs both the GET_CUR and
     * SET_CUR bits, so flags of 0x03 pass and 0x01 does not.
     */
    private static final int CONTROL_GET_CUR = 1;
    private static final int CONTROL_SET_CUR = 1 << 1;
    private static final int CONTROL_DISABLED_AUTO = 1 << 2;
    private static final int CONTROL_AUTOUPDATE = 1 << 3;
    private static final int CONTROL_ASYNC = 1 << 4;
    /**
     * All three devices share VID 0x2588, so start tells them apart by PID alone.
     */
    private static final int MCSW225_VID = 0x2588;
    private static final int MCSW225_PID = 0xF111;
    private static final int MCSE290_VID = 0x2588;
    private static final int MCSE290_PID = 0xF200;
    private static final int MCSXA412_VID = 0x2588;
    private static final int MCSXA412_PID = 0xF300;

    /**
     * Only UVC_VERSION_1_5 is compared against; Format parsing reads the extra H264 fields only
     * when the version equals it exactly.
     */
    private static final int UVC_VERSION_1_0 = 0x0100;
    private static final int UVC_VERSION_1_1 = 0x0110;
    private static final int UVC_VERSION_1_5 = 0x0150;

    /**
     * Zero means not yet read; getVersion fills it once and then returns the cached value.
     */
    private int version;
    private Thread captureThread;
    private Thread deliveryThread;
    private Thread stillThread;
    /**
     * Filled by start from the native descriptor dump and emptied and set to null by stop.
     */
    private List<Unit> units;
    /**
     * Lazily looked up from units by getCameraTerminal and getProcessingUnit and then reused.
     */
    private Unit cameraTerminal;
    private Unit processingUnit;
    /**
     * A buffer is on at most one of these queues at a time: capture threads move it from free to
     * filled, and the delivery thread moves it back.
     */
    private ArrayBlockingQueue<Buffer> freeBuffers;
    private ArrayBlockingQueue<Buffer> filledBuffers;
    /**
     * Read only in startStream, so a change through setFifoSize applies from the next stream
     * onward.
     */
    private int fifoSize = MIN_FIFO_SIZE;

    /**
     * Set by captureStillImage and cleared in StillCaptureThread's finally block; while it is
     * non-null, setStillImageCaptureEnabled refuses to run and FrameReceiver may copy a decoded
     * frame into it.
     */
    private Buffer stillBuffer;
    private boolean stillUseCustomSize;
    private int stillWidth;
    private int stillHeight;
    private int stillKeyStride;
    private int stillSliceHeight;

    /**
     * True makes the capture threads record each frame; false moves recording to
     * FrameDeliveryThread and lets the postRec sizes replace the stream sizes in the getRecord*
     * methods.
     */
    private boolean recordingActive = true;
    private Activable recorder;
    /**
     * Holds the value after setFrameRateDiv subtracts one, not the divisor as passed.
     */
    private int frameRateDiv = 1;
    /**
     * One lazily created PayloadSettings per payload type, caching still-image support and
     * enablement.
     */
    private Map<PayloadType, PayloadSettings> payloadSettings = new HashMap<>(2);
    /**
     * When non-null, startStream sizes decode buffers for this color space instead of the YUV
     * 4:2:2 default.
     */
    private UsbUtil.ColorSpace reEncodingColorSpace = null;

    private UvcFuncExtension extension = null;
    private ExternalUnitType externalType = ExternalUnitType.UVCFUNC_EXTERNAL_NONE;

    private UsbMediaDecoder mediaDecoder;
    /**
     * Zero leaves the decoder's own color format in place; non-zero is applied before
     * mediaDecoder.start.
     */
    private int h264DecoderColorFormat = 0;
    private boolean h264ConvertToRGB = true;
    /**
     * Scratch input for DecodeThread, allocated by startStream for H264 decoding and dropped by
     * stopStream.
     */
    private byte[] decodeInput;

    /**
     * Zero means unset; startStream then takes the format size, and startStream rejects any
     * keyStride or sliceHeight below these values.
     */
    private int minTextureWidth;
    private int minTextureHeight;

    /**
     * Alternate recording size used by getRecordWidth, getRecordHeight and getRecordStride only
     * while recordingActive is false and the value is above zero.
     */
    int postRecWidth = 0;
    int postRecHeight = 0;
    int postRecStride = 0;

    /**
     * Handshake between StillCaptureThread and FrameReceiver for H264 still capture: the still
     * thread creates the lock and waits, FrameReceiver copies a frame, sets decodedReady and
     * notifies.
     */
    private Object decodeSync = null;
    private boolean decodedReady = false;

    private boolean timestampEnabled = false;

    /**
     * Every worker loop tests this flag, so stopStream clears it first to make them leave their
     * loops.
     */
    private boolean streaming;
    private Callback callback;
    private Callback stillCallback;
    private Format format;
    private UncompEncodingType encodingType;
    private int streamWidth;
    private int streamHeight;
    /**
     * Serializes startStream and stopStream only; the worker threads read the shared fields
     * without taking it.
     */
    private Object streamLock = new Object();
    private boolean previewEnabled = true;
    private boolean decodeEnabled = true;
    private boolean flipH = false;
    private boolean flipV = false;

    public enum UncompEncodingType {
        UNKNOWN(0),
        YUY2(1),
        UYVY(2),
        RGB565(3),
        GRAY8(4),
        GRAY10(5),
        I420(6),
        VSFR(7),
        Y16(8),
        USER_UE(100);

        private int value;

        private UncompEncodingType(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Returns null for an unknown code; startStream rejects a format whose encoding is null.
         */
        static UncompEncodingType fromValue(int value) {
            for (UncompEncodingType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }

            return null;
        }
    }

    public enum PayloadType {
        UNCOMPRESSED(1),
        MJPEG(2),
        H264(3);

        private PayloadType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Returns null for an unknown code, which startStream rejects with
         * IllegalArgumentException.
         */
        static PayloadType fromValue(int value) {
            for (PayloadType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }

            return null;
        }

        private int value;
    }

    /**
     * A video format as width, height and frame interval, plus H264 profile and bitrate bounds
     * when the device reports them.
     */
    public static final class Format {
        private PayloadType payloadType;
        private UncompEncodingType uncompEncoding = UncompEncodingType.UNKNOWN;
        private int width;
        private int height;
        private int interval;
        private short profile = 0;
        private int minBitrate;
        private int maxBitrate;
        private byte headerFlags;
        private byte headerUsage;

        public Format(PayloadType type, UncompEncodingType eType, int w, int h, int interval, short pr, int minBR, int maxBR) {
            payloadType = type;
            uncompEncoding = eType;
            width = w;
            height = h;
            this.interval = interval;
            profile = pr;
            minBitrate = minBR;
            maxBitrate = maxBR;
        }

        /**
         * Reads fields in a fixed order: payload byte, encoding byte, two header bytes for H264 at
         * version 1.5, width and height shorts, then profile short and two bitrate ints for H264
         * at 1.5, and last the interval int.
         */
        private Format(LittleEndianBuffer buffer, int version) {
            payloadType = PayloadType.fromValue(buffer.getByte());
            uncompEncoding = UncompEncodingType.fromValue(buffer.getByte());

            // A non-H264 entry, or any entry below version 1.5, skips both optional blocks, so the
            // interval follows height directly.
            if (payloadType == PayloadType.H264 && version == UVC_VERSION_1_5) {
                headerFlags = buffer.getByte();
                headerUsage = buffer.getByte();
            }

            width = buffer.getShort();
            height = buffer.getShort();

            if (payloadType == PayloadType.H264 && version == UVC_VERSION_1_5) {
                profile = buffer.getShort();
                minBitrate = buffer.getInt();
                maxBitrate = buffer.getInt();
            }

            interval = buffer.getInt();
        }

        /**
         * The copy keeps profile and bitrates but not headerFlags or headerUsage, which the public
         * constructor does not take.
         */
        private Format copy() {
            return new Format(payloadType, uncompEncoding, width, height, interval, profile, minBitrate, maxBitrate);
        }

        public Format(PayloadType type, int width, int height, int interval) {
            this(type, UncompEncodingType.UNKNOWN, width, height, interval);
        }

        public Format(PayloadType type, UncompEncodingType eType, int w, int h, int interval) {
            this(type, eType, w, h, interval, (short) 0, 0, 0);
        }

        public PayloadType getPayloadType() {
            return payloadType;
        }

        public UncompEncodingType getUncompEncodingType() {
            return uncompEncoding;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getInterval() {
            return interval;
        }

        /**
         * Reports 0 for every payload other than H264, even when a profile value is stored.
         */
        public short getProfile() {
            if (payloadType != PayloadType.H264) {
                return 0;
            }

            return profile;
        }

        public int getMinBitrate() {
            return minBitrate;
        }

        public int getMaxBitrate() {
            return maxBitrate;
        }

        @Override
        public boolean equals(Object o) {
            // A non-Format argument falls back to Object.equals, which compares identity.
            if (!(o instanceof Format)) {
                return super.equals(o);
            }

            Format f2 = (Format) o;

            // Profile, bitrates and header bytes are left out, so a recommended format still
            // matches an enumerated one that differs only in those.
            return f2.payloadType == payloadType &&
                    f2.uncompEncoding == uncompEncoding &&
                    f2.width == width &&
                    f2.height == height &&
                    f2.interval == interval;
        }

        @Override
        public String toString() {
            return payloadType + "/" + width + "x" + height;
        }
    }

    /**
     * Each field is null until first asked, then holds the cached answer; a null check tells
     * unknown apart from false.
     */
    private final class PayloadSettings {
        Boolean stillSupported;
        Boolean stillEnabled;
    }

    /**
     * A frame buffer recycled through the queues; the data array is reused, so a callback must
     * finish with it before recvBuffer returns.
     */
    public final class Buffer {
        private byte[] data;
        private int dataSize;
        private boolean streamBuffer;
        private long timestamp = -1;

        /**
         * Size depends on the color space; for example YUV420SP at 640x480 gives 640*480*3/2 =
         * 460800 bytes.
         */
        private Buffer(boolean streamBuffer, int width, int height, UsbUtil.ColorSpace space) {
            int size = 0;

            if (space != null) {
                switch (space) {
                    case YUV420SP:
                    case YVU420SP:
                        size = calcYuv420Size(width, height);
                        break;
                    case BMP24:
                        // Each row takes width*3 bytes plus width%4: at 641 wide that is 1923 + 1
                        // = 1924 bytes per row, times the height, plus 54.
                        size = width * 3 + width % 4;
                        size *= height;
                        size += 54;
                        break;
                }
            }

            // A null or unlisted color space leaves size at zero, so the buffer falls back to
            // width*height*2, for example 614400 bytes at 640x480.
            data = new byte[size == 0 ? calcYuv422Size(width, height) : size];
            this.streamBuffer = streamBuffer;
        }

        /**
         * Every listed payload gets width*height*2 bytes; a null payload type would make the
         * switch throw before the array is allocated.
         */
        private Buffer(boolean streamBuffer, Format format) {
            int size = 0;

            switch (format.payloadType) {
                case MJPEG:
                    size = calcYuv422Size(format.width, format.height);
                    break;
                case UNCOMPRESSED:
                    size = calcYuv422Size(format.width, format.height);
                    break;
                case H264:
                    size = calcYuv422Size(format.width, format.height);
                    break;
                default:
                    break;
            }

            data = new byte[size];
            this.streamBuffer = streamBuffer;
        }

        private Buffer(boolean streamBuffer, int width, int height) {
            this(streamBuffer, width, height, null);
        }

        public int getSize() {
            return dataSize;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Converts the buffer's contents from RGB565 into the requested space, writing either into
         * a byte array or through the size-plus-decoder form of UsbUtil.convertColorSpace.
         */
        private void convert(UsbUtil.ColorSpace space, byte[] buffer, int size, long decoder) throws UsbException {
            if (format == null) {
                throw new IllegalStateException();
            }

            // Needs a target space plus either a destination array or a non-zero decoder handle.
            if (space == null || (buffer == null && decoder == 0)) {
                throw new IllegalArgumentException();
            }

            int convertWidth;
            int convertHeight;
            int convertStride;

            // startStream creates stream buffers and captureStillImage the still buffer. Stream
            // geometry needs decodeEnabled; still geometry needs stillUseCustomSize.
            if (streamBuffer) {
                if (!decodeEnabled) {
                    throw new IllegalStateException();
                }

                // Stream buffers convert the format's width and height but step rows by
                // streamWidth, which may exceed the width after H264 decoding grows it.
                convertWidth = format.width;
                convertHeight = format.height;
                convertStride = streamWidth;
            } else {
                if (!stillUseCustomSize) {
                    throw new IllegalStateException();
                }

                convertWidth = stillWidth;
                convertHeight = stillHeight;
                convertStride = stillKeyStride;
            }

            // The source is always RGB565; a pair with no converter gives UNSUPPORTED_OPERATION.
            UsbUtil.ColorSpaceConv conv = UsbUtil.ColorSpaceConv.get(UsbUtil.ColorSpace.RGB565, space);

            if (conv == null) {
                throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION);
            }

            // A non-null array wins; the size and decoder arguments are used only when buffer is
            // null.
            if (buffer != null) {
                UsbUtil.convertColorSpace(conv, convertWidth, convertHeight, convertStride, data, convertWidth, buffer);
            } else {
                UsbUtil.convertColorSpace(conv, convertWidth, convertHeight, convertStride, data, convertWidth, size, decoder);
            }
        }

        public void convertTo(UsbUtil.ColorSpace space, byte[] buffer) throws UsbException {
            convert(space, buffer, 0, 0);
        }

        public void convertTo(UsbUtil.ColorSpace space, int size, long decoder) throws UsbException {
            convert(space, null, size, decoder);
        }

        private void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public interface Callback {
        void recvBuffer(Buffer buffer) throws UsbException;

        void onException(Throwable t);
    }

    /**
     * A descriptor unit with its type, an optional GUID and the controls parsed from the same
     * buffer.
     */
    public final class Unit {
        private long unitId;
        private UnitType unitType;
        private byte[] guid;
        private List<Control> controls;

        /**
         * Reads id, type byte, a 16-byte block and a control count, then that many Control records
         * from the same buffer, so the buffer position must sit exactly at a unit start.
         */
        private Unit(LittleEndianBuffer buffer) {
            byte[] b = new byte[16];
            unitId = buffer.readLong();
            unitType = UnitType.fromValue(buffer.getByte());
            buffer.readBytes(b);
            // The 16 bytes are always consumed, but they are kept as a GUID only for extension
            // units; other units have a null guid.
            if (unitType == UnitType.ExtensionUnit) {
                guid = b;
            }

            short cn = buffer.getShort();
            controls = new ArrayList<>(cn);

            for (int i = 0; i < cn; i++) {
                controls.add(new Control(this, buffer));
            }
        }

        /**
         * Clears the id and empties the list; a Unit is not used again after stop.
         */
        private void release() {
            unitId = 0;
            controls.removeAll(controls);
        }

        public UnitType getUnitType() {
            return unitType;
        }

        public byte[] getGuid() {
            return guid;
        }

        public List<Control> getControls() {
            return controls;
        }

        /**
         * Linear search with == that returns the first match, or null for a null or missing id.
         */
        public Control getControl(ControlId controlId) {
            Control ret = null;

            if (controlId == null) {
                return ret;
            }

            for (Control c : controls) {
                if (c.controlId == controlId) {
                    ret = c;
                    break;
                }
            }

            return ret;
        }

        /**
         * Output looks like "ProcessingUnit(BRIGHTNESS 2H 3H 80H)" for a control with size 2,
         * flags 3 and default 128; extension units add ":" and the formatted GUID.
         */
        public String dump() {
            StringBuilder buffer = new StringBuilder(1024);
            if (guid == null) {
                buffer.append(unitType.toString());
            } else {
                buffer.append(unitType.toString());
                buffer.append(":");
                buffer.append(UsbUtil.formatGuid(guid));
            }

            for (Control c : controls) {
                buffer.append("(");
                buffer.append(c.dump());
                buffer.append(")");
            }

            return buffer.toString();
        }
    }

    public enum UnitType {
        InputTerminal(2),
        ProcessingUnit(5),
        ExtensionUnit(6);

        private UnitType(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static UnitType fromValue(int value) {
            for (UnitType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }

            return null;
        }

        private int value;
    }

    /**
     * Common type for the three id kinds so Unit.getControl can search any unit with one method.
     */
    public interface ControlId {
        String toString();
    }

    /**
     * Raw numeric id for extension-unit controls, which have no enum; only createControlId
     * constructs it.
     */
    public static final class ExtensionUnitControlId implements ControlId {
        private int id;

        private ExtensionUnitControlId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return Integer.toString(id);
        }
    }

    public enum ProcessingUnitControlId implements ControlId {
        BACKLIGHT_COMPENSATION(1),
        BRIGHTNESS(2),
        CONTRAST(3),
        GAIN(4),
        POWER_LINE_FREQUENCY(5),
        HUE(6),
        SATURATION(7),
        SHARPNESS(8),
        GAMMA(9),
        WHITE_BALANCE_TEMPERATURE(10),
        WHITE_BALANCE_TEMPERATURE_AUTO(11),
        WHITE_BALANCE_COMPONENT(12),
        WHITE_BALANCE_COMPONENT_AUTO(13),
        DIGITAL_MULTIPLIER(14),
        DIGITAL_MULTIPLIER_LIMIT(15),
        HUE_AUTO(16);

        private int value;

        private ProcessingUnitControlId(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static ProcessingUnitControlId fromValue(int value) {
            for (ProcessingUnitControlId e : values()) {
                if (e.value == value) {
                    return e;
                }
            }

            return null;
        }
    }

    public enum CameraTerminalControlId implements ControlId {
        SCANNING_MODE(1),
        AUTO_EXPOSURE_MODE(2),
        AUTO_EXPOSURE_PRIORITY(3),
        EXPOSURE_TIME_ABSOLUTE(4),
        EXPOSURE_TIME_RELATIVE(5),
        FOCUS_ABSOLUTE(6),
        FOCUS_RELATIVE(7),
        FOCUS_AUTO(8),
        IRIS_ABSOLUTE(9),
        IRIS_RELATIVE(10),
        ZOOM_ABSOLUTE(11),
        ZOOM_RELATIVE(12),
        PAN_TILT_ABSOLUTE(13),
        PAN_TILT_RELATIVE(14),
        ROLL_ABSOLUTE(15),
        ROLL_RELATIVE(16),
        PRIVACY(17);

        private CameraTerminalControlId(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static CameraTerminalControlId fromValue(int value) {
            for (CameraTerminalControlId e : values()) {
                if (e.value == value) {
                    return e;
                }
            }

            return null;
        }

        private int value;
    }

    /**
     * One control of a unit, holding its descriptor limits, the last value read or sent, and the
     * controls whose flags it may change.
     */
    public final class Control {
        private Unit unit;
        private long selector;
        private ControlId controlId;
        private int size;
        private int flags;
        private long min;
        private long max;
        private long res;
        private long def;
        private long cur;
        private ControlId[] autoupdateTargets;

        /**
         * Reads selector, id byte, size short, flags byte, then min, max, res and def, skips one
         * byte, and reads up to two autoupdate target ids.
         */
        private Control(Unit unit, LittleEndianBuffer buffer) {
            this.unit = unit;
            selector = buffer.readLong();
            controlId = createControlId(unit, buffer.getByte());

            size = buffer.getShort();
            flags = buffer.getByte();
            min = buffer.getLong();
            max = buffer.getLong();
            res = buffer.getLong();
            def = buffer.getLong();
            buffer.getByte();
            byte val1 = buffer.getByte();
            byte val2 = buffer.getByte();

            // A zero first target means no targets and a null array; for example val1 = 8 and val2
            // = 0 give a one-element array.
            if (val1 > 0) {
                autoupdateTargets = new ControlId[val2 > 0 ? 2 : 1];
                autoupdateTargets[0] = createControlId(unit, val1);

                if (val2 > 0) {
                    autoupdateTargets[1] = createControlId(unit, val2);
                }
            }
        }

        public ControlId getControlId() {
            return controlId;
        }

        public boolean isAutoupdate() {
            return (flags & CONTROL_AUTOUPDATE) != 0;
        }

        public boolean isDisabledDueToAutomaticMode() {
            return (flags & CONTROL_DISABLED_AUTO) != 0;
        }

        public boolean isGetCurSupported() {
            return (flags & CONTROL_GET_CUR) != 0;
        }

        public boolean isSetCurSupported() {
            return (flags & CONTROL_SET_CUR) != 0;
        }

        public boolean isAsynchronous() {
            return (flags & CONTROL_ASYNC) != 0;
        }

        public ControlId[] getAutoupdateTargets() {
            return autoupdateTargets;
        }

        /**
         * Writes the value natively, refreshes flags of dependent controls in the same unit, then
         * caches the value; if the native write throws, cur keeps its old value.
         */
        public void sendCur(long cur) throws UsbException {
            UsbJNI.setRange(getHandle(), unit.unitId, selector, cur);

            // A target id that is not found in the unit is skipped.
            if (autoupdateTargets != null) {
                for (ControlId id : autoupdateTargets) {
                    Control control = unit.getControl(id);
                    if (control != null) {
                        control.refreshFlags();
                    }
                }
            }

            this.cur = cur;
        }

        /**
         * Raw byte write that leaves the cached cur untouched.
         */
        public void sendCur(byte[] buffer, int size) throws UsbException {
            UsbJNI.writeChunk(getHandle(), unit.unitId, selector, buffer, size);
        }

        /**
         * Reloads the flags word natively so isDisabledDueToAutomaticMode reflects changes made by
         * another control.
         */
        private void refreshFlags() throws UsbException {
            int[] buffer = new int[1];
            UsbJNI.setRangeInts(getHandle(), unit.unitId, selector, buffer);
            flags = buffer[0];
        }

        /**
         * Reads the current value natively and caches it in cur, which getCur then returns without
         * I/O.
         */
        public long recvCur() throws UsbException {
            long[] buffer = new long[1];

            UsbJNI.recvCur(getHandle(), unit.unitId, selector, buffer);
            cur = buffer[0];

            return cur;
        }

        /**
         * Raw byte read that does not update the cached cur.
         */
        public void recvCur(byte[] buffer, int size) throws UsbException {
            UsbJNI.recvCurBytes(getHandle(), unit.unitId, selector, buffer, size);
        }

        public long getCur() {
            return cur;
        }

        public long getMin() {
            return min;
        }

        public long getMax() {
            return max;
        }

        public long getRes() {
            return res;
        }

        public long getDef() {
            return def;
        }

        public int getSize() {
            return size;
        }

        public String dump() {
            return String.format("%s %XH %XH %XH", controlId, size, flags, def);
        }
    }

    /**
     * Records which extension class start attached, so each typed getter casts only the matching
     * instance.
     */
    private enum ExternalUnitType {
        UVCFUNC_EXTERNAL_NONE,
        UVCFUNC_EXTERNAL_FCB,
        UVCFUNC_EXTERNAL_MCSW225,
        UVCFUNC_EXTERNAL_MCSE291,
        UVCFUNC_EXTERNAL_MCSXA412;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
         */
        public static ExternalUnitType fromName(String value) {
            return valueOf(ExternalUnitType.class, value);
        }

        public static ExternalUnitType[] copyValues() {
            return values().clone();
        }
    }

    /**
     * A detected face's position, size, angle and node; only code in this package or subclasses
     * can set the fields.
     */
    public class FCBFDTFace {
        private int posX;
        private int posY;
        private int size;
        private int angle;
        private int node;

        protected void setPosX(int posX) {
            this.posX = posX;
        }

        protected void setPosY(int posY) {
            this.posY = posY;
        }

        protected void setSize(int size) {
            this.size = size;
        }

        protected void setAngle(int angle) {
            this.angle = angle;
        }

        protected void setNode(int node) {
            this.node = node;
        }

        public void clear() {
            posX = 0;
            posY = 0;
            size = 0;
            angle = 0;
            node = 0;
        }

        public int getPosX() {
            return this.posX;
        }

        public int getPosY() {
            return this.posY;
        }

        public int getSize() {
            return this.size;
        }

        public int getNode() {
            return this.node;
        }

        public int getAngle() {
            return this.angle;
        }
    }

    /**
     * Parallel to WAT03U2DiConversionGainType; getConversionGain and setConversionGain map between
     * the two by constant.
     */
    public enum MCSW225ConversionGainType {
        CONVERSIONGAIN_LOW(0x00),
        CONVERSIONGAIN_HIGH(0x01),
        CONVERSIONGAIN_NONE(0x02);

        private MCSW225ConversionGainType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        private int value;
    }

    public enum WAT03U2DiConversionGainType {
        CONVERSIONGAIN_LOW(0x00),
        CONVERSIONGAIN_HIGH(0x01),
        CONVERSIONGAIN_NONE(0x02);

        private WAT03U2DiConversionGainType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        private int value;
    }

    UvcFunc(UsbDev dev, int ctrlIntf) {
        super(dev, ctrlIntf);
    }

    private void recordBuffer(Buffer buffer) throws UsbException {
        recordData(buffer.data, buffer.dataSize);
    }

    /**
     * Hands one frame to the recorder when it is a UsbMediaRecorder; a codec IllegalStateException
     * is reported as CANNOT_USE_CODEC instead of being thrown.
     */
    private void recordData(byte[] videoData, int decodeSize) throws UsbException {
        UsbMediaRecorder recorder = (UsbMediaRecorder) this.recorder;

        if (recorder == null) {
            return;
        }

        try {
            if (recorder.encodeVideoFrame(videoData, decodeSize)) {
                // Signals only when encodeVideoFrame reports success.
                recorder.signalVideoFrame();
            }
        } catch (IllegalStateException e) {
            callback.onException(new UsbException(UsbExceptionCode.CANNOT_USE_CODEC));
        }
    }

    /**
     * 640x480 gives 460800 bytes.
     */
    private static int calcYuv420Size(int width, int height) {
        return width * height * 3 / 2;
    }

    /**
     * 640x480 gives 614400 bytes.
     */
    private static int calcYuv422Size(int width, int height) {
        return width * height * 2;
    }

    @Override
    public UsbClass getUsbClass() {
        return UsbClass.VIDEO;
    }

    @Override
    void stop() {
        stopStream();
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                units.get(i).release();
            }
            units.removeAll(units);
            units = null;
        }
        if (extension != null) {
            extension.release();
            externalType = ExternalUnitType.UVCFUNC_EXTERNAL_NONE;
            extension = null;
        }
        release();
    }

    @Override
    protected void nativeOpen(long[] handleOut, long devHandle, int interfaceId) throws UsbException {
        UsbJNI.openVideoFunction(handleOut, devHandle, interfaceId);
    }

    @Override
    protected void nativeClose(long handle) {
        UsbJNI.closeVideoFunction(handle);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /**
     * The native flag is set only when the native recorder is in use; the Java flag is always
     * updated.
     */
    void setRecording(boolean activated) {
        if (UsbUtil.isUseNativeRecorder()) {
            UsbJNI.setEnabled(getHandle(), activated);
        }
        recordingActive = activated;
    }

    public List<Unit> getUnits() {
        return units;
    }

    void setRecorder(Activable activable) {
        recorder = activable;
    }

    /**
     * Values persist across streams; zero lets the next startStream take the format size.
     */
    public void setMinTextureSize(int width, int height) {
        minTextureWidth = width;
        minTextureHeight = height;
    }

    /**
     * Validates the arguments, configures the native stream, creates the queues and buffers, and
     * starts the capture and delivery threads, all under streamLock.
     */
    public void startStream(Format format, int keyStride, int sliceHeight,
                            boolean decode, final Callback callback) throws UsbException {
        synchronized (streamLock) {
            if (streaming) {
                throw new UsbException(UsbExceptionCode.STREAMING_STARTED);
            }

            if (callback == null ||
                    format == null ||
                    format.payloadType == null ||
                    format.uncompEncoding == null) {
                throw new IllegalArgumentException();
            }

            // These defaults are never reset, so a later stream with a larger format keeps the
            // first stream's minimum.
            if (minTextureWidth == 0) {
                minTextureWidth = format.width;
            }
            if (minTextureHeight == 0) {
                minTextureHeight = format.height;
            }

            // With a 640x480 format and no minimum set, a keyStride of 640 and a sliceHeight of
            // 480 pass, but 630 fails.
            if (keyStride < minTextureWidth ||
                    sliceHeight < minTextureHeight) {
                throw new IllegalArgumentException();
            }

            freeBuffers = new ArrayBlockingQueue<Buffer>(fifoSize);
            filledBuffers = new ArrayBlockingQueue<Buffer>(fifoSize);
            decodeEnabled = decode;

            // H264 never asks the native side for raw output, even when decoding is on.
            boolean rawWanted = decodeEnabled;
            if (isH264Format(format)) {
                rawWanted = false;
            }

            UsbJNI.setRegion(getHandle(),
                    format.payloadType.getValue(),
                    format.uncompEncoding.toInt(),
                    format.width,
                    format.height,
                    keyStride,
                    sliceHeight,
                    format.interval,
                    rawWanted);

            // Stream geometry starts at the caller's stride and slice height and may grow below.
            streamWidth = keyStride;
            streamHeight = sliceHeight;
            // A private copy, so later changes to the caller's Format do not affect the running
            // stream.
            this.format = format.copy();
            // Cleared so getUncompEncodingType reads the encoding again for this stream.
            encodingType = null;
            this.callback = callback;
            streaming = true;

            if (isH264Format(format) && decodeEnabled) {
                captureThread = new DecodeThread();
                // A fifth of the 4:2:2 size, for example 1920x1080 gives 4147200 / 5 = 829440
                // bytes.
                decodeInput = new byte[calcYuv422Size(format.width, format.height) / 5];
                FrameReceiver fr = new FrameReceiver(format.width, format.height,
                        streamWidth, streamHeight, h264ConvertToRGB);
                mediaDecoder = new UsbMediaDecoder(this, fr, h264ConvertToRGB);
                try {
                    if (h264DecoderColorFormat != 0) {
                        mediaDecoder.setDecodeColorFormat(h264DecoderColorFormat);
                    }
                    mediaDecoder.start();
                    int decodedKeyStride = mediaDecoder.getKeyStride();
                    int decodedSliceHeight = mediaDecoder.getSliceHeight();
                    // Stride and slice height only grow: a decoder reporting 1920x1088 for a
                    // 1920x1080 request raises streamHeight to 1088.
                    if (decodedKeyStride > streamWidth) {
                        streamWidth = decodedKeyStride;
                    }
                    if (decodedSliceHeight > streamHeight) {
                        streamHeight = decodedSliceHeight;
                    }
                    fr.resize(streamWidth, streamHeight);
                } catch (IOException e) {
                    // No thread has started yet, so clearing streaming is enough to allow another
                    // startStream call.
                    streaming = false;
                    throw new UsbException(UsbExceptionCode.ERROR_DECODE,
                            "Decoder start error.", e);
                }
            } else {
                captureThread = new RawCaptureThread();
            }

            // Exactly fifoSize buffers exist, matching both queues' capacity, so add never finds a
            // queue full.
            for (int i = 0; i < fifoSize; i++) {
                if (this.decodeEnabled) {
                    freeBuffers.add(new Buffer(true, streamWidth, streamHeight, reEncodingColorSpace));
                } else {
                    freeBuffers.add(new Buffer(true, format));
                }
            }
            // The capture thread starts first; the delivery thread only waits on filledBuffers, so
            // the order does not lose frames.
            captureThread.start();
            deliveryThread = new FrameDeliveryThread();
            deliveryThread.start();
        }
    }

    /**
     * Installs a user decode routine only for UNKNOWN or USER_UE encodings, pairs a stream handle
     * when non-zero, then runs the normal startStream.
     */
    public void startStream(Format format, int keyStride, int sliceHeight, boolean decode, final Callback callback,
                            long streamHandle, long userDecodeProc) throws UsbException {
        if (userDecodeProc != 0) {
            UncompEncodingType eType = format.getUncompEncodingType();
            if (eType == UncompEncodingType.UNKNOWN || eType == UncompEncodingType.USER_UE) {
                setUserUncompDecProc(userDecodeProc);
            }
        }
        if (streamHandle != 0L) {
            UsbJNI.setPairUnchecked(getHandle(), streamHandle);
        }
        startStream(format, keyStride, sliceHeight, decode, callback);
    }

    /**
     * Shuts down in order: stop flag, native close, capture thread, decoder, native pause,
     * delivery thread, still thread, queues and callback.
     */
    public void stopStream() {
        synchronized (streamLock) {
            streaming = false;
            recorder = null;
            boolean interrupted = false;
            if (getHandle() != 0L) {
                UsbJNI.closeStream(getHandle());
            }
            if (captureThread != null) {
                // The join loops until the thread is dead, so no capture thread outlives
                // stopStream.
                captureThread.interrupt();
                while (captureThread.isAlive()) {
                    try {
                        // An interrupt of the calling thread is kept and the join is retried.
                        captureThread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                captureThread = null;
            }
            // Stopped only after the capture thread has ended, so DecodeThread cannot call
            // videoDecode on a stopped decoder.
            if (mediaDecoder != null) {
                mediaDecoder.stop();
                mediaDecoder = null;
                decodeInput = null;
            }
            if (getHandle() != 0L) {
                UsbJNI.pauseStream(getHandle());
            }
            if (deliveryThread != null) {
                deliveryThread.interrupt();
                try {
                    deliveryThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                deliveryThread = null;
            }
            // Read into a local because StillCaptureThread sets the field to null in its finally
            // block.
            Thread still = stillThread;
            if (still != null) {
                still.interrupt();
                try {
                    still.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                stillThread = null;
            }
            // Buffers are dropped; the next startStream allocates new ones.
            if (freeBuffers != null) {
                while (freeBuffers.iterator().hasNext()) {
                    freeBuffers.remove(freeBuffers.iterator().next());
                }
                freeBuffers = null;
            }
            if (filledBuffers != null) {
                while (filledBuffers.iterator().hasNext()) {
                    filledBuffers.remove(filledBuffers.iterator().next());
                }
                filledBuffers = null;
            }
            callback = null;
            // A swallowed interrupt is restored on the calling thread after cleanup finishes.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public UncompEncodingType getUncompEncodingType() {
        // Returns UNKNOWN while not streaming. Otherwise the native value is read once per stream
        // and cached.
        if (!streaming) {
            return UncompEncodingType.UNKNOWN;
        }
        if (encodingType == null) {
            encodingType = UncompEncodingType.fromValue(UsbJNI.getStatus(getHandle()));
        }
        return encodingType;
    }

    public void setUserUncompDecProc(long decodeProc) {
        UsbJNI.setPair(getHandle(), decodeProc);
    }

    /**
     * Maps a raw id to the enum matching the unit type; an unknown number gives null for terminal
     * and processing units, and any other unit type throws.
     */
    private ControlId createControlId(Unit unit, int controlId) {
        switch (unit.unitType) {
            case ProcessingUnit:
                return ProcessingUnitControlId.fromValue(controlId);
            case InputTerminal:
                return CameraTerminalControlId.fromValue(controlId);
            case ExtensionUnit:
                return new ExtensionUnitControlId(controlId);
        }

        throw new IllegalArgumentException();
    }

    @Override
    protected void start() throws UsbException {
        // Reads every unit descriptor into a 10000-byte buffer, laid out as a unit count byte
        // followed by that many Unit records.
        final LittleEndianBuffer buffer = new LittleEndianBuffer(10000);
        UsbJNI.readUnitDescriptors(getHandle(), buffer.getArray());

        byte un = buffer.getByte();
        units = new ArrayList<Unit>(un);

        for (int i = 0; i < un; i++) {
            units.add(new Unit(buffer));
        }

        // The isFcbCamera check wins over any VID/PID match. All three devices share VID 0x2588, so
        // only the PID tells them apart.
        if (UsbJNI.isFcbCamera(getHandle())) {
            extension = new UvcFuncFcb(this);
            externalType = ExternalUnitType.UVCFUNC_EXTERNAL_FCB;
        } else if (getDev().getPID() == MCSW225_PID &&
                getDev().getVID() == MCSW225_VID) {
            extension = new UvcFuncMCSW225(this);
            externalType = ExternalUnitType.UVCFUNC_EXTERNAL_MCSW225;
        } else if (getDev().getPID() == MCSE290_PID &&
                getDev().getVID() == MCSE290_VID) {
            extension = new UvcFuncMCSE290(this);
            externalType = ExternalUnitType.UVCFUNC_EXTERNAL_MCSE291;
        } else if (getDev().getPID() == MCSXA412_PID &&
                getDev().getVID() == MCSXA412_VID) {
            extension = new UvcFuncMCSXA412(this);
            externalType = ExternalUnitType.UVCFUNC_EXTERNAL_MCSXA412;
        } else {
            externalType = ExternalUnitType.UVCFUNC_EXTERNAL_NONE;
        }
    }

    public UvcFuncMCSW225 getUvcFuncMCSW225() {
        if (extension == null) {
            return null;
        }
        return externalType == ExternalUnitType.UVCFUNC_EXTERNAL_MCSW225 ? (UvcFuncMCSW225) extension : null;
    }

    public UvcFuncFcb getUvcFuncFcb() {
        if (extension == null) {
            return null;
        }
        return externalType == ExternalUnitType.UVCFUNC_EXTERNAL_FCB ? (UvcFuncFcb) extension : null;
    }

    public UvcFuncMCSE290 getUvcFuncMCSE290() {
        if (extension == null) {
            return null;
        }
        return externalType == ExternalUnitType.UVCFUNC_EXTERNAL_MCSE291 ? (UvcFuncMCSE290) extension : null;
    }

    public UvcFuncMCSXA412 getUvcFuncMCSXA412() {
        if (extension == null) {
            return null;
        }
        return externalType == ExternalUnitType.UVCFUNC_EXTERNAL_MCSXA412 ? (UvcFuncMCSXA412) extension : null;
    }

    /**
     * Reads the version natively on the first call and caches it; a zero result is asked for again
     * next time.
     */
    public int getVersion() {
        if (version == 0) {
            version = UsbJNI.getUvcVersion(getHandle());
        }

        return version;
    }

    /**
     * Reads a count short and that many formats, keeping only those equal to an entry from
     * getFormats.
     */
    public List<Format> getRecommendedFormats() throws UsbException {
        final LittleEndianBuffer buffer = new LittleEndianBuffer(1000);
        UsbJNI.readRecommendedFormats(getHandle(), buffer.getArray());

        short fn = buffer.getShort();
        List<Format> formats = new ArrayList<Format>(fn);
        List<Format> enumFormats = getFormats();

        for (int i = 0; i < fn; i++) {
            Format f = new Format(buffer, getVersion());

            // Only keep formats that are also enumerated by the device.
            boolean exist = false;
            for (int j = 0; j < enumFormats.size(); ++j) {
                if (f.equals(enumFormats.get(j))) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                formats.add(f);
            }
        }

        return formats;
    }

    /**
     * The buffer holds groups, each a count short followed by that many formats, ended by a zero
     * count; for example 2, A, B, 1, C, 0 yields A, B, C.
     */
    public List<Format> getFormats() throws UsbException {
        List<Format> ret = new ArrayList<Format>();
        final LittleEndianBuffer buffer = new LittleEndianBuffer(4000);
        UsbJNI.readFormats(getHandle(), buffer.getArray());

        int version = getVersion();
        while (buffer.peekShort() != 0) {
            short fn = buffer.getShort();
            for (int i = 0; i < fn; i++) {
                ret.add(new Format(buffer, version));
            }
        }

        return ret;
    }

    /**
     * Same layout as getFormats, read from the still-image descriptors.
     */
    public List<Format> getStillImageCaptureFormats() throws UsbException {
        List<Format> ret = new ArrayList<Format>();
        final LittleEndianBuffer buffer = new LittleEndianBuffer(4000);
        UsbJNI.readStillImageFormats(getHandle(), buffer.getArray());

        while (buffer.peekShort() != 0) {
            short fn = buffer.getShort();
            for (int i = 0; i < fn; i++) {
                ret.add(new Format(buffer, getVersion()));
            }
        }

        return ret;
    }

    public int getFifoSize() {
        return fifoSize;
    }

    /**
     * Values below 2 are rejected; the new depth applies only from the next startStream.
     */
    public void setFifoSize(int fifoSize) {
        if (fifoSize < MIN_FIFO_SIZE) {
            throw new IllegalArgumentException();
        }

        this.fifoSize = fifoSize;
    }

    /**
     * Needs a format from an earlier startStream. Stores still size, stride and callback, and
     * sends the settings natively.
     */
    public void setStillImageCaptureInfo(int width, int height, int keyStride, int sliceHeight, boolean useCustomSize, Callback callback) throws UsbException {
        if (format == null) {
            throw new UsbException(UsbExceptionCode.INVALID_CALLING_SEQUENCE);
        }

        // Without dual mode, stills must match the stream size, so a 640x480 stream rejects a
        // 1280x720 still with INVALID_VALUE.
        boolean dualMode = isStillImageCaptureEnabled(format.payloadType);

        if (!dualMode && (format.width != width || format.height != height)) {
            throw new UsbException(UsbExceptionCode.INVALID_VALUE);
        }

        // H264 stills come from decoded stream frames, so a custom size is turned off.
        if (isH264Format(format)) {
            useCustomSize = false;
        }

        UsbJNI.applySettings(getHandle(), format.payloadType.getValue(), width, height, keyStride, sliceHeight, useCustomSize, dualMode);

        stillWidth = width;
        stillHeight = height;
        stillKeyStride = keyStride;
        stillSliceHeight = sliceHeight;
        stillCallback = callback;
        stillUseCustomSize = useCustomSize;
    }

    private boolean isH264Format(Format format) {
        return format.getPayloadType() == PayloadType.H264;
    }

    /**
     * Creates and stores an empty settings entry on first use, so callers never get null.
     */
    private PayloadSettings getPayloadSettings(PayloadType payloadType) {
        PayloadSettings ret = payloadSettings.get(payloadType);

        if (ret == null) {
            ret = new PayloadSettings();
            payloadSettings.put(payloadType, ret);
        }

        return ret;
    }

    /**
     * Asks the native side once per payload type and caches the answer.
     */
    public boolean isStillImageCaptureSupported(PayloadType payloadType) {
        PayloadSettings settings = getPayloadSettings(payloadType);

        if (settings.stillSupported == null) {
            settings.stillSupported = UsbJNI.isSet(getHandle(), payloadType.getValue());
        }

        return settings.stillSupported;
    }

    /**
     * Enabling needs native support and no still capture in progress; disabling is always allowed
     * when idle.
     */
    public void setStillImageCaptureEnabled(PayloadType payloadType, boolean enabled) throws UsbException {
        if (enabled && !isStillImageCaptureSupported(payloadType)) {
            throw new UsbException(UsbExceptionCode.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
        }
        if (stillBuffer != null) {
            throw new UsbException(UsbExceptionCode.INVALID_CALLING_SEQUENCE);
        }

        getPayloadSettings(payloadType).stillEnabled = enabled;
        stillBuffer = null;
    }

    /**
     * When never set, enablement defaults to whether the payload supports still capture.
     */
    public boolean isStillImageCaptureEnabled(PayloadType payloadType) {
        PayloadSettings settings = getPayloadSettings(payloadType);

        if (settings.stillEnabled == null) {
            settings.stillEnabled = isStillImageCaptureSupported(payloadType);
        }

        return settings.stillEnabled;
    }

    /**
     * Needs an active stream, no capture in progress, and still info set first; it then allocates
     * the still buffer and starts StillCaptureThread.
     */
    public void captureStillImage() throws UsbException {
        if (!streaming) {
            throw new UsbException(UsbExceptionCode.STREAMING_NOT_STARTED);
        }
        if (stillThread != null) {
            throw new UsbException(UsbExceptionCode.CAPTURING_STARTED);
        }
        if (stillWidth == 0 || stillHeight == 0 || stillCallback == null) {
            throw new UsbException(UsbExceptionCode.INVALID_CALLING_SEQUENCE);
        }

        // A custom size allocates stride by slice height at 4:2:2 size; otherwise the buffer is
        // 4:2:2 at the still width and height.
        if (stillUseCustomSize) {
            stillBuffer = new Buffer(false, stillKeyStride, stillSliceHeight);
        } else {
            stillBuffer = new Buffer(false, new Format(format.payloadType, stillWidth, stillHeight, 0));
        }

        if (isStillImageCaptureEnabled(format.payloadType) && !isStillImageCaptureSupported(format.payloadType)) {
            throw new UsbException(UsbExceptionCode.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
        }

        stillThread = new StillCaptureThread();
        stillThread.start();
    }

    boolean isDecodeEnabled() {
        return decodeEnabled;
    }

    /**
     * Copies or converts each decoded H264 frame into a free buffer, optionally feeds the recorder
     * or a waiting still capture, and queues the buffer for delivery.
     */
    private final class FrameReceiver implements UsbMediaDecoder.DecoderReceiver {
        private int sourceWidth = 0;
        private int sourceHeight = 0;
        private int targetWidth = 0;
        private int targetHeight = 0;
        private byte[] convertBuffer = null;
        private int colorSpace = 0;
        private boolean passThrough;

        /**
         * In pass-through mode no conversion buffer is needed; otherwise it holds width by height
         * at 3/2 bytes, for example 3133440 bytes at 1920x1088.
         */
        private FrameReceiver(int sourceW, int sourceH, int targetW, int targetH, boolean isPass) {
            this.sourceWidth = sourceW;
            this.sourceHeight = sourceH;
            this.targetWidth = targetW;
            this.targetHeight = targetH;
            passThrough = isPass;
            if (!isPass) {
                convertBuffer = new byte[targetWidth * targetHeight * 3 / 2];
            }
        }

        /**
         * The conversion buffer is reallocated only when a dimension grows; the target size is
         * updated in every case.
         */
        private void resize(int targetW, int targetH) {
            if (!passThrough && (targetW > targetWidth || targetH > targetHeight)) {
                convertBuffer = new byte[targetW * targetH * 3 / 2];
            }
            targetWidth = targetW;
            targetHeight = targetH;
        }

        @Override
        public void receiveDecodedBuffer(ByteBuffer buffer, int bufferSize) {
            if (!streaming || buffer == null) {
                return;
            }
            while (streaming) {
                try {
                    Buffer b = freeBuffers.poll(100, TimeUnit.MILLISECONDS);

                    if (b == null) {
                        continue;
                    }

                    // Clamps the copy to the buffer's capacity, so a 700000-byte frame in a
                    // 614400-byte buffer keeps 614400 bytes.
                    b.dataSize = bufferSize > b.data.length ? b.data.length : bufferSize;
                    if (passThrough) {
                        buffer.get(b.data, 0, b.dataSize);
                    } else {
                        // Zero means not yet chosen; I420 maps to YUV420P, and NV21 and any other
                        // decoder format map to YUV420SP, chosen once per receiver.
                        if (colorSpace == 0) {
                            final UsbMediaDecoder.UsbMediaDecoderColorFormat decFormat = mediaDecoder.getDecodeColorFormat();
                            if (decFormat == UsbMediaDecoder.UsbMediaDecoderColorFormat.I420) {
                                colorSpace = UsbUtil.ColorSpace.YUV420P.getCode();
                            } else if (decFormat == UsbMediaDecoder.UsbMediaDecoderColorFormat.NV21) {
                                colorSpace = UsbUtil.ColorSpace.YUV420SP.getCode();
                            } else {
                                colorSpace = UsbUtil.ColorSpace.YUV420SP.getCode();
                            }
                        }
                        // The decoder's current stride and slice height can exceed the target
                        // size, which grows the conversion buffer first.
                        int revisedWidth = mediaDecoder.getKeyStride();
                        int revisedHeight = mediaDecoder.getSliceHeight();
                        if (revisedWidth > targetWidth || revisedHeight > targetHeight) {
                            resize(revisedWidth, revisedHeight);
                        }
                        buffer.get(convertBuffer, 0, b.dataSize);
                        UsbJNI.submitRecord(colorSpace, sourceWidth, sourceHeight,
                                revisedWidth, revisedHeight, convertBuffer, targetWidth, targetHeight, b.data);
                    }

                    // Recording takes priority: a still capture waiting on decodeSync receives a
                    // frame only when this frame is not recorded.
                    if (recorder != null && !UsbUtil.isUseNativeRecorder() &&
                            recordingActive && decodeEnabled &&
                            recorder.isActive() && h264ConvertToRGB) {
                        recordBuffer(b);
                    } else if ((stillBuffer != null) && (decodeSync != null) && !decodedReady) {
                        synchronized (decodeSync) {
                            ByteBuffer.wrap(b.data).get(stillBuffer.data, 0, b.dataSize);
                            decodedReady = true;
                            decodeSync.notifyAll();
                        }
                    }

                    filledBuffers.add(b);
                } catch (Throwable t) {
                    if (streaming && !(t instanceof InterruptedException)) {
                        callback.onException(t);
                    }
                }
                // Reached after a buffer is handled or an error, so the loop repeats only when the
                // poll returned null.
                break;
            }
        }
    }

    /**
     * Non-H264 capture path, and H264 without decoding: reads each frame natively into a free
     * buffer, records it if asked, and queues it.
     */
    private class RawCaptureThread extends Thread {
        private byte[] convertBuffer;

        @Override
        public void run() {
            try {
                while (streaming) {
                    // The 100 ms timeout lets the loop recheck streaming instead of blocking
                    // forever on an empty queue.
                    Buffer buffer = freeBuffers.poll(100, TimeUnit.MILLISECONDS);

                    if (buffer == null) {
                        continue;
                    }

                    buffer.dataSize = UsbJNI.readData(getHandle(), buffer.data);
                    if (timestampEnabled) {
                        buffer.setTimestamp(UsbJNI.getTimestamp(getHandle()));
                    }

                    // Records here only while recordingActive is true and the Java recorder is in
                    // use.
                    if (recorder != null && !UsbUtil.isUseNativeRecorder() &&
                            recordingActive &&
                            recorder.isActive()) {
                        // Decoded frames and uncompressed payloads are recorded as they are;
                        // undecoded MJPEG is first decoded to YUY2.
                        if (decodeEnabled || getPayloadType() == PayloadType.UNCOMPRESSED) {
                            recordBuffer(buffer);
                        } else if (!decodeEnabled && getPayloadType() == PayloadType.MJPEG) {
                            int[] retSize = new int[1];
                            if (convertBuffer == null) {
                                // Allocated once per thread at width*height*2, for example 614400
                                // bytes at 640x480; each stream starts a new thread.
                                convertBuffer = new byte[getFormatWidth() * getFormatHeight() * 2];
                            }
                            try {
                                UsbUtil.decodeJPEG(getFormatWidth(),
                                        getFormatHeight(),
                                        buffer.getSize(),
                                        buffer.getData(),
                                        getFormatWidth(),
                                        flipH,
                                        flipV,
                                        convertBuffer,
                                        UsbUtil.ColorSpace.YUY2,
                                        retSize);
                                // The whole conversion buffer is recorded, not the size returned
                                // in retSize.
                                recordData(convertBuffer, convertBuffer.length);
                            } catch (UsbException e) {
                                // An exception occurred while decoding JPEG.
                                callback.onException(new UsbException(UsbExceptionCode.ERROR_DECODE));
                            }
                        }
                    }

                    filledBuffers.add(buffer);
                }
            } catch (Throwable t) {
                if (streaming && !(t instanceof InterruptedException)) {
                    callback.onException(t);
                }
            }
        }
    }

    /**
     * Reads compressed H264 data into decodeInput and passes it to the decoder; decoded frames
     * reach the queues through FrameReceiver.
     */
    private class DecodeThread extends Thread {
        @Override
        public void run() {
            try {
                while (streaming) {
                    final int srcSize = UsbJNI.readData(getHandle(), UvcFunc.this.decodeInput);
                    mediaDecoder.videoDecode(UvcFunc.this.decodeInput, srcSize);
                }
            } catch (Throwable t) {
                if (streaming && !(t instanceof InterruptedException)) {
                    callback.onException(t);
                }
            }
        }
    }

    /**
     * Hands each filled buffer to the callback when preview is enabled, records it when recording
     * has moved here, and recycles it.
     */
    private class FrameDeliveryThread extends Thread {
        @Override
        public void run() {
            try {
                while (streaming) {
                    Buffer buffer = filledBuffers.poll(100, TimeUnit.MILLISECONDS);

                    if (buffer == null) {
                        continue;
                    }

                    if (previewEnabled) {
                        callback.recvBuffer(buffer);
                    }

                    // Read once into a local so the null check and the calls below see the same
                    // recorder even if stopStream clears the field.
                    Activable activable = recorder;

                    // Records only while recordingActive is false, the opposite of the capture
                    // threads, so each frame is recorded on at most one path.
                    if (streaming && activable != null &&
                            decodeEnabled && !recordingActive &&
                            activable.isActive()) {
                        if (UsbUtil.isUseNativeRecorder()) {
                            UsbJNI.writeFrame(getHandle(), buffer.data);
                        } else {
                            // H264 frames are recorded here only when they were converted; raw
                            // decoded frames are skipped.
                            if (!isH264Streaming() || h264ConvertToRGB) {
                                recordBuffer(buffer);
                            }
                        }
                    }

                    // The buffer goes back only after the callback returns, so a slow callback
                    // delays capture.
                    freeBuffers.add(buffer);
                }
            } catch (Throwable t) {
                if (streaming && !(t instanceof InterruptedException)) {
                    callback.onException(t);
                }
            }
        }
    }

    /**
     * Takes one still: non-H264 reads a frame natively, while H264 waits for FrameReceiver to copy
     * a decoded frame into stillBuffer.
     */
    private class StillCaptureThread extends Thread {
        @Override
        public void run() {
            try {
                if (!isH264Streaming()) {
                    stillBuffer.dataSize = UsbJNI.readFrame(getHandle(), stillBuffer.data);
                    stillCallback.recvBuffer(stillBuffer);
                } else {
                    // Created here, so FrameReceiver offers a frame only once this thread has set
                    // the lock.
                    decodeSync = new Object();
                    synchronized (decodeSync) {
                        decodedReady = false;
                        try {
                            // Waits up to 10000 ms; an interrupt or timeout without a frame is
                            // reported as DECODING_DISABLED.
                            decodeSync.wait(10000);
                        } catch (InterruptedException e) {
                        }
                        if (decodedReady == true) {
                            stillCallback.recvBuffer(stillBuffer);
                        } else {
                            stillCallback.onException(new UsbException(UsbExceptionCode.DECODING_DISABLED));
                        }
                    }
                }
            } catch (Throwable t) {
                stillCallback.onException(t);
            } finally {
                // Clearing these fields lets captureStillImage run again and stops FrameReceiver
                // from copying stills.
                stillThread = null;
                stillBuffer = null;
                decodeSync = null;
            }
        }
    }

    /**
     * Supported only when the camera terminal has a FOCUS_AUTO control that allows both get and
     * set.
     */
    public boolean isAutoFocusSupported() {
        return isControlSupported(getCameraTerminal(), CameraTerminalControlId.FOCUS_AUTO);
    }

    /**
     * Any non-zero current value means on; a missing control throws UNSUPPORTED_OPERATION.
     */
    public boolean getAutoFocus() throws UsbException {
        return getControlValue(getCameraTerminal(), CameraTerminalControlId.FOCUS_AUTO);
    }

    /**
     * Writes 1 or 0; a missing control throws UNSUPPORTED_OPERATION.
     */
    public void setAutoFocus(boolean value) throws UsbException {
        setControlValue(getCameraTerminal(), CameraTerminalControlId.FOCUS_AUTO, value);
    }

    /**
     * Returns the first unit of the given type, or null if there is none; units must have been
     * filled by start.
     */
    private Unit findUnit(UnitType type) {
        for (Unit u : units) {
            if (u.getUnitType() == type) {
                return u;
            }
        }

        return null;
    }

    private Control findControl(Unit unit, ControlId controlId) {
        if (unit == null || controlId == null) {
            return null;
        }

        return unit.getControl(controlId);
    }

    /**
     * A missing unit or control gives false instead of an exception.
     */
    private boolean isControlSupported(Unit unit, ControlId id) {
        Control control = findControl(unit, id);
        if (control == null) {
            return false;
        }

        return control.isGetCurSupported() &&
                control.isSetCurSupported();
    }

    private boolean getControlValue(Unit unit, ControlId id) throws UsbException {
        Control control = findControl(unit, id);
        if (control == null) {
            throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION);
        }

        return control.recvCur() != 0;
    }

    private void setControlValue(Unit unit, ControlId id, boolean value) throws UsbException {
        Control control = findControl(unit, id);
        if (control == null) {
            throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION);
        }

        control.sendCur(value ? 1 : 0);
    }

    /**
     * While recording in post mode with postRecWidth 320, this returns 320; otherwise it returns
     * the format width, or 0 with no format.
     */
    protected int getRecordWidth() {
        return !recordingActive && postRecWidth > 0 ? postRecWidth : getFormatWidth();
    }

    private int getFormatWidth() {
        return format == null ? 0 : format.getWidth();
    }

    /**
     * Falls back to streamWidth, which may exceed the format width after H264 decoding widens it.
     */
    protected int getRecordStride() {
        return !recordingActive && postRecStride > 0 ? postRecStride : streamWidth;
    }

    protected int getStreamHeight() {
        return streamHeight;
    }

    private int getFormatHeight() {
        return format == null ? 0 : format.getHeight();
    }

    protected int getRecordHeight() {
        return !recordingActive && postRecHeight > 0 ? postRecHeight : getFormatHeight();
    }

    /**
     * Divides 10000000 by the interval: 333333 gives 30 by integer division. With no format or a
     * zero interval it returns 10.
     */
    protected int getFrameRate() {
        if (format == null) {
            return 10;
        }

        int interval = format.getInterval();
        if (interval == 0) {
            return 10;
        }
        return 10000000 / interval;
    }

    protected short getFormatProfile() {
        return format == null ? 0 : format.getProfile();
    }

    protected int getFormatMinBitrate() {
        return format == null ? 0 : format.getMinBitrate();
    }

    protected int getFormatMaxBitrate() {
        return format == null ? 0 : format.getMaxBitrate();
    }

    protected int getFormatInterval() {
        return format == null ? 0 : format.getInterval();
    }

    /**
     * Looks up the input terminal once and caches it; null is not cached, so later calls search
     * again.
     */
    public Unit getCameraTerminal() {
        if (cameraTerminal == null) {
            cameraTerminal = findUnit(UnitType.InputTerminal);

            if (cameraTerminal == null) {
                return null;
            }
        }

        return cameraTerminal;
    }

    public Unit getProcessingUnit() {
        if (processingUnit == null) {
            processingUnit = findUnit(UnitType.ProcessingUnit);

            if (processingUnit == null) {
                return null;
            }
        }

        return processingUnit;
    }

    public int getFrameRateDiv() {
        return frameRateDiv;
    }

    /**
     * Accepts 1 to 30 and subtracts one before both the native call and the field, so passing 3
     * sends and stores 2.
     */
    public void setFrameRateDiv(int div) {
        if (div <= 0 || div >= 31) {
            throw new IllegalArgumentException();
        }
        div--;
        UsbJNI.setFrameRateDiv(getHandle(), div);
        frameRateDiv = div;
    }

    public boolean isFlipH() {
        return flipH;
    }

    /**
     * The native side is set first; the field is also read by the MJPEG recording path in
     * RawCaptureThread.
     */
    public void setFlipH(boolean flipH) {
        UsbJNI.setFlipH(getHandle(), flipH);
        this.flipH = flipH;
    }

    public boolean isFlipV() {
        return flipV;
    }

    /**
     * Same pattern as setFlipH for vertical flipping.
     */
    public void setFlipV(boolean flipV) {
        UsbJNI.setFlipV(getHandle(), flipV);
        this.flipV = flipV;
    }

    void setCaptureParams(int[] capParams) {
        UsbJNI.setMatrix(getHandle(), capParams);
    }

    void setStreamIndex(int index) {
        UsbJNI.setIndexValue(getHandle(), index);
    }

    void setStreamSetting(int data) {
        UsbJNI.setStreamSetting(getHandle(), data);
    }

    public void setReloadCount(int val) {
        UsbJNI.setReloadCount(getHandle(), val);
    }

    /**
     * @param width  recording image size, if value equals zero,
     *               size of recording image is same as size of image
     * @param height recording image size, if value equals zero,
     *               size of recording image is same as size of image
     * @param stride recording image stride, if value equals zero,
     *               stride of recording image is same as stride of image
     */
    public void setPostRecFrame(int width, int height, int stride) {
        if (width < 0 || height < 0) {
            return;
        }

        if (UsbUtil.isUseNativeRecorder()) {
            UsbJNI.setTriple(getHandle(), width, height, stride);
        } else {
            postRecWidth = width;
            postRecHeight = height;
            postRecStride = stride;
        }
    }

    /**
     * True only when start attached the FCB extension; the fcb* methods below return false, 0,
     * null or nothing when it is absent.
     */
    public boolean isFcb() {
        return getUvcFuncFcb() != null;
    }

    public boolean fcbOnePushFocus(int x, int y) {
        if (!isFcb()) {
            return false;
        }
        return getUvcFuncFcb().onePushAF(x, y);
    }

    public boolean fcbExecStabilization(boolean on) {
        if (!isFcb()) {
            return false;
        }
        return getUvcFuncFcb().executeStabilization(on);
    }

    public boolean fcbExecFaceDetection(boolean on) {
        if (!isFcb()) {
            return false;
        }
        return getUvcFuncFcb().executeFaceDetection(on);
    }

    public int fcbGetFDTFaceNum() throws UsbException {
        if (!isFcb()) {
            return 0;
        }
        return getUvcFuncFcb().getFDTFaceNum();
    }

    public FCBFDTFace[] fcbGetFDTFace() throws UsbException {
        if (!isFcb()) {
            return null;
        }
        return getUvcFuncFcb().getFDTFace();
    }

    public void fcbSetDispFDTWnd(boolean on) throws UsbException {
        if (!isFcb()) {
            return;
        }
        getUvcFuncFcb().setFDTWndTTL(on);
    }

    /**
     * Null sends code 0; the stored space changes buffer sizing only at the next startStream.
     */
    public void setReEncoding(UsbUtil.ColorSpace space) throws UsbException {
        UsbJNI.setReEncoding(getHandle(), space == null ? 0 : space.getCode());
        reEncodingColorSpace = space;
    }

    protected UsbUtil.ColorSpace getReEncodingColorSpace() {
        return reEncodingColorSpace;
    }

    /**
     * Both checks test for the same MCSW225 extension object.
     */
    public boolean isWAT03U2Di() {
        return getUvcFuncMCSW225() != null;
    }

    public boolean isMCSW225() {
        return getUvcFuncMCSW225() != null;
    }

    /**
     * Maps the extension's gain to the matching WAT03U2Di constant; anything but HIGH or LOW, or
     * no extension, gives CONVERSIONGAIN_NONE.
     */
    public WAT03U2DiConversionGainType getConversionGain() {
        if (!isWAT03U2Di()) {
            return WAT03U2DiConversionGainType.CONVERSIONGAIN_NONE;
        }

        WAT03U2DiConversionGainType ret = WAT03U2DiConversionGainType.CONVERSIONGAIN_NONE;
        MCSW225ConversionGainType temp = getUvcFuncMCSW225().getConversionGain();

        if (temp == MCSW225ConversionGainType.CONVERSIONGAIN_HIGH) {
            ret = WAT03U2DiConversionGainType.CONVERSIONGAIN_HIGH;
        } else if (temp == MCSW225ConversionGainType.CONVERSIONGAIN_LOW) {
            ret = WAT03U2DiConversionGainType.CONVERSIONGAIN_LOW;
        }

        return ret;
    }

    /**
     * NONE or any other value is passed on as MCSW225 NONE; without the extension it returns
     * false.
     */
    public boolean setConversionGain(WAT03U2DiConversionGainType value) {
        if (!isWAT03U2Di()) {
            return false;
        }

        MCSW225ConversionGainType work = MCSW225ConversionGainType.CONVERSIONGAIN_NONE;

        if (value == WAT03U2DiConversionGainType.CONVERSIONGAIN_HIGH) {
            work = MCSW225ConversionGainType.CONVERSIONGAIN_HIGH;
        } else if (value == WAT03U2DiConversionGainType.CONVERSIONGAIN_LOW) {
            work = MCSW225ConversionGainType.CONVERSIONGAIN_LOW;
        }

        return getUvcFuncMCSW225().setConversionGain(work);
    }

    public boolean isMCSE290() {
        return getUvcFuncMCSE290() != null;
    }

    public boolean isMCSXA412() {
        return getUvcFuncMCSXA412() != null;
    }

    /**
     * Needs Android LOLLIPOP or later and a format listed in the decoder's capabilities; the value
     * is applied at the next H264 startStream.
     */
    @SuppressLint("NewApi")
    public void setH264DecoderColorFormat(int colorFormat) throws UsbException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION, "The Android version is low.");
        }
        final MediaCodecInfo.CodecCapabilities decCaps = UsbMediaDecoder.getDecodeCapabilities();
        boolean canSet = false;
        for (int i = 0; i < decCaps.colorFormats.length; i++) {
            if (decCaps.colorFormats[i] == colorFormat) {
                canSet = true;
                break;
            }
        }
        if (!canSet) {
            throw new UsbException(UsbExceptionCode.INVALID_VALUE, "The color format is not supported.");
        }
        h264DecoderColorFormat = colorFormat;
    }

    public void setH264ConvertToRGBFlag(boolean convert) {
        h264ConvertToRGB = convert;
    }

    public boolean isH264ConvertToRGBFlag() {
        return h264ConvertToRGB;
    }

    /**
     * Throws when not streaming, so callers must check streaming first; StillCaptureThread's catch
     * turns that into onException.
     */
    public boolean isH264Streaming() throws UsbException {
        if (!streaming || format == null) {
            throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION);
        }

        return isH264Format(format);
    }

    /**
     * Reports the running decoder's format, or else the format mapped from the stored setting.
     */
    public UsbMediaDecoder.UsbMediaDecoderColorFormat getH264DecoderColorFormat() {
        if (mediaDecoder != null) {
            return mediaDecoder.getDecodeColorFormat();
        }
        return UsbMediaDecoder.getDecodeColorFormat(h264DecoderColorFormat);
    }

    /**
     * Zero while no H264 decoder is running.
     */
    public int getH264KeyStride() {
        if (mediaDecoder == null) {
            return 0;
        }
        return mediaDecoder.getKeyStride();
    }

    public int getH264SliceHeight() {
        if (mediaDecoder == null) {
            return 0;
        }
        return mediaDecoder.getSliceHeight();
    }

    /**
     * The Java flag makes RawCaptureThread stamp each buffer; the native flag is set at the same
     * time.
     */
    public void setTimestampFlag(boolean flag) {
        this.timestampEnabled = flag;
        UsbJNI.setTimestampEnabled(getHandle(), flag);
    }

    /**
     * Null while not streaming; otherwise the payload of the running stream's format copy.
     */
    protected PayloadType getPayloadType() {
        if (!streaming) {
            return null;
        }

        return format.payloadType;
    }
}
