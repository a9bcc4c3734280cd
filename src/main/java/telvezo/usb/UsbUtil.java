package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

/**
 * Utility Class
 */
@SuppressLint("DefaultLocale")
public final class UsbUtil {
    private static final String TAG = "UsbLib";

    /**
     * Logs only when no context is given or the context has debug enabled. Always returns true so
     * the call can sit inside an assert and be skipped entirely when assertions are off.
     */
    static boolean logDebug(UsbContext context, String s) {
        if (context == null || context.isDebug()) {
            Log.d(TAG, s);
        }

        return true;
    }

    /**
     * Always returns true, like the other helpers here, so it can be used as an assert expression.
     */
    static boolean logError(String s) {
        Log.e(TAG, s);

        return true;
    }

    static boolean logError(String s, Throwable t) {
        Log.e(TAG, s, t);

        return true;
    }

    /**
     * Logs len ints from offset, four per line, and prefixes each line with the element index of
     * its first value, not a byte offset. Example: offset 8, len 6 gives "0008: " with four
     * values, then "000C: " with two. offset + len must stay within the array.
     */
    static boolean dumpInts(int[] ints, int offset, int len) {
        StringBuilder str = new StringBuilder(8 * 1024);
        int i = 0;

        str.append(String.format("%04X: ", offset));
        for (i = 0; i < len; i++) {
            str.append(String.format("%08X ", ints[i + offset]));
            if (i % 4 == 3) {
                Log.d(TAG, str.toString());
                str.delete(0, str.length());
                str.append(String.format("%04X: ", i + 1 + offset));
            }
        }
        // Flushes a trailing partial line. When len is a multiple of four the last line was
        // already logged, and len 0 logs nothing.
        if (i % 4 != 0) {
            Log.d(TAG, str.toString());
        }

        return true;
    }

    /**
     * At 64 ints or more, only the first 32 and the last 32 are shown. The inner dumps run only
     * when assertions are enabled, but the "..." separator is logged either way.
     */
    @SuppressLint("Assert")
    static boolean dumpInts(int[] ints, int len) {
        if (len < 64) {
            assert dumpInts(ints, 0, len);
        } else {
            assert dumpInts(ints, 0, 32);
            Log.d(TAG, "...");
            assert dumpInts(ints, len - 32, 32);
        }

        return true;
    }

    /**
     * Same layout as dumpInts but sixteen bytes per line. Negative bytes print as two unsigned
     * digits, so -1 shows as FF.
     */
    static boolean dumpBytes(byte[] bytes, int offset, int len) {
        StringBuilder str = new StringBuilder(8 * 1024);
        int i = 0;

        str.append(String.format("%04X: ", offset));
        for (i = 0; i < len; i++) {
            str.append(String.format("%02X ", bytes[i + offset]));
            if (i % 16 == 15) {
                Log.d(TAG, str.toString());
                str.delete(0, str.length());
                str.append(String.format("%04X: ", i + 1 + offset));
            }
        }
        if (i % 16 != 0) {
            Log.d(TAG, str.toString());
        }

        return true;
    }

    /**
     * Same head-and-tail rule as dumpInts: at 64 bytes or more, only the first and last 32 are
     * shown.
     */
    @SuppressLint("Assert")
    static boolean dumpBytes(byte[] bytes, int len) {
        if (len < 64) {
            assert dumpBytes(bytes, 0, len);
        } else {
            assert dumpBytes(bytes, 0, 32);

            Log.d(TAG, "...");

            assert dumpBytes(bytes, len - 32, 32);
        }

        return true;
    }

    /**
     * Pads to at least eight digits and keeps the last eight, so only the low 32 bits appear.
     * Example: 0x10000000A gives "0000000A", and 0 gives "00000000".
     */
    @SuppressLint("DefaultLocale")
    static String toHex8(long value) {
        String str = "0000000" + Long.toHexString(value & ~0L);
        return str.substring(str.length() - 8, str.length()).toUpperCase();
    }

    /**
     * Masks to 16 bits before padding. Example: 0x12345 gives "2345", and 10 gives "000A".
     */
    @SuppressLint("DefaultLocale")
    static String toHex4(int value) {
        String str = "000" + Integer.toHexString(value & 0xFFFF);
        return str.substring(str.length() - 4, str.length()).toUpperCase();
    }

    @SuppressLint("DefaultLocale")
    static String toHex2(int value) {
        // Masks to 8 bits, so a sign-extended byte such as -1 gives "FF".
        String str = "0" + Integer.toHexString(value & 0xFF);
        return str.substring(str.length() - 2, str.length()).toUpperCase();
    }

    /**
     * Appends one "key=0xNN" line. The indexed and wider variants below follow the same pattern,
     * using "key[i]" and 4 or 8 digits.
     */
    static boolean appendByte(StringBuilder str, String key, int value) {
        str.append(key);
        str.append("=0x");
        str.append(UsbUtil.toHex2(value));
        str.append("\n");

        return true;
    }

    static boolean appendIndexedByte(StringBuilder str, String key, int index, int value) {
        str.append(key);
        str.append("[");
        str.append(index);
        str.append("]");
        str.append("=0x");
        str.append(UsbUtil.toHex2(value));
        str.append("\n");

        return true;
    }

    /**
     * A null array throws NullPointerException, and an empty one appends nothing.
     */
    static boolean appendBytes(StringBuilder str, String key, byte[] arr) {
        for (int i = 0; i < arr.length; i++) {
            UsbUtil.appendIndexedByte(str, key, i, arr[i]);
        }

        return true;
    }

    /**
     * Needs at least 16 bytes. Produces the same text as formatGuid, wrapped in braces and ending
     * in a newline.
     */
    static boolean appendGuid(StringBuilder str, String key, byte[] guid) {
        int i = 0;

        str.append(key);
        str.append("={");

        for (i = 0; i < 4; i++) {
            str.append(UsbUtil.toHex2(guid[3 - i]));
        }

        str.append("-");

        for (i = 0; i < 2; i++) {
            str.append(UsbUtil.toHex2(guid[i * 2 + 5]));
            str.append(UsbUtil.toHex2(guid[i * 2 + 4]));
            str.append("-");
        }

        for (i = 0; i < 2; i++) {
            str.append(UsbUtil.toHex2(guid[8 + i]));
        }

        str.append("-");

        for (i = 0; i < 6; i++) {
            str.append(UsbUtil.toHex2(guid[10 + i]));
        }

        str.append("}\n");

        return true;
    }

    static boolean appendShort(StringBuilder str, String key, int value) {
        str.append(key);
        str.append("=0x");
        str.append(UsbUtil.toHex4(value));
        str.append("\n");

        return true;
    }

    static boolean appendIndexedShort(StringBuilder str, String key, int index, int value) {
        str.append(key);
        str.append("[");
        str.append(index);
        str.append("]");
        str.append("=0x");
        str.append(UsbUtil.toHex4(value));
        str.append("\n");

        return true;
    }

    static boolean appendLong(StringBuilder str, String key, long value) {
        str.append(key);
        str.append("=0x");
        str.append(UsbUtil.toHex8(value));
        str.append("\n");

        return true;
    }

    static boolean appendIndexedLong(StringBuilder str, String key, int index, long value) {
        str.append(key);
        str.append("[");
        str.append(index);
        str.append("]");
        str.append("=0x");
        str.append(UsbUtil.toHex8(value));
        str.append("\n");

        return true;
    }

    static boolean appendLongs(StringBuilder str, String key, long[] arr) {
        for (int i = 0; i < arr.length; i++) {
            UsbUtil.appendIndexedLong(str, key, i, arr[i]);
        }

        return true;
    }

    /**
     * Returns formatted GUID string as appeared in USB descriptors. (DWORD-WORD-WORD-WORD-DWORD+WORD)
     *
     * @param guid source bytes array
     * @return GUID string
     */
    static String formatGuid(byte[] guid) {
        // The first three groups are stored little-endian and printed reversed; the last two print
        // in byte order. Example: bytes 00..0F give 03020100-0504-0706-0809-0A0B0C0D0E0F. Negative
        // bytes print as two unsigned digits.
        return String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                guid[3], guid[2], guid[1], guid[0],
                guid[5], guid[4],
                guid[7], guid[6],
                guid[8], guid[9],
                guid[10], guid[11], guid[12], guid[13], guid[14], guid[15]
        );
    }

    /**
     * Null until hasNativeUAC first runs; after that it always holds that first answer.
     */
    private static Boolean nativeUac;
    /**
     * Whether UAC device implementation is activate.
     *
     * @return activated UAC implementation
     */
    public static boolean hasNativeUAC() {
        // Asks the native layer only on the first call. Later calls return the cached answer and
        // never ask again.
        if (UsbUtil.nativeUac == null) {
            UsbUtil.nativeUac = UsbJNI.hasNativeUac();
        }

        return UsbUtil.nativeUac;
    }

    /**
     * Enumeration for Define Conversion Color Space
     */
    public enum ColorSpace {
        /**
         * These codes are what the native layer receives, so changing one changes the meaning of
         * every call that passes it.
         */
        RGB565(1),
        GRAY8(10),
        GRAY8_RED(11),
        GRAY8_GREEN(12),
        GRAY8_BLUE(13),
        YUV420P(20),
        YUV420SP(21),
        YVU420SP(22),
        YUY2(23),
        JPEG(30),
        BMP24(31);

        private int code;

        private ColorSpace(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Linear search over all constants; an unknown code returns null.
         */
        static ColorSpace fromCode(int code) {
            for (ColorSpace cs : ColorSpace.values()) {
                if (cs.code == code) {
                    return cs;
                }
            }
            return null;
        }
    }

    /**
     * Enumeration for Conversion Color Space Combination
     */
    public enum ColorSpaceConv {
        RGB565_TO_RGB565(ColorSpace.RGB565, ColorSpace.RGB565),
        RGB565_TO_GRAY8(ColorSpace.RGB565, ColorSpace.GRAY8),
        RGB565_TO_GRAY8_RED(ColorSpace.RGB565, ColorSpace.GRAY8_RED),
        RGB565_TO_GRAY8_GREEN(ColorSpace.RGB565, ColorSpace.GRAY8_GREEN),
        RGB565_TO_GRAY8_BLUE(ColorSpace.RGB565, ColorSpace.GRAY8_BLUE),
        RGB565_TO_YUV420P(ColorSpace.RGB565, ColorSpace.YUV420P),
        RGB565_TO_YUV420SP(ColorSpace.RGB565, ColorSpace.YUV420SP),
        GRAY8_TO_RGB565(ColorSpace.GRAY8, ColorSpace.RGB565),
        YUV420P_TO_RGB565(ColorSpace.YUV420P, ColorSpace.RGB565),
        YUV420SP_TO_RGB565(ColorSpace.YUV420SP, ColorSpace.RGB565),
        YVU420SP_TO_RGB565(ColorSpace.YVU420SP, ColorSpace.RGB565),
        YUY2_TO_YUV420P(ColorSpace.YUY2, ColorSpace.YUV420P),
        YUY2_TO_YUV420SP(ColorSpace.YUY2, ColorSpace.YUV420SP);

        private ColorSpace source;
        private ColorSpace target;

        private ColorSpaceConv(ColorSpace source, ColorSpace target) {
            this.source = source;
            this.target = target;
        }

        ColorSpace getSource() {
            return source;
        }

        ColorSpace getTarget() {
            return target;
        }

        /**
         * Only RGB565 and GRAY8 sources are mapped, and only to the targets listed. Every other
         * pair returns null, even pairs that have a constant above, such as YUY2 to YUV420P; reach
         * those through the constant itself. A null source throws NullPointerException at the
         * switch.
         */
        public static ColorSpaceConv get(ColorSpace source, ColorSpace target) {
            switch (source) {
                case RGB565:
                    switch (target) {
                        case RGB565:
                            return ColorSpaceConv.RGB565_TO_RGB565;
                        case GRAY8:
                            return ColorSpaceConv.RGB565_TO_GRAY8;
                        case GRAY8_RED:
                            return ColorSpaceConv.RGB565_TO_GRAY8_RED;
                        case GRAY8_GREEN:
                            return ColorSpaceConv.RGB565_TO_GRAY8_GREEN;
                        case GRAY8_BLUE:
                            return ColorSpaceConv.RGB565_TO_GRAY8_BLUE;
                        case YUV420P:
                            return ColorSpaceConv.RGB565_TO_YUV420P;
                        case YUV420SP:
                            return ColorSpaceConv.RGB565_TO_YUV420SP;
                    }
                    break;
                case GRAY8:
                    switch (target) {
                        case RGB565:
                            return ColorSpaceConv.GRAY8_TO_RGB565;
                    }
                    break;
            }

            return null;
        }
    }

    /**
     * Convert Video Color Format
     *
     * @param conv      type of conversion
     * @param inWidth   image width of input
     * @param inHeight  image height of input
     * @param inBufLen  length of input buffer
     * @param inBuf     input buffer
     * @param outBufLen length of output buffer
     * @param outBuf    output buffer
     * @throws UsbException
     */
    public static void convertColorSpace(
            ColorSpaceConv conv,
            int inWidth,
            int inHeight,
            int inBufLen,
            byte[] inBuf,
            int outBufLen,
            byte[] outBuf
    ) throws UsbException {
        // conv must not be null; only its source and target codes are passed to the native side.
        UsbJNI.convertColorSpace(
                conv.getSource().getCode(),
                inWidth,
                inHeight,
                inBufLen,
                inBuf,
                conv.getTarget().getCode(),
                outBufLen,
                outBuf
        );
    }

    /**
     * Convert Video Color Format
     *
     * @param conv      type of conversion
     * @param inWidth   image width of input
     * @param inHeight  image height of input
     * @param inBufLen  length of input buffer
     * @param inBuf     input buffer
     * @param outWidth  image width of output
     * @param outHeight image height of output
     * @throws UsbException
     */
    public static void convertColorSpace(
            ColorSpaceConv conv,
            int inWidth,
            int inHeight,
            int inBufLen,
            byte[] inBuf,
            int outWidth,
            int outHeight,
            long time
    ) throws UsbException {
        // Unlike the overload above, no output buffer is passed; the native side gets the output
        // dimensions and the time value instead.
        UsbJNI.convertColorSpace(
                conv.getSource().getCode(),
                inWidth,
                inHeight,
                inBufLen,
                inBuf,
                conv.getTarget().getCode(),
                outWidth,
                outHeight,
                time
        );
    }

    /**
     * Convert Video Color Format
     *
     * @param conv          type of conversion
     * @param inWidth       image width of input
     * @param inHeight      image height of input
     * @param format        input color format
     * @param inBufLen      length of input buffer
     * @param bufferAddress buffer address
     * @param outBufLen     length of output buffer
     * @param outBuf        output buffer
     * @throws UsbException
     */
    public static void convertColorSpace(
            ColorSpaceConv conv,
            int inWidth,
            int inHeight,
            int format,
            int inBufLen,
            long bufferAddress,
            int outBufLen,
            byte[] outBuf
    ) throws UsbException {
        // The input reaches native code as a raw address plus inBufLen; no Java array backs it in
        // this call.
        UsbJNI.convertColorSpace(
                conv.getSource().getCode(),
                inWidth,
                inHeight,
                format,
                inBufLen,
                bufferAddress,
                conv.getTarget().getCode(),
                outBufLen,
                outBuf
        );
    }

    /**
     * Convert Video Color Format
     *
     * @param conv      type of conversion
     * @param inWidth   image width of input
     * @param inHeight  image height of input
     * @param format    input color format
     * @param inBufLen  length of input buffer
     * @param inBuf     input buffer
     * @param outWidth  image width of output
     * @param outHeight image height of output
     * @param outBuf    output buffer
     * @param scan      interlace mode
     * @param nopix     no pixel data has any changes
     * @throws UsbException
     */
    protected static void convertColorSpaceFull(
            ColorSpaceConv conv,
            int inWidth,
            int inHeight,
            int format,
            int inBufLen,
            byte[] inBuf,
            int outWidth,
            int outHeight,
            byte[] outBuf,
            boolean scan,
            boolean nopix
    ) throws UsbException {
        UsbJNI.convertColorSpaceFull(
                conv.getSource().getCode(),
                inWidth,
                inHeight,
                format,
                inBufLen,
                inBuf,
                conv.getTarget().getCode(),
                outWidth,
                outHeight,
                outBuf,
                scan,
                nopix
        );
    }

    /**
     * Encode Video Color Format
     *
     * @param inWidth        image width of input
     * @param inHeight       image height of input
     * @param inBufLen       length of input buffer
     * @param inBuf          input buffer
     * @param format         input color format (not passed to the encoder)
     * @param inBufLineSteps buffer stride length
     * @param scan           scan method
     * @param nopix          no pixel data has any changes
     * @param outBuf         output buffer
     * @param outSize        output size holder
     * @param quality        quality holder
     * @throws UsbException
     */
    public static void encodeJPEG(
            int inWidth,
            int inHeight,
            int inBufLen,
            byte[] inBuf,
            ColorSpace format,
            int inBufLineSteps,
            boolean scan,
            boolean nopix,
            byte[] outBuf,
            int[] outSize,
            int[] quality
    ) throws UsbException {
        // format is never passed on. A null or empty outSize or quality is swapped for a new
        // one-element array, so the native call still has a slot to write, but the caller never
        // sees that value.
        UsbJNI.encodeJpeg(
                inWidth,
                inHeight,
                inBufLen,
                inBuf,
                inBufLineSteps,
                scan,
                nopix,
                outBuf,
                (outSize == null || outSize.length <= 0) ? new int[1] : outSize,
                (quality == null || quality.length <= 0) ? new int[1] : quality
        );
    }

    /**
     * Decode Video Color Format
     *
     * @param inWidth        image width of input
     * @param inHeight       image height of input
     * @param inBufLen       length of input buffer
     * @param inBuf          input buffer
     * @param inBufLineSteps buffer stride length
     * @param scan           scan method
     * @param nopix          no pixel data has any changes
     * @param outBuf         output buffer
     * @param outSize        output size holder
     * @throws UsbException
     */
    public static void decodeJPEG(
            int inWidth,
            int inHeight,
            int inBufLen,
            byte[] inBuf,
            int inBufLineSteps,
            boolean scan,
            boolean nopix,
            byte[] outBuf,
            int[] outSize
    ) throws UsbException {
        // Only null is replaced. Unlike in encodeJPEG, an empty array is passed through as it is.
        if (outSize == null) {
            outSize = new int[1];
        }

        UsbJNI.decodeJpeg(inWidth, inHeight, inBufLen, inBuf, inBufLineSteps, scan, nopix, outBuf, outSize);
    }

    /**
     * Decode Video Color Format
     *
     * @param inWidth        image width of input
     * @param inHeight       image height of input
     * @param inBufLen       length of input buffer
     * @param inBuf          input buffer
     * @param inBufLineSteps buffer stride length
     * @param scan           scan method
     * @param nopix          no pixel data has any changes
     * @param outBuf         output buffer
     * @param format         output color format
     * @param dataDescAry    packed data output description
     * @throws UsbException
     */
    public static void decodeJPEG(
            int inWidth,
            int inHeight,
            int inBufLen,
            byte[] inBuf,
            int inBufLineSteps,
            boolean scan,
            boolean nopix,
            byte[] outBuf,
            ColorSpace format,
            int[] dataDescAry
    ) throws UsbException {
        // A null dataDescAry is replaced so the native call always gets an array. format must not
        // be null.
        if (dataDescAry == null) {
            dataDescAry = new int[1];
        }

        UsbJNI.decodeJpeg(
                inWidth,
                inHeight,
                inBufLen,
                inBuf,
                inBufLineSteps,
                scan,
                nopix,
                outBuf,
                format.getCode(),
                dataDescAry
        );
    }

    /**
     * Returns Audio In Channel Configuration from Channel Layout.
     *
     * @param channels number of audio channels
     */
    public static int getAudioInChannelConfig(int channels) {
        // Only 1 and 2 channels are supported, and any other count throws
        // IllegalArgumentException. The in/out helpers below are pairwise inverses of each other.
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_IN_MONO;

            case 2:
                return AudioFormat.CHANNEL_IN_STEREO;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns number of channels from Audio In Channel Configuration.
     *
     * @param channelConfig channel configuration
     */
    public static int getAudioInChannels(int channelConfig) {
        switch (channelConfig) {
            case AudioFormat.CHANNEL_IN_MONO:
                return 1;

            case AudioFormat.CHANNEL_IN_STEREO:
                return 2;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns Audio Out Channel Configuration from Channel Layout.
     *
     * @param channels number of audio channels
     */
    public static int getAudioOutChannelConfig(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;

            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns number of Audio Out channels from Channel Configuration.
     *
     * @param channelConfig channel configuration
     */
    public static int getAudioOutChannels(int channelConfig) {
        switch (channelConfig) {
            case AudioFormat.CHANNEL_OUT_MONO:
                return 1;

            case AudioFormat.CHANNEL_OUT_STEREO:
                return 2;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns Subsampling rate for Android Audio.
     *
     * @param audioFormat audio format identified by AudioFormat.ENCODING_*
     * @return sub sampling for Android Audio.
     */
    public static int getAudioSubSampling(int audioFormat) {
        // Returns bytes per sample: 1 for 8-bit and 2 for 16-bit PCM, the inverse of
        // getAudioPCMFormat. Any other encoding throws IllegalArgumentException.
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;

            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns Audio Recorder PCM format corresponding with the sample size.
     *
     * @param sampleSize sample size in bytes (1 or 2)
     */
    public static int getAudioPCMFormat(int sampleSize) {
        switch (sampleSize) {
            case 1:
                return AudioFormat.ENCODING_PCM_8BIT;

            case 2:
                return AudioFormat.ENCODING_PCM_16BIT;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Scale Down image size
     *
     * @param inWidth   image width of input
     * @param inHeight  image height of input
     * @param inBuf     input buffer
     * @param inBufLen  length of input buffer
     * @param outWidth  image width of output
     * @param outHeight image height of output
     * @param outBuf    output buffer
     * @throws UsbException
     */
    public static void scaleDown(
            int inWidth,
            int inHeight,
            int type,
            int inBufLen,
            byte[] inBuf,
            int outWidth,
            int outHeight,
            int outType,
            byte[] outBuf
    ) throws UsbException {
        // All scaleDown overloads forward their arguments to native code unchanged, with no size
        // or bounds check here.
        UsbJNI.scaleDown(inWidth, inHeight, type, inBufLen, inBuf, outWidth, outHeight, outType, outBuf);
    }

    /**
     * Scale Down image size
     *
     * @param inWidth   image width of input
     * @param inHeight  image height of input
     * @param inBuf     input buffer
     * @param inBufLen  length of input buffer
     * @param outWidth  image width of output
     * @param outHeight image height of output
     * @param ts        time stamp
     * @throws UsbException
     */
    public static void scaleDown(
            int inWidth,
            int inHeight,
            int type,
            int inBufLen,
            byte[] inBuf,
            int outWidth,
            int outHeight,
            int outType,
            long ts
    ) throws UsbException {
        UsbJNI.scaleDown(inWidth, inHeight, type, inBufLen, inBuf, outWidth, outHeight, outType, ts);
    }

    /**
     * Scale Down image size
     *
     * @param inWidth      image width of input
     * @param inHeight     image height of input
     * @param inBufLen     length of input buffer
     * @param inBufAddress input buffer address
     * @param outWidth     image width of output
     * @param outHeight    image height of output
     * @param outBuf       output buffer
     * @throws UsbException
     */
    public static void scaleDown(
            int inWidth,
            int inHeight,
            int type,
            int inBufLen,
            long inBufAddress,
            int outWidth,
            int outHeight,
            int outType,
            byte[] outBuf
    ) throws UsbException {
        UsbJNI.scaleDown(inWidth, inHeight, type, inBufLen, inBufAddress, outWidth, outHeight, outType, outBuf);
    }

    /**
     * Get file-descriptor from UsbDev
     *
     * @param dev UsbDev
     * @return file-descriptor, if dev is null returns -1
     */
    public static int getFD(UsbDev dev) {
        // -1 stands for "no device", so callers can test the result without a null check.
        return dev == null ? -1 : dev.getFileDescriptor();
    }

    /**
     * Returns whether the native recorder is used instead of MediaCodec (API level below 24).
     *
     * @return using the native recorder or not
     */
    public static boolean isUseNativeRecorder() {
        // The native recorder is used below API level 24, and MediaCodec from 24 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * MediaCodecList(int) and getCodecInfos need API level 21; the lint suppression leaves that
     * check to callers. Returns the first encoder in list order with a case-insensitive MIME
     * match, or null.
     */
    @SuppressLint("NewApi")
    protected static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

        for (int i = 0; i < codecInfos.length; i++) {
            if (!codecInfos[i].isEncoder()) {
                continue;
            }

            String[] types = codecInfos[i].getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfos[i];
                }
            }
        }

        return null;
    }

    /**
     * Same search as findEncoder, but it skips encoders and returns the first matching decoder, or
     * null.
     */
    @SuppressLint("NewApi")
    protected static MediaCodecInfo findDecoder(String mimeType) {
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

        for (int i = 0; i < codecInfos.length; i++) {
            if (codecInfos[i].isEncoder()) {
                continue;
            }

            String[] types = codecInfos[i].getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfos[i];
                }
            }
        }

        return null;
    }

    /**
     * Probe Native methods referenced automagically by Proguard
     */
    public static void forJNIProguard() {
        // Calling this keeps the native method references reachable so shrinking does not strip
        // them.
        UsbJNI.touchNatives();
    }
}
