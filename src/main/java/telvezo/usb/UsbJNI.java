/*
 * Loads one of three builds of a native USB library, chosen from the Android release string, and
 * reaches its natives through static wrappers. The natives are numbered in ranges: 0xx take no
 * handle, 1xx act on a device handle, 2xx work on caller buffers, 5xx on a video-function handle,
 * 6xx on an audio-function handle, 7xx on a recorder handle, 8xx on the handle filled by
 * readBatchRange, and 9xx on a host-mic handle. Each range from 1xx up, except 2xx, starts with a
 * wrapper that takes a long[] destination instead of a handle. The other wrappers in that range
 * take a long handle. Status codes flow through checkResult, which reads the shared ERROR_CODES
 * table and NOT_PLUGGED_MESSAGE. Every wrapper depends on the static initializer having loaded the
 * library.
 */
package telvezo.usb;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

/**
 * Static bridge to the native library chosen when the class loads. Every native is private and
 * reached through a package-private wrapper. Wrappers that take a handle reject 0 with
 * IllegalStateException before native code is entered; fcbSetStabilization, fcbSetFaceDetection,
 * setPairUnchecked and setTriple are the exceptions. Wrappers whose native returns an int status
 * pass it to checkResult, which turns any nonzero status into a UsbException.
 */
final class UsbJNI {

    /**
     * This is the only status checkResult lets through. Because checkResult returns before the
     * table lookup, the null in slot 0 of ERROR_CODES is never thrown.
     */
    private static final int SUCCESS_CODE = 0;
    /**
     * This value lies outside the 0..29 table range. checkResult therefore tests for it only in
     * its out-of-range branch, and throws a UsbException built from the message alone rather than
     * from an exception code.
     */
    private static final int NOT_PLUGGED_CODE = 2000;
    /**
     * The table is indexed directly by the native status. Its length of 30 sets the upper bound in
     * checkResult, so growing the table also widens which statuses map to named codes instead of
     * UNKNOWN_ERROR.
     */
    private static final UsbExceptionCode ERROR_CODES[] = new UsbExceptionCode[30];
    /**
     * The field is not final, and it is read each time checkResult throws the not-plugged
     * exception. A reassignment from within the package therefore changes the message of later
     * exceptions only.
     */
    protected static String NOT_PLUGGED_MESSAGE = "Please plug in the Optiscope via USB";

    static {
        // Static blocks run in textual order, so this table is filled before the library-loading
        // block below. Several statuses share a code: 3, 15 and 21 all become USB_TRANSFER_ERROR,
        // so the thrown code alone cannot tell them apart.
        ERROR_CODES[0] = null;
        ERROR_CODES[1] = UsbExceptionCode.FATAL;
        ERROR_CODES[2] = UsbExceptionCode.NO_MEMORY;
        ERROR_CODES[3] = UsbExceptionCode.USB_TRANSFER_ERROR;
        ERROR_CODES[4] = UsbExceptionCode.INVALID_DEVICE_CONFIG;
        ERROR_CODES[5] = UsbExceptionCode.CANNOT_USE_CODEC;
        ERROR_CODES[6] = UsbExceptionCode.UNSUPPORTED_MACHINE;
        ERROR_CODES[7] = UsbExceptionCode.INVALID_XFER_TYPE;
        ERROR_CODES[8] = UsbExceptionCode.INVALID_VIDEO_STREAM_PACKET;
        ERROR_CODES[9] = UsbExceptionCode.SHORT_PACKET;
        ERROR_CODES[10] = UsbExceptionCode.ERROR_FILEIO;
        ERROR_CODES[11] = UsbExceptionCode.FATAL_11;
        ERROR_CODES[12] = UsbExceptionCode.FATAL_12;
        ERROR_CODES[13] = UsbExceptionCode.STOPPED;
        ERROR_CODES[14] = UsbExceptionCode.INVALID_FRAME_SIZE;
        ERROR_CODES[15] = UsbExceptionCode.USB_TRANSFER_ERROR;
        ERROR_CODES[16] = UsbExceptionCode.ERROR_IN_DRIVER;
        ERROR_CODES[17] = UsbExceptionCode.ERROR_DECODE;
        ERROR_CODES[18] = UsbExceptionCode.INVALID_VALUE;
        ERROR_CODES[19] = UsbExceptionCode.ERROR_OUT_OF_PERIOD1;
        ERROR_CODES[20] = UsbExceptionCode.UNSUPPORTED_DEVICE;
        ERROR_CODES[21] = UsbExceptionCode.USB_TRANSFER_ERROR;
        ERROR_CODES[22] = UsbExceptionCode.INVALID_CALLING_SEQUENCE;
        ERROR_CODES[23] = UsbExceptionCode.TOO_SMALL_BUFFER_SIZE;
        ERROR_CODES[24] = UsbExceptionCode.UNSUPPORTED_OPERATION;
        ERROR_CODES[25] = UsbExceptionCode.FAILED_GET_USB_DESCRIPTOR;
        ERROR_CODES[26] = UsbExceptionCode.DEVICE_DISCONNECTED;
        ERROR_CODES[27] = UsbExceptionCode.ERROR_OUT_OF_PERIOD2;
        ERROR_CODES[28] = UsbExceptionCode.INVALID_JPEG_FORMAT;
        ERROR_CODES[29] = UsbExceptionCode.RECORD_SIZE_OVER;
    }

    /**
     * Turns a native status into an exception, or returns 0. Traced: 5 throws CANNOT_USE_CODEC, 29
     * throws RECORD_SIZE_OVER, 30 throws UNKNOWN_ERROR with text Unknown(30), -1 gives
     * Unknown(-1), and 2000 gives the not-plugged message. The return value can only be 0, and no
     * wrapper uses it.
     */
    private static int checkResult(int ret) throws UsbException {
        if (ret != SUCCESS_CODE) {
            // The range test has to come before the table lookup. Indexing with a negative or
            // too-large status would raise ArrayIndexOutOfBoundsException instead of a
            // UsbException.
            if (ret < 0 || ret >= ERROR_CODES.length) {
                if (ret == NOT_PLUGGED_CODE) {
                    throw new UsbException(NOT_PLUGGED_MESSAGE);
                } else {
                    throw new UsbException(UsbExceptionCode.UNKNOWN_ERROR, "Unknown(" + ret + ")");
                }
            } else {
                throw new UsbException(ERROR_CODES[ret]);
            }
        }
        return ret;
    }

    private UsbJNI() {
        // Not instantiable
    }

    /**
     * Chooses the handle getter by concrete type. A null mic, or any AbstractMic subtype other
     * than these two, fails both instanceof tests and gets IllegalArgumentException. The returned
     * handle is not checked here, so a 0 only fails later, in wrappers that guard against it.
     */
    static long getMicHandle(final AbstractMic mic) {
        if (mic instanceof UacFunc) {
            return ((UacFunc) mic).getHandle();
        } else if (mic instanceof HostMic) {
            return ((HostMic) mic).getNativeHandle();
        } else {
            throw new IllegalArgumentException();
        }
    }


    static {
        // The suffix stays null only until the try sets it. Every path, including the outer catch,
        // assigns 400, 440 or 700 before the load below uses it.
        String suffix = null;
        try {
            // The release string is split on dots and folded into one number: major*100 + minor*10
            // + patch. Examples: 4.4.2 gives 400+40+2 = 442, 7.1 gives 710, and a bare 10 gives
            // 1000.
            final String[] values = Build.VERSION.RELEASE.split("\\.");
            int version;
            // Only one to three parts are parsed, and a four-part string falls to the default of
            // 400. A null release or a non-numeric part throws in split or parseInt, and control
            // lands in the outer catch.
            switch (values.length) {
                case 1:
                    version = Integer.parseInt(values[0]) * 100;
                    break;
                case 2:
                    version = Integer.parseInt(values[0]) * 100 + Integer.parseInt(values[1]) * 10;
                    break;
                case 3:
                    version = Integer.parseInt(values[0]) * 100 + Integer.parseInt(values[1]) * 10 + Integer.parseInt(values[2]);
                    break;
                default:
                    version = 400;
                    break;
            }

            // Thresholds: below 440 selects the 400 build, 440 to 699 the 440 build, and 700 or
            // more the 700 build. Examples: 4.3 gives 430 and suffix 400; 6.0 gives 600 and suffix
            // 440; 8.1 gives 810 and suffix 700.
            if (version < 700) {
                if (version >= 440) {
                    suffix = "440";
                } else {
                    suffix = "400";
                }
            } else {
                suffix = "700";
                // A failure here is swallowed by this inner catch. The outer catch therefore never
                // sees it and cannot reset a suffix that has already been set to 700.
                try {
                    // Libraries the 700 build depends on; failures are ignored
                    System.loadLibrary("iftc++");
                    System.loadLibrary("iftcutils");
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
            // Any failure while reading or parsing the release falls back to the 400 build, so the
            // suffix is never left null.
            suffix = "400";
        }

        // This load sits outside every try. If the library cannot be loaded, the error escapes the
        // static initializer, class initialization fails, and every later use of UsbJNI fails as
        // well.
        System.loadLibrary("iftusb" + suffix);
    }

    /**
     * Calls every native directly, with null or zero arguments, bypassing the wrappers and their
     * zero-handle checks. All calls share one try, so the first Throwable, such as
     * UnsatisfiedLinkError for a missing symbol, silently ends the run and the later natives are
     * not called. The first call is the same n000 that init runs.
     */
    static void touchNatives() {
        /*dummy call*/
        try {
            n000();
            n001(null);
            n002(null, null, null);
            n003(null);
            n004(null);
            n005(0, null);
            n006(null);
            n007(null, null, null, null, 0);
            n008(null, null, null, null, 0);
            n009(null, null, null);
            n010(null, null);
            n011(null, null, null, null, 0);
            n012(null, null, null, null, 0);
            n013(null, null, null);
            n014();
            n015();
            n016(null);
            n100(null, 0);
            n101(0L);
            n102(0L);
            n103(0L);
            n104(0L, true);
            n105(0L, null, null, null);
            n106(0L, 0);
            n107(0L, true, 0);
            n108(0L, null);
            n109(0L, 0);
            n110(0L);
            n111(0L);
            n112(0L, null, null);
            n113(0L);
            n200(0, 0, 0, 0, null, 0, 0, null);
            n201(0, 0, 0, 0, null, 0, 0, 0, 0L);
            n202(0, 0, 0, 0, 0, 0L, 0, 0, null);
            n203(0, 0, 0, null, 0, false, false, null, null);
            n204();
            n205(0, 0, 0, 0, null, 0, 0, 0, null);
            n206(0, 0, 0, 0, null, 0, 0, 0, 0L);
            n207(0, 0, 0, 0, 0L, 0, 0, 0, null);
            n208(0, 0, 0, 0, 0, null, 0, 0, 0, null, false, false);
            n209(0, 0, 0, 0, 0, null, 0, 0, null);
            n210(0, 0, 0, null, 0, null, null, false, false, null);
            n211(0, 0, 0, null, 0, false, false, null, 0, null);
            n500(null, 0L, 0);
            n501(0L);
            n502(0L, 0, 0, 0, 0, 0, 0, 0, true);
            n503(0L);
            n504(0L, null);
            n505(0L);
            n506(0L);
            n507(0L, 0L, 0L, 0L);
            n508(0L, 0L, 0L, null);
            n509(0L, 0L, 0L, null);
            n510(0L, null);
            n511(0L, null);
            n512(0L, null);
            n513(0L, false);
            n514(0L, 0, 0, 0, 0, 0, true, false);
            n515(0L, 0);
            n516(0L, null);
            n517(0L);
            n518(0L, null);
            n519(0L, null);
            n520(0L, 0);
            n521(0L, false);
            n522(0L, false);
            n523(0L);
            n524(0L, 0, 0);
            n525(0L, false);
            n526(0L, false);
            n527(0L, null);
            n528(0L, 0);
            n529(0L, 0L);
            n530(0L, 0L);
            n531(0L, 0, 0, 0);
            n532(0L, 0);
            n533(0L, null);
            n534(0L, 0, null);
            n535(0L, 0);
            n536(0L, 0);
            n537(0L, 0L, 0L, null, 0);
            n538(0L, 0L, 0L, null, 0);
            n539(0L, 0);
            n540(0L, false);
            n541(0L);
            n600(null, 0L, 0);
            n601(0L);
            n602(0L);
            n603(0L, 0, 0);
            n604(0L, 0);
            n605(0L, null);
            n606(0L, null);
            n607(0L, null);
            n608(0L, 0L, 0L, 0L);
            n609(0L, 0L, 0L, null);
            n610(0L, null, 0);
            n611(0L, 0);
            n612(0L, false);
            n613(0L, false);
            n614(0L, 0);
            n700(null, 0L, 0L, 0);
            n701(0L);
            n702(0L, null);
            n703(0L);
            n704(0L);
            n705(0L, 0);
            n706(0L, 0);
            n800(null, 0L, 0L, 0);
            n801(0L);
            n802(0L);
            n803(0L);
            n804(0L, 0);
            n805(0L, 0);
            n806(0L, null, 0, null);
            n807(0L, null, 0, null);
            n900(null);
            n901(0L);
            n902(0L, false);
            n903(0L, 0, 0, 0, 0);
            n904(0L, null, 0);
        } catch (Throwable ignore) {
        }
    }

    /**
     * n000 returns nothing, so this wrapper has no status to check and simply forwards the call.
     */
    static void init() {
        n000();
    }

    /**
     * Passes obj to n001 and runs the returned status through checkResult: 0 returns normally, and
     * any other value throws.
     */
    static void checkStatus(final Object obj) throws UsbException {
        checkResult(n001(obj));
    }

    private static native void n000();

    private static native int n001(Object obj);

    /**
     * Returns the native boolean unchanged. The Java side does no status mapping and no null
     * checks on either string.
     */
    static boolean matchesDevice(final Object obj, final String serialNo, final String compositeSerial) {
        return n002(obj, serialNo, compositeSerial);
    }

    private static native boolean n002(Object obj, String serialNo, String compositeSerial);

    /**
     * The native is void, so there is no status to check. obj is forwarded exactly as received,
     * including null.
     */
    static void onHostCreate(final Object obj) {
        n003(obj);
    }

    private static native void n003(Object obj);

    /**
     * Returns nothing itself, so a caller reads any output from the descriptor array handed to the
     * native. A nonzero status throws.
     */
    static void getVideoEncoderSpec(final byte[] descriptor) throws UsbException {
        checkResult(n004(descriptor));
    }

    private static native int n004(byte[] descriptor);

    /**
     * The index and descriptor go to n005 unchanged, and the status is checked like in
     * getVideoEncoderSpec.
     */
    static void setVideoEncoderSpec(final int index, final byte[] descriptor) throws UsbException {
        checkResult(n005(index, descriptor));
    }

    private static native int n005(int index, byte[] descriptor);

    /**
     * Void native with no status, matching onHostCreate in shape.
     */
    static void onHostDestroy(final Object obj) {
        n006(obj);
    }

    private static native void n006(Object obj);

    /**
     * Unlike the checked wrappers, this one returns the native int as is instead of passing it
     * through checkResult, so the caller must interpret the value.
     */
    static int startWithActivity(final Activity activity, final byte[] descriptor, final String description, final byte[] appConfig, final int timeout) {
        return n007(activity, descriptor, description, appConfig, timeout);
    }

    private static native int n007(Activity activity, byte[] descriptor, String description, byte[] appConfig, int timeout);

    /**
     * Same raw return as startWithActivity, but through the separate native n008.
     */
    static int startWithActivityRetry(final Activity activity, final byte[] descriptor, final String description, final byte[] appConfig, final int timeout) {
        return n008(activity, descriptor, description, appConfig, timeout);
    }

    private static native int n008(Activity activity, byte[] descriptor, String description, byte[] appConfig, int timeout);

    /**
     * Returns the native boolean directly. It takes the same activity, descriptor and description
     * as startWithActivity but no config or timeout.
     */
    static boolean isActivityReady(final Activity activity, final byte[] descriptor, final String description) {
        return n009(activity, descriptor, description);
    }

    private static native boolean n009(Activity activity, byte[] descriptor, String description);

    /**
     * The native int is returned raw and is not mapped by checkResult.
     */
    static int attachActivity(final Activity activity, final byte[] cfg) {
        return n010(activity, cfg);
    }

    private static native int n010(Activity activity, byte[] cfg);

    /**
     * The Service counterpart of startWithActivity. The native int is likewise returned unmapped.
     */
    static int startWithService(final Service service, final byte[] descriptor, final String description, final byte[] appConfig, final int timeout) {
        return n011(service, descriptor, description, appConfig, timeout);
    }

    private static native int n011(Service service, byte[] descriptor, String description, byte[] appConfig, int timeout);

    /**
     * Same raw return as startWithService, through native n012.
     */
    static int startWithServiceRetry(final Service service, final byte[] descriptor, final String description, final byte[] appConfig, final int timeout) {
        return n012(service, descriptor, description, appConfig, timeout);
    }

    private static native int n012(Service service, byte[] descriptor, String description, byte[] appConfig, int timeout);

    /**
     * Service counterpart of isActivityReady; the boolean is passed back unchanged.
     */
    static boolean isServiceReady(final Service service, final byte[] descriptor, final String description) {
        return n013(service, descriptor, description);
    }

    private static native boolean n013(Service service, byte[] descriptor, String description);

    /**
     * Needs no handle or argument, so it can be called once the class has loaded.
     */
    static boolean isSupported() {
        return n014();
    }

    private static native boolean n014();

    /**
     * The native int is returned as is, with no status mapping.
     */
    static int getDefaultVideoEncoderColorFormat() {
        return n015();
    }

    private static native int n015();

    /**
     * Void native; the byte array is forwarded without length or null checks.
     */
    static void setUncompEncUserGuid(final byte[] bytes) {
        n016(bytes);
    }

    private static native void n016(byte[] bytes);

    /**
     * Takes a destination array rather than a handle, so no zero check applies. A nonzero status
     * throws, and otherwise the caller reads what the native left in dest.
     */
    static void openDevice(final long[] dest, final int timeout) throws UsbException {
        checkResult(n100(dest, timeout));
    }

    private static native int n100(long[] dest, int timeout);

    /**
     * Only 0 is rejected, and nothing here tracks closed handles. Whether repeating the call on
     * the same nonzero handle does harm depends on the native.
     */
    static void closeDevice(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n101(handle);
    }

    private static native void n101(long handle);

    /**
     * Void native, so a failed reset cannot surface as a UsbException.
     */
    static void resetDevice(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n102(handle);
    }

    private static native void n102(long handle);

    /**
     * Returns the native int directly, without checkResult.
     */
    static int getUsbVersion(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n103(handle);
    }

    private static native int n103(long handle);

    /**
     * The flag is forwarded unchanged; the void native reports no status.
     */
    static void setDebugLogging(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n104(handle, flag);
    }

    private static native void n104(long handle, boolean flag);

    /**
     * The native parameter is declared as Object, but this wrapper accepts only a Service, which
     * narrows what callers can pass.
     */
    static void attachService(final long handle, final byte[] cfg, final String category, final Service service) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n105(handle, cfg, category, service);
    }

    private static native void n105(long handle, byte[] cfg, String category, Object service);

    /**
     * The code value reaches the void native with no range check on the Java side.
     */
    static void setThreadPriority(final long handle, final int code) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n106(handle, code);
    }

    private static native void n106(long handle, int code);

    /**
     * The flag and data go to n107 together; the native returns nothing to check.
     */
    static void setThreadPeriodicWait(final long handle, final boolean flag, final int data) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n107(handle, flag, data);
    }

    private static native void n107(long handle, boolean flag, int data);

    /**
     * Output goes through the caller's int array. A nonzero status throws before the caller can
     * read it.
     */
    static void readInterfaceId(final long handle, final int[] out) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n108(handle, out));
    }

    private static native int n108(long handle, int[] out);

    /**
     * Void native, so an out-of-range index is not reported back here.
     */
    static void setThreadPeriod(final long handle, final int index) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n109(handle, index);
    }

    private static native void n109(long handle, int index);

    /**
     * Returns the native int as is; 0 is not treated as an error.
     */
    static int getVendorId(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n110(handle);
    }

    private static native int n110(long handle);

    /**
     * Same pattern as getVendorId, through n111.
     */
    static int getProductId(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n111(handle);
    }

    private static native int n111(long handle);

    /**
     * Key and value strings are forwarded with no null checks.
     */
    static void setProperty(final long handle, final String key, final String value) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n112(handle, key, value);
    }

    private static native void n112(long handle, String key, String value);

    /**
     * Void native, so nothing is returned or checked after the zero test.
     */
    static void resetHandle(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n113(handle);
    }

    private static native void n113(long handle);

    /**
     * Three overloads share this name and are told apart by signature. This one ends in a byte[]
     * meta; the next ends in an int and a long timestamp; the third has the long sixth and ends in
     * a byte[] payload. Changing a parameter type can move existing calls to another overload.
     */
    static void convertColorSpace(final int category, final int id, final int endpoint, final int flags, final byte[] payload, final int offset, final int length, final byte[] meta) throws UsbException {
        checkResult(n200(category, id, endpoint, flags, payload, offset, length, meta));
    }

    private static native int n200(int category, int id, int endpoint, int flags, byte[] payload, int offset, int length, byte[] meta);

    /**
     * The nine-argument form with extra and timestamp as its last two arguments. The status is
     * checked like in the other overloads.
     */
    static void convertColorSpace(final int category, final int id, final int endpoint, final int flags, final byte[] payload, final int offset, final int length, final int extra, final long timestamp) throws UsbException {
        checkResult(n201(category, id, endpoint, flags, payload, offset, length, extra, timestamp));
    }

    private static native int n201(int category, int id, int endpoint, int flags, byte[] payload, int offset, int length, int extra, long timestamp);

    /**
     * This overload has no offset parameter: the payload array comes last, after a length.
     */
    static void convertColorSpace(final int category, final int id, final int endpoint, final int format, final int extra, final long timestamp, final int flags, final int length, final byte[] payload) throws UsbException {
        checkResult(n202(category, id, endpoint, format, extra, timestamp, flags, length, payload));
    }

    private static native int n202(int category, int id, int endpoint, int format, int extra, long timestamp, int flags, int length, byte[] payload);

    /**
     * Here metaLength is an int array, while in the other decodeJpeg overload it is a plain int.
     * Only this form gives the native an array it can write a length into.
     */
    static void decodeJpeg(final int category, final int id, final int endpoint, final byte[] payload, final int offset, final boolean enabled, final boolean active, final byte[] meta, final int[] metaLength) throws UsbException {
        checkResult(n203(category, id, endpoint, payload, offset, enabled, active, meta, metaLength));
    }

    private static native int n203(int category, int id, int endpoint, byte[] payload, int offset, boolean enabled, boolean active, byte[] meta, int[] metaLength);

    /**
     * The native boolean is returned unchanged and needs no handle.
     */
    static boolean hasNativeUac() {
        return n204();
    }

    private static native boolean n204();

    /**
     * Three scaleDown overloads share the name. This one ends in a byte[] meta after an int extra,
     * and the next ends in a long timestamp.
     */
    static void scaleDown(final int stream, final int type, final int channel, final int flags, final byte[] payload, final int offset, final int length, final int extra, final byte[] meta) throws UsbException {
        checkResult(n205(stream, type, channel, flags, payload, offset, length, extra, meta));
    }

    private static native int n205(int stream, int type, int channel, int flags, byte[] payload, int offset, int length, int extra, byte[] meta);

    /**
     * It is told apart from the first overload by its final long timestamp, which replaces the
     * byte[] meta.
     */
    static void scaleDown(final int id, final int mode, final int index, final int count, final byte[] payload, final int offset, final int length, final int type, final long timestamp) throws UsbException {
        checkResult(n206(id, mode, index, count, payload, offset, length, type, timestamp));
    }

    private static native int n206(int id, int mode, int index, int count, byte[] payload, int offset, int length, int type, long timestamp);

    /**
     * This overload takes no payload array at all. It passes only offset, length, extra and the
     * meta array with the timestamp.
     */
    static void scaleDown(final int stream, final int channel, final int flags, final int type, final long timestamp, final int offset, final int length, final int extra, final byte[] meta) throws UsbException {
        checkResult(n207(stream, channel, flags, type, timestamp, offset, length, extra, meta));
    }

    private static native int n207(int stream, int channel, int flags, int type, long timestamp, int offset, int length, int extra, byte[] meta);

    /**
     * The widest buffer call, with twelve arguments; keyFrame and endOfStream go to the native as
     * its last two booleans.
     */
    static void convertColorSpaceFull(final int mediaFormat, final int width, final int height, final int channel, final int flags, final byte[] payload, final int offset, final int length, final int extra, final byte[] meta, final boolean keyFrame, final boolean endOfStream) throws UsbException {
        checkResult(n208(mediaFormat, width, height, channel, flags, payload, offset, length, extra, meta, keyFrame, endOfStream));
    }

    private static native int n208(int mediaFormat, int width, int height, int channel, int flags, byte[] payload, int offset, int length, int extra, byte[] meta, boolean keyFrame, boolean endOfStream);

    /**
     * The argument order differs from the convertColorSpace forms: the offset comes before the
     * payload array, not after it.
     */
    static void submitRecord(final int stream, final int channel, final int flags, final int type, final int offset, final byte[] payload, final int length, final int extra, final byte[] meta) throws UsbException {
        checkResult(n209(stream, channel, flags, type, offset, payload, length, extra, meta));
    }

    private static native int n209(int stream, int channel, int flags, int type, int offset, byte[] payload, int length, int extra, byte[] meta);

    /**
     * The wrapper and native orders differ: the native receives meta and metaLength before enabled
     * and active. Reordering either signature without the other would swap arguments of different
     * types and stop compiling, or pass wrong values.
     */
    static void encodeJpeg(final int id, final int type, final int channel, final byte[] payload, final int offset, final boolean enabled, final boolean active, final byte[] meta, final int[] metaLength, final int[] mem) throws UsbException {
        checkResult(n210(id, type, channel, payload, offset, meta, metaLength, enabled, active, mem));
    }

    private static native int n210(int id, int type, int channel, byte[] payload, int offset, byte[] meta, int[] metaLength, boolean enabled, boolean active, int[] mem);

    /**
     * Here metaLength is a plain int, unlike the int[] in the other decodeJpeg overload, and a mem
     * array is passed as well.
     */
    static void decodeJpeg(final int id, final int type, final int channel, final byte[] payload, final int offset, final boolean enabled, final boolean active, final byte[] meta, final int metaLength, final int[] mem) throws UsbException {
        checkResult(n211(id, type, channel, payload, offset, enabled, active, meta, metaLength, mem));
    }

    private static native int n211(int id, int type, int channel, byte[] payload, int offset, boolean enabled, boolean active, byte[] meta, int metaLength, int[] mem);

    /**
     * Opens the video-range handle through the dest array. The zero-handle checks of the 5xx
     * wrappers apply only to what the caller later passes in.
     */
    static void openVideoFunction(final long[] dest, final long minTime, final int count) throws UsbException {
        checkResult(n500(dest, minTime, count));
    }

    private static native int n500(long[] dest, long minTime, int count);

    /**
     * Only 0 is rejected; nothing here tracks whether the handle was already closed.
     */
    static void closeVideoFunction(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n501(handle);
    }

    private static native void n501(long handle);

    /**
     * All eight values go to the native unchanged, and a nonzero status throws.
     */
    static void setRegion(final long handle, final int x, final int y, final int width, final int height, final int left, final int top, final int right, final boolean flag) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n502(handle, x, y, width, height, left, top, right, flag));
    }

    private static native int n502(long handle, int x, int y, int width, int height, int left, int top, int right, boolean flag);

    /**
     * Void native, so a failed pause is not reported.
     */
    static void pauseStream(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n503(handle);
    }

    private static native void n503(long handle);

    /**
     * A negative native return is treated as a negated status, and a zero or positive one as a
     * value to pass back.
     */
    static int readData(final long handle, final byte[] payload) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        final int result = n504(handle, payload);
        // Negation turns a negative return into a positive status: -3 becomes 3 and throws
        // USB_TRANSFER_ERROR, and -2000 gives the not-plugged message. Integer.MIN_VALUE stays
        // negative when negated, so it ends as UNKNOWN_ERROR.
        checkResult(result >= 0 ? 0 : -result);
        // Reached only for results of 0 or more, so callers never see a negative value.
        return result;
    }

    private static native int n504(long handle, byte[] payload);

    /**
     * Returns the native int raw; unlike readStatus, it is not passed through checkResult.
     */
    static int getStatus(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n505(handle);
    }

    private static native int n505(long handle);

    /**
     * Raw int from the native, with no status mapping.
     */
    static int getUvcVersion(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n506(handle);
    }

    private static native int n506(long handle);

    /**
     * The three long values are forwarded unchanged, and the status is checked.
     */
    static void setRange(final long handle, final long offset, final long length, final long extent) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n507(handle, offset, length, extent));
    }

    private static native int n507(long handle, long offset, long length, long extent);

    /**
     * Results come back through the caller's long array once the status check passes.
     */
    static void recvCur(final long handle, final long offset, final long length, final long[] values) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n508(handle, offset, length, values));
    }

    private static native int n508(long handle, long offset, long length, long[] values);

    /**
     * The int-array counterpart of recvCur, through native n509.
     */
    static void setRangeInts(final long handle, final long offset, final long length, final int[] values) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n509(handle, offset, length, values));
    }

    private static native int n509(long handle, long offset, long length, int[] values);

    /**
     * The caller's byte array receives the data; a nonzero status throws before it is used.
     */
    static void readUnitDescriptors(final long handle, final byte[] data) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n510(handle, data));
    }

    private static native int n510(long handle, byte[] payload);

    /**
     * Same byte-array pattern as readUnitDescriptors, through n511.
     */
    static void readRecommendedFormats(final long handle, final byte[] data) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n511(handle, data));
    }

    private static native int n511(long handle, byte[] payload);

    /**
     * The payload goes to the native whole, and the status is checked.
     */
    static void writeFrame(final long handle, final byte[] payload) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n512(handle, payload));
    }

    private static native int n512(long handle, byte[] payload);

    /**
     * Void native, so the flag change is not confirmed.
     */
    static void setEnabled(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n513(handle, flag);
    }

    private static native void n513(long handle, boolean flag);

    /**
     * Five ints and two flags go to the native in order, and a nonzero status throws.
     */
    static void applySettings(final long handle, final int first, final int second, final int third, final int fourth, final int fifth, final boolean firstFlag, final boolean secondFlag) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n514(handle, first, second, third, fourth, fifth, firstFlag, secondFlag));
    }

    private static native int n514(long handle, int first, int second, int third, int fourth, int fifth, boolean firstFlag, boolean secondFlag);

    static boolean isSet(final long handle, final int value) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        // Only an exact 1 counts as set. A return of 0, 2 or any negative value gives false.
        return n515(handle, value) == 1;
    }

    private static native int n515(long handle, int value);

    /**
     * Uses the same sign convention as readData: a negative return becomes a positive status for
     * checkResult, and any other value is returned.
     */
    static int readFrame(final long handle, final byte[] buf) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        final int ret = n516(handle, buf);
        checkResult(ret >= 0 ? 0 : -ret);
        return ret;
    }

    private static native int n516(long handle, byte[] buf);

    /**
     * Void native; nothing is returned after the zero test.
     */
    static void closeStream(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n517(handle);
    }

    private static native void n517(long handle);

    /**
     * Output goes through the caller's array once the status is checked.
     */
    static void readFormats(final long handle, final byte[] data) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n518(handle, data));
    }

    private static native int n518(long handle, byte[] data);

    /**
     * Same array pattern as readFormats, through n519.
     */
    static void readStillImageFormats(final long handle, final byte[] data) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n519(handle, data));
    }

    private static native int n519(long handle, byte[] data);

    /**
     * The divisor reaches the void native with no Java-side check, so 0 is passed on as is.
     */
    static void setFrameRateDiv(final long handle, final int val) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n520(handle, val);
    }

    private static native void n520(long handle, int val);

    /**
     * Void native; setFlipV below has the same shape through n522.
     */
    static void setFlipH(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n521(handle, flag);
    }

    private static native void n521(long handle, boolean flag);

    static void setFlipV(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n522(handle, flag);
    }

    private static native void n522(long handle, boolean flag);

    static boolean isFcbCamera(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        // The sense is the opposite of isSet: here 0 means true, and any nonzero value, 1
        // included, means false.
        return n523(handle) == 0;
    }

    private static native int n523(long handle);

    /**
     * Returns the native int raw, without checkResult.
     */
    static int fcbOnePushAf(final long handle, final int first, final int second) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n524(handle, first, second);
    }

    private static native int n524(long handle, int first, int second);

    /**
     * There is no zero-handle guard, so 0 is passed to the native as is. Returns true when the
     * native returns 0; fcbSetFaceDetection below uses the same test.
     */
    static boolean fcbSetStabilization(final long handle, final boolean flag) {
        return n525(handle, flag) == 0;
    }

    private static native int n525(long handle, boolean flag);

    static boolean fcbSetFaceDetection(final long handle, final boolean flag) {
        return n526(handle, flag) == 0;
    }

    private static native int n526(long handle, boolean flag);

    static void setMatrix(final long handle, final int[] matrix) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n527(handle, matrix);
    }

    private static native void n527(long handle, int[] matrix);

    static void setIndexValue(final long handle, final int val) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n528(handle, val);
    }

    private static native void n528(long handle, int val);

    /**
     * Both values must be nonzero; either one being 0 gives IllegalStateException.
     */
    static void setPair(final long handle, final long pair) {
        if (handle == 0L || pair == 0L) {
            throw new IllegalStateException();
        }
        n529(handle, pair);
    }

    private static native void n529(long handle, long pair);

    /**
     * Differs from setPair only in skipping both zero checks and calling n530 instead of n529.
     */
    static void setPairUnchecked(final long handle, final long pair) {
        // No handle check
        n530(handle, pair);
    }

    private static native void n530(long handle, long pair);

    static void setTriple(final long handle, final int first, final int second, final int third) {
        // No handle check
        n531(handle, first, second, third);
    }

    private static native void n531(long handle, int first, int second, int third);

    static void setReloadCount(final long handle, final int val) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n532(handle, val);
    }

    private static native void n532(long handle, int val);

    static void applyArray(final long handle, final int[] array) throws UsbException {
        // Null or empty arrays are rejected before native code, with the same
        // IllegalStateException as a zero handle. The exception carries no message, so it does not
        // say which check failed.
        if (handle == 0L || array == null || array.length < 1) {
            throw new IllegalStateException();
        }
        checkResult(n533(handle, array));
    }

    private static native int n533(long handle, int[] array);

    static void applyCount(final long handle, final int len, final int[] array) throws UsbException {
        // The array must hold at least six ints per count: len 3 needs 18. A zero or negative len
        // passes with any non-null array. len*6 is int arithmetic, so len 357913942 wraps to a
        // negative bound and also passes.
        if (handle == 0L || array == null || array.length < len * 6) {
            throw new IllegalStateException();
        }
        checkResult(n534(handle, len, array));
    }

    private static native int n534(long handle, int len, int[] array);

    /**
     * The status is checked, unlike in the boolean fcb setters above.
     */
    static void fcbSetFdtWndTtl(final long handle, final int val) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n535(handle, val));
    }

    private static native int n535(long handle, int val);

    /**
     * Void native; the value is forwarded unchanged.
     */
    static void setStreamSetting(final long handle, final int val) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n536(handle, val);
    }

    private static native void n536(long handle, int val);

    /**
     * The two longs, data and offset are forwarded, and a nonzero status throws.
     */
    static void writeChunk(final long handle, final long first, final long second, final byte[] data, final int offset) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n537(handle, first, second, data, offset));
    }

    private static native int n537(long handle, long first, long second, byte[] data, int offset);

    /**
     * The byte-array counterpart of recvCur; the caller's array receives the data.
     */
    static void recvCurBytes(final long handle, final long first, final long second, final byte[] data, final int offset) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n538(handle, first, second, data, offset));
    }

    private static native int n538(long handle, long first, long second, byte[] data, int offset);

    /**
     * The rate is forwarded unchecked, and the native status is mapped.
     */
    static void setReEncoding(final long handle, final int rate) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n539(handle, rate));
    }

    private static native int n539(long handle, int rate);

    /**
     * Void native; no status is returned.
     */
    static void setTimestampEnabled(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n540(handle, flag);
    }

    private static native void n540(long handle, boolean flag);

    /**
     * Returns the native long directly, and 0 is not treated as an error.
     */
    static long getTimestamp(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n541(handle);
    }

    private static native long n541(long handle);

    /**
     * Opens the audio-range handle through the dest array, as openVideoFunction does for video.
     */
    static void openAudioFunction(final long[] dest, final long minTime, final int count) throws UsbException {
        checkResult(n600(dest, minTime, count));
    }

    private static native int n600(long[] dest, long minTime, int count);

    /**
     * Only 0 is rejected before the void native runs.
     */
    static void closeAudioFunction(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n601(handle);
    }

    private static native void n601(long handle);

    /**
     * Raw int from the native.
     */
    static int getUacVersion(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        return n602(handle);
    }

    private static native int n602(long handle);

    /**
     * Both ints are forwarded, and a nonzero status throws.
     */
    static void startUacStream(final long handle, final int first, final int second) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n603(handle, first, second));
    }

    private static native int n603(long handle, int first, int second);

    /**
     * Void native; the value is not checked in Java.
     */
    static void setThreshold(final long handle, final int val) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n604(handle, val);
    }

    private static native void n604(long handle, int val);

    /**
     * Uses the same sign convention as readData: a negative return is negated into a status, and a
     * zero or positive return comes back unchanged.
     */
    static int readChunk(final long handle, final byte[] data) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        final int result = n605(handle, data);
        checkResult(result >= 0 ? 0 : -result);
        return result;
    }

    private static native int n605(long handle, byte[] data);

    /**
     * Output goes through chunkData once the status check passes.
     */
    static void readUacConfigs(final long handle, final byte[] chunkData) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n606(handle, chunkData));
    }

    private static native int n606(long handle, byte[] chunkData);

    /**
     * Same pattern as readUacConfigs, through n607.
     */
    static void readUacUnits(final long handle, final byte[] data) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n607(handle, data));
    }

    private static native int n607(long handle, byte[] data);

    /**
     * Three longs go to the native, and the status is checked.
     */
    static void setRangeTriple(final long handle, final long first, final long second, final long third) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n608(handle, first, second, third));
    }

    private static native int n608(long handle, long first, long second, long third);

    /**
     * The array form of setRangeTriple; the third value is a long array.
     */
    static void setRangeTripleArray(final long handle, final long first, final long second, final long[] values) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n609(handle, first, second, values));
    }

    private static native int n609(long handle, long first, long second, long[] values);

    /**
     * The collector array and target int are forwarded, and a nonzero status throws.
     */
    static void writeSized(final long handle, final byte[] collector, final int target) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n610(handle, collector, target));
    }

    private static native int n610(long handle, byte[] collector, int target);

    /**
     * Void native; the int reaches it unchanged.
     */
    static void setBufferSize(final long handle, final int direction) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n611(handle, direction);
    }

    private static native void n611(long handle, int bufferSize);

    /**
     * The flag is forwarded to the void native, so no result comes back.
     */
    static void setInMute(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n612(handle, flag);
    }

    private static native void n612(long handle, boolean flag);

    static void setFilterAmplitude(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n613(handle, flag);
    }

    private static native void n613(long handle, boolean flag);

    /**
     * Void native; the gain value has no range check here.
     */
    static void setGain(final long handle, final int val) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n614(handle, val);
    }

    private static native void n614(long handle, int val);

    /**
     * Opens the recorder-range handle through dest, taking two long bounds and a count.
     */
    static void openRecorder(final long[] dest, final long minTime, final long maxTime, final int count) throws UsbException {
        checkResult(n700(dest, minTime, maxTime, count));
    }

    private static native int n700(long[] dest, long minTime, long maxTime, int count);

    /**
     * Void native, so no status is reported; stopRecorder below has the same shape through n704.
     */
    static void stopRecording(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n701(handle);
    }

    private static native void n701(long handle);

    /**
     * The url string is passed as is, and a nonzero native status throws.
     */
    static void openRecordFile(final long handle, final String url) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n702(handle, url));
    }

    private static native int n702(long handle, String url);

    /**
     * Only the status from n703 is checked; there is no extra state check in Java.
     */
    static void startRecording(final long handle) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n703(handle));
    }

    private static native int n703(long handle);

    static void stopRecorder(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n704(handle);
    }

    private static native void n704(long handle);

    /**
     * n705 returns nothing, so only the zero-handle check can throw here, and the declared
     * UsbException is never raised. The same holds for setRecordBitRate, setOffset and setLimit.
     */
    static void setRecordFrameRate(final long handle, final int val) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n705(handle, val);
    }

    private static native void n705(long handle, int val);

    static void setRecordBitRate(final long handle, final int val) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n706(handle, val);
    }

    private static native void n706(long handle, int val);

    /**
     * Takes a destination array like the open wrappers, so no handle check applies, and the status
     * is mapped.
     */
    static void readBatchRange(final long[] dest, final long minTime, final long maxTime, final int count) throws UsbException {
        checkResult(n800(dest, minTime, maxTime, count));
    }

    private static native int n800(long[] dest, long minTime, long maxTime, int count);

    /**
     * Void native; nothing is checked after the zero test.
     */
    static void clearBuffer(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n801(handle);
    }

    private static native void n801(long handle);

    /**
     * Returns void, so a nonzero status surfaces only as a UsbException.
     */
    static void readStatus(final long handle) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n802(handle));
    }

    private static native int n802(long handle);

    /**
     * Void native with no status.
     */
    static void resetStream(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n803(handle);
    }

    private static native void n803(long handle);

    static void setOffset(final long handle, final int val) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n804(handle, val);
    }

    private static native void n804(long handle, int val);

    static void setLimit(final long handle, final int val) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n805(handle, val);
    }

    private static native void n805(long handle, int val);

    /**
     * The buffer, offset and index array are forwarded together, and the status is checked.
     */
    static void writeIndexed(final long handle, final byte[] buf, final int offset, final int[] indices) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n806(handle, buf, offset, indices));
    }

    private static native int n806(long handle, byte[] buf, int offset, int[] indices);

    /**
     * Same checks and status handling as writeIndexed; only the native differs.
     */
    static void writeIndexedAlt(final long handle, final byte[] buf, final int offset, final int[] indices) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n807(handle, buf, offset, indices));
    }

    private static native int n807(long handle, byte[] buf, int offset, int[] indices);

    /**
     * The only input is the dest array, with no timing or count values unlike the other open
     * wrappers.
     */
    static void openHostMic(final long[] dest) throws UsbException {
        checkResult(n900(dest));
    }

    private static native int n900(long[] dest);

    /**
     * Only 0 is rejected before the void native runs.
     */
    static void closeHostMic(final long handle) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n901(handle);
    }

    private static native void n901(long handle);

    /**
     * The mute flag goes to the void native unchecked.
     */
    static void setHostMicMute(final long handle, final boolean flag) {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        n902(handle, flag);
    }

    private static native void n902(long handle, boolean flag);

    /**
     * Four ints go to the native, and a nonzero status throws.
     */
    static void applyQuad(final long handle, final int first, final int second, final int third, final int fourth) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n903(handle, first, second, third, fourth));
    }

    private static native int n903(long handle, int first, int second, int third, int fourth);

    /**
     * The buffer and length are forwarded without comparing length to the array size.
     */
    static void writeSizedAlt(final long handle, final byte[] buf, final int length) throws UsbException {
        if (handle == 0L) {
            throw new IllegalStateException();
        }
        checkResult(n904(handle, buf, length));
    }

    private static native int n904(long handle, byte[] buf, int length);
}
