/*
 * Stand-in for the USB camera driver's native library (iftusb400/440/700 with iftc++ and
 * iftcutils), which telvezo.usb.UsbJNI binds through its private natives and which cannot be had
 * here. It is a Robolectric shadow of UsbJNI (registered in robolectric.properties); UsbJNI's own
 * static initializer still runs, and Robolectric turns its System.loadLibrary calls into no-ops.
 *
 * It plays one UVC camera: the attached device (from Robolectric's ShadowUsbManager) that has a
 * video control interface (class 14, subclass 1). It hands out nonzero device and function
 * handles, answers the device's vendor and product ids, writes the unit and format descriptors in
 * the little-endian layouts UvcFunc parses, and streams a plain solid picture at the format's
 * frame interval: MJPEG frames encoded from it, or, when the stream asks for raw output, those
 * frames decoded to YUY2 rows of the given stride (javax.imageio does the JPEG work). It makes no
 * H.264. The natives the app does not reach return their type's neutral answer.
 */
package telvezo.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps one camera model in static fields shared by every handle: n001 must store the Context
 * before n100 can pick the first listed device with a video control interface, and device and
 * function handles come from one counter starting at 0x1000. n502 picks the first matching offered
 * format, builds the whole frame once, and sets the period from the camera's own interval, e.g.
 * 333333 / 10000 = 33 ms, times frameRateDiv + 1, so n520 only counts if called before it. n504
 * waits that period on the Function's monitor; n517 and n501 set aborted and wake it, and n503
 * clears the frame so later reads fail.
 */
@Implements(className = "telvezo.usb.UsbJNI", isInAndroidSdk = false)
public class ShadowUsbJNI {
    /** The colour of the camera's picture, 0xRRGGBB. */
    private static final int PICTURE_RGB = 0x3366CC;

    private static final int USB_CLASS_VIDEO = 14;
    private static final int VIDEO_CONTROL_SUBCLASS = 1;
    // Status codes, as UsbJNI.ERROR_CODES indexes them.
    private static final int STOPPED = 13;
    private static final int INVALID_VALUE = 18;
    private static final int UNSUPPORTED_DEVICE = 20;
    private static final int INVALID_CALLING_SEQUENCE = 22;
    private static final int TOO_SMALL_BUFFER_SIZE = 23;
    private static final int UNSUPPORTED_OPERATION = 24;
    private static final int DEVICE_DISCONNECTED = 26;

    private static volatile int uvcVersion;
    private static volatile List<UvcFunc.Format> formats;
    private static volatile Context context;
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, UsbDevice> devices = new ConcurrentHashMap<>();
    private static final Map<Long, Function> functions = new ConcurrentHashMap<>();

    static {
        playDefaultCamera();
    }

    /** An opened video function and its stream. */
    private static final class Function {
        int frameRateDiv;
        byte[] frame;
        long framePeriodMillis;
        boolean aborted;
    }

    /**
     * Plays a camera of this UVC version (0x0100, 0x0110 or 0x0150) that offers these formats;
     * consecutive formats of one payload and encoding form one format descriptor.
     */
    public static void playCamera(int version, UvcFunc.Format... offered) {
        uvcVersion = version;
        formats = Arrays.asList(offered);
    }

    /** A UVC 1.1 camera offering MJPEG and YUY2 at 640x480, 30 frames a second. */
    public static void playDefaultCamera() {
        playCamera(0x0110,
                new UvcFunc.Format(UvcFunc.PayloadType.MJPEG, 640, 480, 333333),
                new UvcFunc.Format(UvcFunc.PayloadType.UNCOMPRESSED, UvcFunc.UncompEncodingType.YUY2, 640, 480, 333333));
    }

    // Host

    @Implementation
    protected static int n001(Object obj) {
        if (!(obj instanceof Context)) {
            return UNSUPPORTED_DEVICE;
        }
        context = (Context) obj;
        return 0;
    }

    // Device

    /** Opens the attached camera; dest[0] receives its handle. */
    @Implementation
    protected static int n100(long[] dest, int fd) {
        UsbManager manager = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return DEVICE_DISCONNECTED;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (findVideoControl(device, -1) != null) {
                long handle = nextHandle.getAndIncrement();
                devices.put(handle, device);
                dest[0] = handle;
                return 0;
            }
        }
        return DEVICE_DISCONNECTED;
    }

    private static UsbInterface findVideoControl(UsbDevice device, int id) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == USB_CLASS_VIDEO && iface.getInterfaceSubclass() == VIDEO_CONTROL_SUBCLASS
                    && (id == -1 || iface.getId() == id)) {
                return iface;
            }
        }
        return null;
    }

    @Implementation
    protected static void n101(long handle) {
        devices.remove(handle);
    }

    @Implementation
    protected static int n110(long handle) {
        UsbDevice device = devices.get(handle);
        return device == null ? 0 : device.getVendorId();
    }

    @Implementation
    protected static int n111(long handle) {
        UsbDevice device = devices.get(handle);
        return device == null ? 0 : device.getProductId();
    }

    // UVC function

    /** Opens the video function of a device handle at this control interface; dest[0] receives its handle. */
    @Implementation
    protected static int n500(long[] dest, long deviceHandle, int interfaceId) {
        UsbDevice device = devices.get(deviceHandle);
        if (device == null) {
            return INVALID_CALLING_SEQUENCE;
        }
        if (findVideoControl(device, interfaceId) == null) {
            return UNSUPPORTED_DEVICE;
        }
        long handle = nextHandle.getAndIncrement();
        functions.put(handle, new Function());
        dest[0] = handle;
        return 0;
    }

    @Implementation
    protected static void n501(long handle) {
        Function function = functions.remove(handle);
        if (function != null) {
            abort(function);
        }
    }

    @Implementation
    protected static int n506(long handle) {
        return functions.containsKey(handle) ? uvcVersion : 0;
    }

    /**
     * Unit descriptors: a count byte, then per unit its id (long), type (byte), GUID (16 bytes)
     * and control count (short), then per control its selector (long), id (byte), size (short),
     * GET_CUR|SET_CUR flags (byte), min, max, res and def (longs), a reserved byte and two
     * auto-update target ids (bytes, 0 for none).
     */
    @Implementation
    protected static int n510(long handle, byte[] payload) {
        if (!functions.containsKey(handle)) {
            return INVALID_CALLING_SEQUENCE;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 2);
        // Camera terminal with auto focus, processing unit with brightness.
        putUnit(buffer, 1, 2, 8, 1, 0, 1, 1, 1);
        putUnit(buffer, 2, 5, 2, 2, -64, 64, 1, 0);
        return 0;
    }

    private static void putUnit(ByteBuffer buffer, long unitId, int unitType, int controlId, int size,
                                long min, long max, long res, long def) {
        buffer.putLong(unitId).put((byte) unitType).put(new byte[16]).putShort((short) 1);
        buffer.putLong(controlId).put((byte) controlId).putShort((short) size).put((byte) 3)
                .putLong(min).putLong(max).putLong(res).putLong(def)
                .put((byte) 0).put((byte) 0).put((byte) 0);
    }

    /**
     * Format descriptors: groups of a count (short) and that many formats, ended by a count of 0.
     * A format is its payload and encoding (bytes), for H.264 under UVC 1.5 two header bytes,
     * width and height (shorts), for H.264 under UVC 1.5 profile (short) and minimum and maximum
     * bit rate (ints), then the frame interval in 100 ns (int).
     */
    @Implementation
    protected static int n518(long handle, byte[] payload) {
        if (!functions.containsKey(handle)) {
            return INVALID_CALLING_SEQUENCE;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        List<UvcFunc.Format> offered = formats;
        int version = uvcVersion;
        for (int start = 0, end; start < offered.size(); start = end) {
            UvcFunc.Format first = offered.get(start);
            end = start + 1;
            while (end < offered.size() && offered.get(end).getPayloadType() == first.getPayloadType()
                    && offered.get(end).getUncompEncodingType() == first.getUncompEncodingType()) {
                end++;
            }
            buffer.putShort((short) (end - start));
            for (UvcFunc.Format format : offered.subList(start, end)) {
                boolean h264v15 = format.getPayloadType() == UvcFunc.PayloadType.H264 && version == 0x0150;
                buffer.put((byte) format.getPayloadType().getValue()).put((byte) format.getUncompEncodingType().toInt());
                if (h264v15) {
                    buffer.put((byte) 0).put((byte) 0);
                }
                buffer.putShort((short) format.getWidth()).putShort((short) format.getHeight());
                if (h264v15) {
                    buffer.putShort(format.getProfile()).putInt(format.getMinBitrate()).putInt(format.getMaxBitrate());
                }
                buffer.putInt(format.getInterval());
            }
        }
        buffer.putShort((short) 0);
        return 0;
    }

    /** Not an FCB camera: answers nonzero, which isFcbCamera reads as false. */
    @Implementation
    protected static int n523(long handle) {
        return 1;
    }

    @Implementation
    protected static void n520(long handle, int div) {
        Function function = functions.get(handle);
        if (function != null) {
            function.frameRateDiv = div;
        }
    }

    /**
     * Configures the stream for an offered format of this payload and size (an encoding of 0
     * takes the offered one; the camera keeps its own frame interval). The picture is made here:
     * raw output is YUY2 in rows of keyStride pixels, slice height rows.
     */
    @Implementation
    protected static int n502(long handle, int payloadType, int encoding, int width, int height,
                              int keyStride, int sliceHeight, int interval, boolean raw) {
        Function function = functions.get(handle);
        if (function == null) {
            return INVALID_CALLING_SEQUENCE;
        }
        UvcFunc.Format offered = null;
        for (UvcFunc.Format format : formats) {
            if (format.getPayloadType().getValue() == payloadType && format.getWidth() == width && format.getHeight() == height
                    && (encoding == 0 || format.getUncompEncodingType().toInt() == encoding)) {
                offered = format;
                break;
            }
        }
        if (offered == null) {
            return INVALID_VALUE;
        }
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, PICTURE_RGB);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        byte[] frame;
        try {
            if (offered.getPayloadType() == UvcFunc.PayloadType.MJPEG) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(picture, "jpg", jpeg);
                frame = raw ? toYuy2(ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray())), keyStride, sliceHeight)
                        : jpeg.toByteArray();
            } else if (offered.getUncompEncodingType() == UvcFunc.UncompEncodingType.YUY2) {
                frame = raw ? toYuy2(picture, keyStride, sliceHeight) : toYuy2(picture, width, height);
            } else {
                return UNSUPPORTED_OPERATION;
            }
        } catch (IOException e) {
            return UNSUPPORTED_OPERATION;
        }
        synchronized (function) {
            function.frame = frame;
            function.framePeriodMillis = Math.max(1, offered.getInterval() / 10000L) * (function.frameRateDiv + 1);
            function.aborted = false;
        }
        return 0;
    }

    /** BT.601 YUY2 (Y0 U Y1 V), the chroma of each pair taken from its first pixel. */
    private static byte[] toYuy2(BufferedImage image, int stride, int rows) {
        byte[] out = new byte[stride * rows * 2];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x + 1 < image.getWidth(); x += 2) {
                int first = image.getRGB(x, y);
                int i = (y * stride + x) * 2;
                out[i] = luma(first);
                out[i + 1] = (byte) (((-38 * red(first) - 74 * green(first) + 112 * blue(first) + 128) >> 8) + 128);
                out[i + 2] = luma(image.getRGB(x + 1, y));
                out[i + 3] = (byte) (((112 * red(first) - 94 * green(first) - 18 * blue(first) + 128) >> 8) + 128);
            }
        }
        return out;
    }

    private static byte luma(int rgb) {
        return (byte) (((66 * red(rgb) + 129 * green(rgb) + 25 * blue(rgb) + 128) >> 8) + 16);
    }

    private static int red(int rgb) {
        return (rgb >> 16) & 0xff;
    }

    private static int green(int rgb) {
        return (rgb >> 8) & 0xff;
    }

    private static int blue(int rgb) {
        return rgb & 0xff;
    }

    /** Waits one frame period, then copies the frame: its size, or a negated status. */
    @Implementation
    protected static int n504(long handle, byte[] payload) {
        Function function = functions.get(handle);
        if (function == null) {
            return -INVALID_CALLING_SEQUENCE;
        }
        synchronized (function) {
            if (function.frame == null) {
                return -INVALID_CALLING_SEQUENCE;
            }
            try {
                if (!function.aborted) {
                    function.wait(function.framePeriodMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -STOPPED;
            }
            if (function.aborted) {
                return -STOPPED;
            }
            if (payload.length < function.frame.length) {
                return -TOO_SMALL_BUFFER_SIZE;
            }
            System.arraycopy(function.frame, 0, payload, 0, function.frame.length);
            return function.frame.length;
        }
    }

    /** Aborts the stream: a waiting or later read returns STOPPED. */
    @Implementation
    protected static void n517(long handle) {
        Function function = functions.get(handle);
        if (function != null) {
            abort(function);
        }
    }

    private static void abort(Function function) {
        synchronized (function) {
            function.aborted = true;
            function.notifyAll();
        }
    }

    /** Ends the stream after its threads have stopped. */
    @Implementation
    protected static void n503(long handle) {
        Function function = functions.get(handle);
        if (function != null) {
            synchronized (function) {
                function.frame = null;
            }
        }
    }

    // Natives the app does not reach: the type's neutral answer.

    @Implementation protected static void n000() {}
    @Implementation protected static boolean n002(Object obj, String serialNo, String compositeSerial) { return false; }
    @Implementation protected static void n003(Object obj) {}
    @Implementation protected static int n004(byte[] descriptor) { return 0; }
    @Implementation protected static int n005(int index, byte[] descriptor) { return 0; }
    @Implementation protected static void n006(Object obj) {}
    @Implementation protected static int n007(android.app.Activity activity, byte[] descriptor, String description, byte[] appConfig, int timeout) { return 0; }
    @Implementation protected static int n008(android.app.Activity activity, byte[] descriptor, String description, byte[] appConfig, int timeout) { return 0; }
    @Implementation protected static boolean n009(android.app.Activity activity, byte[] descriptor, String description) { return false; }
    @Implementation protected static int n010(android.app.Activity activity, byte[] cfg) { return 0; }
    @Implementation protected static int n011(android.app.Service service, byte[] descriptor, String description, byte[] appConfig, int timeout) { return 0; }
    @Implementation protected static int n012(android.app.Service service, byte[] descriptor, String description, byte[] appConfig, int timeout) { return 0; }
    @Implementation protected static boolean n013(android.app.Service service, byte[] descriptor, String description) { return false; }
    @Implementation protected static boolean n014() { return false; }
    @Implementation protected static int n015() { return 0; }
    @Implementation protected static void n016(byte[] bytes) {}
    @Implementation protected static void n102(long handle) {}
    @Implementation protected static int n103(long handle) { return 0; }
    @Implementation protected static void n104(long handle, boolean flag) {}
    @Implementation protected static void n105(long handle, byte[] cfg, String category, Object service) {}
    @Implementation protected static void n106(long handle, int code) {}
    @Implementation protected static void n107(long handle, boolean flag, int data) {}
    @Implementation protected static int n108(long handle, int[] out) { return 0; }
    @Implementation protected static void n109(long handle, int index) {}
    @Implementation protected static void n112(long handle, String key, String value) {}
    @Implementation protected static void n113(long handle) {}
    @Implementation protected static int n200(int category, int id, int endpoint, int flags, byte[] payload, int offset, int length, byte[] meta) { return 0; }
    @Implementation protected static int n201(int category, int id, int endpoint, int flags, byte[] payload, int offset, int length, int extra, long timestamp) { return 0; }
    @Implementation protected static int n202(int category, int id, int endpoint, int format, int extra, long timestamp, int flags, int length, byte[] payload) { return 0; }
    @Implementation protected static int n203(int category, int id, int endpoint, byte[] payload, int offset, boolean enabled, boolean active, byte[] meta, int[] metaLength) { return 0; }
    @Implementation protected static boolean n204() { return false; }
    @Implementation protected static int n205(int stream, int type, int channel, int flags, byte[] payload, int offset, int length, int extra, byte[] meta) { return 0; }
    @Implementation protected static int n206(int id, int mode, int index, int count, byte[] payload, int offset, int length, int type, long timestamp) { return 0; }
    @Implementation protected static int n207(int stream, int channel, int flags, int type, long timestamp, int offset, int length, int extra, byte[] meta) { return 0; }
    @Implementation protected static int n208(int mediaFormat, int width, int height, int channel, int flags, byte[] payload, int offset, int length, int extra, byte[] meta, boolean keyFrame, boolean endOfStream) { return 0; }
    @Implementation protected static int n209(int stream, int channel, int flags, int type, int offset, byte[] payload, int length, int extra, byte[] meta) { return 0; }
    @Implementation protected static int n210(int id, int type, int channel, byte[] payload, int offset, byte[] meta, int[] metaLength, boolean enabled, boolean active, int[] mem) { return 0; }
    @Implementation protected static int n211(int id, int type, int channel, byte[] payload, int offset, boolean enabled, boolean active, byte[] meta, int metaLength, int[] mem) { return 0; }
    @Implementation protected static int n505(long handle) { return 0; }
    @Implementation protected static int n507(long handle, long offset, long length, long extent) { return 0; }
    @Implementation protected static int n508(long handle, long offset, long length, long[] values) { return 0; }
    @Implementation protected static int n509(long handle, long offset, long length, int[] values) { return 0; }
    @Implementation protected static int n511(long handle, byte[] payload) { return 0; }
    @Implementation protected static int n512(long handle, byte[] payload) { return 0; }
    @Implementation protected static void n513(long handle, boolean flag) {}
    @Implementation protected static int n514(long handle, int first, int second, int third, int fourth, int fifth, boolean firstFlag, boolean secondFlag) { return 0; }
    @Implementation protected static int n515(long handle, int value) { return 0; }
    @Implementation protected static int n516(long handle, byte[] buf) { return 0; }
    @Implementation protected static int n519(long handle, byte[] data) { return 0; }
    @Implementation protected static void n521(long handle, boolean flag) {}
    @Implementation protected static void n522(long handle, boolean flag) {}
    @Implementation protected static int n524(long handle, int first, int second) { return 0; }
    @Implementation protected static int n525(long handle, boolean flag) { return 0; }
    @Implementation protected static int n526(long handle, boolean flag) { return 0; }
    @Implementation protected static void n527(long handle, int[] matrix) {}
    @Implementation protected static void n528(long handle, int val) {}
    @Implementation protected static void n529(long handle, long pair) {}
    @Implementation protected static void n530(long handle, long pair) {}
    @Implementation protected static void n531(long handle, int first, int second, int third) {}
    @Implementation protected static void n532(long handle, int val) {}
    @Implementation protected static int n533(long handle, int[] array) { return 0; }
    @Implementation protected static int n534(long handle, int len, int[] array) { return 0; }
    @Implementation protected static int n535(long handle, int val) { return 0; }
    @Implementation protected static void n536(long handle, int val) {}
    @Implementation protected static int n537(long handle, long first, long second, byte[] data, int offset) { return 0; }
    @Implementation protected static int n538(long handle, long first, long second, byte[] data, int offset) { return 0; }
    @Implementation protected static int n539(long handle, int rate) { return 0; }
    @Implementation protected static void n540(long handle, boolean flag) {}
    @Implementation protected static long n541(long handle) { return 0L; }
    @Implementation protected static int n600(long[] dest, long minTime, int count) { return 0; }
    @Implementation protected static void n601(long handle) {}
    @Implementation protected static int n602(long handle) { return 0; }
    @Implementation protected static int n603(long handle, int first, int second) { return 0; }
    @Implementation protected static void n604(long handle, int val) {}
    @Implementation protected static int n605(long handle, byte[] data) { return 0; }
    @Implementation protected static int n606(long handle, byte[] chunkData) { return 0; }
    @Implementation protected static int n607(long handle, byte[] data) { return 0; }
    @Implementation protected static int n608(long handle, long first, long second, long third) { return 0; }
    @Implementation protected static int n609(long handle, long first, long second, long[] values) { return 0; }
    @Implementation protected static int n610(long handle, byte[] collector, int target) { return 0; }
    @Implementation protected static void n611(long handle, int bufferSize) {}
    @Implementation protected static void n612(long handle, boolean flag) {}
    @Implementation protected static void n613(long handle, boolean flag) {}
    @Implementation protected static void n614(long handle, int val) {}
    @Implementation protected static int n700(long[] dest, long minTime, long maxTime, int count) { return 0; }
    @Implementation protected static void n701(long handle) {}
    @Implementation protected static int n702(long handle, String url) { return 0; }
    @Implementation protected static int n703(long handle) { return 0; }
    @Implementation protected static void n704(long handle) {}
    @Implementation protected static void n705(long handle, int val) {}
    @Implementation protected static void n706(long handle, int val) {}
    @Implementation protected static int n800(long[] dest, long minTime, long maxTime, int count) { return 0; }
    @Implementation protected static void n801(long handle) {}
    @Implementation protected static int n802(long handle) { return 0; }
    @Implementation protected static void n803(long handle) {}
    @Implementation protected static void n804(long handle, int val) {}
    @Implementation protected static void n805(long handle, int val) {}
    @Implementation protected static int n806(long handle, byte[] buf, int offset, int[] indices) { return 0; }
    @Implementation protected static int n807(long handle, byte[] buf, int offset, int[] indices) { return 0; }
    @Implementation protected static int n900(long[] dest) { return 0; }
    @Implementation protected static void n901(long handle) {}
    @Implementation protected static void n902(long handle, boolean flag) {}
    @Implementation protected static int n903(long handle, int first, int second, int third, int fourth) { return 0; }
    @Implementation protected static int n904(long handle, byte[] buf, int length) { return 0; }
}
