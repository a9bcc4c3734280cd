package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * H.264 decoder of a UvcFunc stream, built on MediaCodec.<br>
 * Access units are fed by videoDecode on the caller's thread, and every decoded frame is handed to
 * the DecoderReceiver on that same thread before videoDecode returns.
 */
@SuppressLint("NewApi")
public final class UsbMediaDecoder {
	private static final String MIME_TYPE = "video/avc";
	// codec
	private static final int DECODE_FLAG = 0;
	private static final int DEQUEUE_TIMEOUT_US = 10000;
	private static final int INPUT_RETRY = 10;

	private final UvcFunc owner;
	private final DecoderReceiver receiver;
	private final boolean convertToRgb;
	private MediaCodec codec;
	private MediaCodec.BufferInfo bufferInfo;
	private long decodeStartTime;
	/** The color format asked for at the next start. 0 lets the decoder choose. */
	private int decodeColorFormat = 0;
	// Output geometry and color format. They are read from other threads while decoding.
	private volatile int outputColorFormat = 0;
	private volatile int keyStride = 0;
	private volatile int sliceHeight = 0;
	private byte[] yuvBuffer;
	private byte[] rgbBuffer;

	/**
	 * 復号したフレームを受け取るインターフェース。
	 */
	public interface DecoderReceiver {
		/**
		 * The buffer is valid only until this method returns; its position and limit mark the
		 * frame data.
		 */
		void receiveDecodedBuffer(ByteBuffer buffer, int size);
	}

	/**
	 * Layout of the decoded frames. I420 is planar; NV21 covers the semi-planar formats.
	 */
	public enum UsbMediaDecoderColorFormat {
		I420,
		NV21,
		UNKNOWN
	}

	/**
	 * @param owner        the function whose stream is decoded; its frame size configures the decoder
	 * @param receiver     receives every decoded frame
	 * @param convertToRgb true to hand RGB565 frames to the receiver instead of the decoder's YUV
	 */
	public UsbMediaDecoder(UvcFunc owner, DecoderReceiver receiver, boolean convertToRgb) {
		if (owner == null || receiver == null)
			throw new IllegalArgumentException();
		this.owner = owner;
		this.receiver = receiver;
		this.convertToRgb = convertToRgb;
	}

	/**
	 * Sets a MediaCodecInfo.CodecCapabilities color format. It takes effect at the next start().
	 */
	public void setDecodeColorFormat(int colorFormat) {
		this.decodeColorFormat = colorFormat;
	}

	public void start() throws IOException {
		if (codec != null) {
			throw new IllegalStateException();
		}
		MediaCodecInfo codecInfo = UsbUtil.findDecoder(MIME_TYPE);
		if (codecInfo == null) {
			throw new IOException("Error: can not get video decoder info.");
		}
		// The owner's current stream format gives the size; the decoder reports the real size of
		// the stream through an output format change once it has parsed it.
		int width = owner.getRecordWidth();
		int height = owner.getRecordHeight();
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		if (decodeColorFormat != 0) {
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, decodeColorFormat);
		}
		MediaCodec mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
		try {
			mediaCodec.configure(format, null, null, DECODE_FLAG);
			mediaCodec.start();
		} catch (IllegalStateException | IllegalArgumentException e) {
			mediaCodec.release();
			throw new IOException("Error: can not start video decoder.", e);
		}
		codec = mediaCodec;
		bufferInfo = new MediaCodec.BufferInfo();
		keyStride = width;
		sliceHeight = height;
		outputColorFormat = decodeColorFormat;
		try {
			updateOutputFormat(codec.getOutputFormat());
		} catch (IllegalStateException ignore) {
			// Some decoders know their output format only after the first frame.
		}
		decodeStartTime = System.nanoTime() / 1000;
	}

	/**
	 * Row stride of the decoded frames in pixels. It is never below the frame width.
	 */
	public int getKeyStride() {
		return keyStride;
	}

	/**
	 * Number of rows of the luma plane, before the chroma data starts.
	 */
	public int getSliceHeight() {
		return sliceHeight;
	}

	public UsbMediaDecoderColorFormat getDecodeColorFormat() {
		return getDecodeColorFormat(outputColorFormat);
	}

	public static UsbMediaDecoderColorFormat getDecodeColorFormat(int colorFormat) {
		switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				return UsbMediaDecoderColorFormat.I420;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
				return UsbMediaDecoderColorFormat.NV21;
			default:
				return UsbMediaDecoderColorFormat.UNKNOWN;
		}
	}

	/**
	 * Capabilities of the H.264 decoder. When the device has none, the result lists no color
	 * format and no profile; it is never null.
	 */
	public static MediaCodecInfo.CodecCapabilities getDecodeCapabilities() {
		MediaCodecInfo codecInfo = UsbUtil.findDecoder(MIME_TYPE);
		if (codecInfo != null) {
			return codecInfo.getCapabilitiesForType(MIME_TYPE);
		}
		MediaCodecInfo.CodecCapabilities capabilities = new MediaCodecInfo.CodecCapabilities();
		capabilities.colorFormats = new int[0];
		capabilities.profileLevels = new MediaCodecInfo.CodecProfileLevel[0];
		return capabilities;
	}

	/**
	 * Decodes one access unit of size bytes. A size of 0 or less does nothing. Frames that are
	 * ready are handed to the receiver before this returns.
	 */
	public void videoDecode(byte[] au, int size) throws UsbException {
		if (codec == null) {
			throw new IllegalStateException();
		}
		if (au == null || size <= 0) {
			return;
		}
		int spinCount = 0;
		while (true) {
			int inputBufferIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
			if (inputBufferIndex >= 0) {
				long timestamp = (System.nanoTime() / 1000) - decodeStartTime;
				ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
				((Buffer) inputBuffer).clear();
				// An access unit larger than the input buffer is dropped rather than cut, and the
				// buffer goes back empty.
				if (size > inputBuffer.remaining()) {
					codec.queueInputBuffer(inputBufferIndex, 0, 0, timestamp, 0);
				} else {
					inputBuffer.put(au, 0, size);
					codec.queueInputBuffer(inputBufferIndex, 0, size, timestamp, 0);
				}
				break;
			}
			// No free input buffer: taking out decoded frames lets the decoder free one. After
			// about INPUT_RETRY tries the access unit is dropped.
			drainDecoder();
			if (spinCount++ >= INPUT_RETRY) {
				break;
			}
		}
		drainDecoder();
	}

	public void stop() {
		if (codec == null) {
			return;
		}
		try {
			codec.stop();
		} catch (IllegalStateException ignore) {
		}
		codec.release();
		codec = null;
		bufferInfo = null;
		yuvBuffer = null;
		rgbBuffer = null;
	}

	private void drainDecoder() throws UsbException {
		while (true) {
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				updateOutputFormat(codec.getOutputFormat());
				continue;
			} else if (outputBufferIndex < 0) {
				// INFO_OUTPUT_BUFFERS_CHANGED: buffers are fetched by index, so nothing to do.
				continue;
			}
			try {
				ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
				if (outputBuffer != null && bufferInfo.size > 0 &&
						(bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					if (convertToRgb) {
						deliverRgb(outputBuffer, bufferInfo.size);
					} else {
						receiver.receiveDecodedBuffer(outputBuffer, bufferInfo.size);
					}
				}
			} finally {
				codec.releaseOutputBuffer(outputBufferIndex, false);
			}
		}
	}

	/**
	 * Converts one YUV 4:2:0 frame to RGB565 in the decoder's own geometry: keyStride pixels per
	 * row and sliceHeight rows, 2 bytes per pixel.
	 */
	private void deliverRgb(ByteBuffer outputBuffer, int size) throws UsbException {
		final int stride = keyStride;
		final int rows = sliceHeight;
		final int yuvSize = stride * rows * 3 / 2;
		if (yuvBuffer == null || yuvBuffer.length < Math.max(size, yuvSize)) {
			yuvBuffer = new byte[Math.max(size, yuvSize)];
		}
		if (rgbBuffer == null || rgbBuffer.length != stride * rows * 2) {
			rgbBuffer = new byte[stride * rows * 2];
		}
		outputBuffer.get(yuvBuffer, 0, size);
		UsbUtil.ColorSpaceConv conv = (getDecodeColorFormat() == UsbMediaDecoderColorFormat.I420) ?
				UsbUtil.ColorSpaceConv.YUV420P_TO_RGB565 : UsbUtil.ColorSpaceConv.YUV420SP_TO_RGB565;
		UsbUtil.convertColorSpace(conv, stride, rows, stride, yuvBuffer, stride, rgbBuffer);
		receiver.receiveDecodedBuffer(ByteBuffer.wrap(rgbBuffer), rgbBuffer.length);
	}

	/**
	 * Missing stride or slice height falls back to the frame width or height; smaller values are
	 * raised to them.
	 */
	private void updateOutputFormat(MediaFormat format) {
		if (format == null) {
			return;
		}
		int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : keyStride;
		int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : sliceHeight;
		int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
		int slice = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
		if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
			outputColorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		}
		keyStride = Math.max(stride, width);
		sliceHeight = Math.max(slice, height);
	}
}
