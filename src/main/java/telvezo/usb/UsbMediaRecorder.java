/*
 * Records a USB camera's video, with audio from a USB audio function or a host microphone when one
 * is given, into an MPEG-4 file. When UsbUtil.isUseNativeRecorder() is true, all work goes to a
 * native recorder through UsbJNI. Otherwise the protected encode methods feed raw frames into
 * MediaCodec encoders, and each signal call lets one worker thread per stream drain encoded output
 * into a shared MediaMuxer. The muxer starts only after every expected stream has reported its
 * output format; samples drained earlier are queued and written then. Calls run openFile, the
 * optional setters, start, then stop, which wakes the workers, waits briefly for them and releases
 * the codecs and the muxer.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

@SuppressLint("NewApi")
public final class UsbMediaRecorder implements Activable {
	private UvcFunc uvcFunc;
	/**
	 * Filled by UsbJNI.openRecorder; in native mode a value of 0 makes checkNativeInitialized
	 * throw INVALID_CALLING_SEQUENCE.
	 */
	private long nativeHandle;
	private boolean running;
	private long recordStartTime;

	// audio config
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL_COUNT = 2;
	private static final int UAC_BIT_RATE = 59625;
	private static final int HOST_MIC_BIT_RATE = 131072;
	// files config
	private String outputPath;
	// codec
	private static final int ENCODE_FLAG = MediaCodec.CONFIGURE_FLAG_ENCODE;
	private static final int DEQUEUE_TIMEOUT_US = 10000;
	/**
	 * These locks are static, so every recorder instance in the process shares them, and a
	 * notifyAll on one wakes waiters belonging to any instance.
	 */
	private static final Object videoLock = new Object();
	private static final Object audioLock = new Object();
	private static final Object muxerLock = new Object();
	private static final Object stopLock = new Object();
	private MediaMuxer muxer;
	private MediaFormat videoOutputFormat;
	private MediaFormat audioOutputFormat;
	private boolean muxerStarted = false;
	private int videoTrack = -1;
	private int audioTrack = -1;
	/**
	 * Signals not yet taken by the matching worker; each one it takes costs one drainEncoder call.
	 * Both counters are read and changed only under videoLock or audioLock.
	 */
	private int pendingVideoFrames = 0;
	private int pendingAudioFrames = 0;
	private boolean audioEndOfStream = false;
	private boolean videoEndOfStream = false;
	private boolean codecsStarted = false;
	private int videoBitRate = 1_000_000;
	private int videoFrameRate = 0;
	/**
	 * Minimum gap in milliseconds between accepted frames; set only when an explicit frame rate
	 * was given.
	 */
	private int frameIntervalMs = 0;
	private long lastFrameTimeMs = 0;
	private MediaCodec.BufferInfo videoBufferInfo;
	private MediaCodec.BufferInfo audioBufferInfo;
	/**
	 * Parallel queues holding encoder output until the muxer starts: the index and BufferInfo at
	 * the same position belong to one output buffer.
	 */
	private LinkedList<Integer> pendingVideoIndices;
	private LinkedList<Integer> pendingAudioIndices;
	private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
	private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;
	private int frameWidth;
	private int frameStride;
	private int frameHeight;
	private byte[] frameBuffer;
	private MediaCodec videoCodec;
	private MediaCodec audioCodec;
	/**
	 * Stays null unless the camera delivers YUY2; configureColorConversion reads it to choose
	 * between the YUY2 and RGB565 conversions.
	 */
	private UsbUtil.ColorSpace colorSpace = null;
	private UsbUtil.ColorSpaceConv colorSpaceConv;
	private long lastAudioPtsUs = 0;
	private AbstractMic audioSource;

	@SuppressLint({"InlinedApi", "NewApi"})
	private UsbMediaRecorder(UvcFunc uvcFunc, AbstractMic recorder) throws UsbException {
		if (uvcFunc == null)
			throw new IllegalArgumentException();
		this.uvcFunc = uvcFunc;
		if (UsbUtil.isUseNativeRecorder()) {
			long[] arr = new long[1];
			// openRecorder returns the handle through the one-element array; 0 is passed as the
			// mic handle when there is no audio source.
			UsbJNI.openRecorder(arr, uvcFunc.getHandle(), (recorder != null ? UsbJNI.getMicHandle(recorder) : 0L), 0);
			nativeHandle = arr[0];
		} else {
			// Uncompressed or MJPEG payloads not being turned into RGB arrive as YUY2; every other
			// case starts from the RGB565 conversion. Either choice is replaced later by
			// configureColorConversion once the encoder's colour format is known.
			if (!uvcFunc.isH264ConvertToRGBFlag() &&
					(uvcFunc.getPayloadType() == UvcFunc.PayloadType.UNCOMPRESSED || uvcFunc.getPayloadType() == UvcFunc.PayloadType.MJPEG)) {
				setColorSpace(UsbUtil.ColorSpace.YUY2);
				colorSpaceConv = UsbUtil.ColorSpaceConv.YUY2_TO_YUV420P;
			} else {
				if (uvcFunc.getReEncodingColorSpace() == UsbUtil.ColorSpace.YUY2) {
					setColorSpace(UsbUtil.ColorSpace.YUY2);
				}
				colorSpaceConv = UsbUtil.ColorSpaceConv.RGB565_TO_YUV420P;
			}
			if (recorder != null) {
				audioSource = recorder;
			}
		}
	}

	public UsbMediaRecorder(UvcFunc uvcFunc, UacFunc uacFunc) throws UsbException { this(uvcFunc, (AbstractMic)uacFunc); }
	public UsbMediaRecorder(UvcFunc uvcFunc, HostMic recorder) throws UsbException { this(uvcFunc, (AbstractMic)recorder); }
	/**
	 * The null is cast to UacFunc so the UacFunc overload is chosen, which then passes a null
	 * audio source to the private constructor.
	 */
	public UsbMediaRecorder(UvcFunc uvcFunc) throws UsbException { this(uvcFunc, (UacFunc) null); }

	@Override
	protected void finalize() {
		if (nativeHandle == 0) {
			return;
		}
		nativeHandle = 0;
	}

	@Override
	public boolean isActive() { return running; }
	private void ensureNotRecording() throws UsbException {
		checkNativeInitialized();
		if (running) {
			throw new UsbException(UsbExceptionCode.RECORDING_STARTED);
		}
	}
	private void checkNativeInitialized() throws UsbException {
		if (!UsbUtil.isUseNativeRecorder()) {
			return;
		}
		if (nativeHandle == 0) {
			throw new UsbException(UsbExceptionCode.INVALID_CALLING_SEQUENCE);
		}
	}

	/**
	 * In native mode openFile must have succeeded first and H.264 streaming is rejected. In Java
	 * mode the encoders and muxer are built, started, and one worker thread per stream is
	 * launched.
	 */
	public void start() throws UsbException {
		ensureNotRecording();
		uvcFunc.setRecorder(this);
		if (UsbUtil.isUseNativeRecorder()) {
			if (uvcFunc.isH264Streaming()) {
				throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION);
			}
			if (!fileOpened) {
				throw new UsbException(UsbExceptionCode.FILE_NOT_OPENED);
			}
			UsbJNI.startRecording(nativeHandle);
		} else {
			UsbUtil.ColorSpace colorSpace = uvcFunc.getReEncodingColorSpace();
			// The re-encoding colour space is accepted when it is null, RGB565, or the same one
			// the constructor chose; H.264 that is not converted to RGB is refused.
			boolean result =
				(colorSpace == null || colorSpace == UsbUtil.ColorSpace.RGB565 || colorSpace == this.colorSpace);
			if ((uvcFunc.isH264Streaming() && !uvcFunc.isH264ConvertToRGBFlag()) || !result) {
				uvcFunc.setRecorder(null);
				throw new UsbException(UsbExceptionCode.UNSUPPORTED_OPERATION);
			}
			// On any failure stop() runs first so a muxer or codec created before the error is
			// released before the exception goes on.
			try {
				prepareEncoders();
			} catch (IOException e) {
				stop();
				throw new UsbException("start error", e);
			} catch (UsbException | RuntimeException e) {
				stop();
				throw e;
			}
			videoCodec.start();
			if (audioSource != null) {
				if (audioSource instanceof UacFunc) {
					((UacFunc)audioSource).setSink(this);
				} else if (audioSource instanceof HostMic) {
					((HostMic)audioSource).setSink(this);
				}
				audioCodec.start();
			}
			// stop() calls codec.stop() only when this is set, since a codec that was configured
			// but never started is only released.
			codecsStarted = true;
		}
		// Set before the workers start, because their loops exit at once while this is false.
		running = true;
		if (!UsbUtil.isUseNativeRecorder()) {
			videoEndOfStream = false;
			audioEndOfStream = false;
			// Presentation timestamps are microseconds since this point. The field belongs to
			// this instance and is reset to 0 by stop().
			recordStartTime = System.nanoTime() / 1000;
			new Thread(new UsbMediaRecorder.VideoWorker()).start();
			if (audioSource != null) {
				new Thread(new UsbMediaRecorder.AudioWorker()).start();
			}
		}
	}

	/**
	 * Consumes one pending audio signal per round and drains the audio encoder once for it; it
	 * sleeps on audioLock while nothing is pending and exits when stop() sets end of stream.
	 */
	private class AudioWorker implements Runnable {
		@Override public void run() {
			while (running) {
				boolean hasPending;
				synchronized (audioLock) {
					hasPending = (pendingAudioFrames > 0);
					if (hasPending) {
						pendingAudioFrames--;
					}
				}
				if (audioEndOfStream) {
					synchronized (stopLock) { stopLock.notifyAll(); }
					break;
				}
				if (!hasPending) {
					synchronized (audioLock) {
						// Running and the count are checked again under the lock, so a signal that
						// landed between the two synchronized blocks is not missed by waiting.
						try { if (running && pendingAudioFrames == 0) { audioLock.wait(); } } catch (InterruptedException e) { break; }
					}
					continue;
				}
				try {
					drainEncoder(audioCodec, audioBufferInfo, true);
				} catch (UsbException e) {
					e.printStackTrace();
					break;
				}
			}
			// The extra notify lets stop(), waiting up to one second on stopLock, continue without
			// using its full timeout.
			if (audioEndOfStream) {
				synchronized (stopLock) { stopLock.notifyAll(); }
			}
		}
	}

	/**
	 * Mirrors AudioWorker for the video encoder, using videoLock and videoEndOfStream.
	 */
	private class VideoWorker implements Runnable {
		@Override public void run() {
			while (running) {
				boolean hasPending;
				synchronized (videoLock) {
					hasPending = (pendingVideoFrames > 0);
					if (hasPending) {
						pendingVideoFrames--;
					}
				}
				if (videoEndOfStream) {
					synchronized (stopLock) { stopLock.notifyAll(); }
					break;
				}
				if (!hasPending) {
					synchronized (videoLock) {
						try { if (running && pendingVideoFrames == 0) { videoLock.wait(); } } catch (InterruptedException e) { break; }
					}
					continue;
				}
				try {
					drainEncoder(videoCodec, videoBufferInfo, false);
				} catch (UsbException e) {
					e.printStackTrace();
					break;
				}
			}
			if (videoEndOfStream) {
				synchronized (stopLock) { stopLock.notifyAll(); }
			}
		}
	}

	/**
	 * Also called from start() when setup fails, so every resource is checked for null before it
	 * is touched.
	 */
	public void stop() {
		// Cleared first so drainEncoder, the encode methods and the workers leave their loops, and
		// the signal methods return false.
		running = false;
		recordStartTime = 0;
		uvcFunc.setRecorder(null);
		if (audioSource != null) {
			if (audioSource instanceof UacFunc) {
				((UacFunc) audioSource).setSink(null);
			} else if (audioSource instanceof HostMic) {
				((HostMic) audioSource).setSink(null);
			}
		}
		if (UsbUtil.isUseNativeRecorder()) {
			if (nativeHandle == 0) {
				return;
			}
			UsbJNI.stopRecorder(nativeHandle);
		} else {
			if (videoCodec != null) {
				// Each stream is shut down in turn: flag end of stream, wake its worker, then wait
				// up to 1000 ms for the worker's notify before the codec is released.
				videoEndOfStream = true;
				synchronized (stopLock) {
					synchronized (videoLock) { videoLock.notifyAll(); }
					try { stopLock.wait(1000); } catch (InterruptedException ignore) { }
				}
				pendingVideoIndices = null;
				pendingVideoInfos = null;
				videoTrack = -1;
				pendingVideoFrames = 0;
				videoOutputFormat = null;
				// Released under videoLock, the same lock encodeVideoFrame holds while it
				// dequeues, so after this it sees a null codec and stops.
				synchronized (videoLock) {
					try { if (codecsStarted) { videoCodec.stop(); } } catch (IllegalStateException ignore) { }
					videoCodec.release();
					videoCodec = null;
					frameBuffer = null;
				}
			}
			if (audioCodec != null) {
				audioEndOfStream = true;
				synchronized (stopLock) {
					synchronized (audioLock) { audioLock.notifyAll(); }
					try { stopLock.wait(1000); } catch (InterruptedException ignore) { }
				}
				pendingAudioIndices = null;
				pendingAudioInfos = null;
				audioTrack = -1;
				pendingAudioFrames = 0;
				audioOutputFormat = null;
				synchronized (audioLock) {
					try { if (codecsStarted) { audioCodec.stop(); } } catch (IllegalStateException ignore) { }
					audioCodec.release();
					audioCodec = null;
					audioBufferInfo = null;
				}
			}
			codecsStarted = false;
			if (muxer != null) {
				try {
					// The muxer is stopped only after it was started, and is always released. The
					// notify below releases any drainer still waiting on muxerLock.
					if (muxerStarted) {
						muxer.stop();
					}
					muxer.release();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				muxerStarted = false;
				synchronized (muxerLock) { muxerLock.notifyAll(); }
				muxer = null;
			}
		}
	}

	/**
	 * In Java mode any value is stored; 0 or less means the camera's own frame rate is used. In
	 * native mode only 1 to 59 is accepted, and not while recording.
	 */
	public void setVideoFrameRate(int fps) throws UsbException {
		if (!UsbUtil.isUseNativeRecorder()) {
			videoFrameRate = fps;
			return;
		}
		ensureNotRecording();
		if (fps <= 0 || fps >= 60) {
			throw new UsbException(UsbExceptionCode.INVALID_VALUE);
		}
		UsbJNI.setRecordFrameRate(nativeHandle, fps);
	}

	/**
	 * Java mode stores the value as the encoder bit rate with no check; native mode requires a
	 * positive value and no recording in progress.
	 */
	public void setVideoBitRate(int videoQuality) throws UsbException {
		if (!UsbUtil.isUseNativeRecorder()) {
			videoBitRate = videoQuality;
			return;
		}
		ensureNotRecording();
		if (videoQuality <= 0) {
			throw new UsbException(UsbExceptionCode.INVALID_VALUE);
		}
		UsbJNI.setRecordBitRate(nativeHandle, videoQuality);
	}

	/**
	 * Passes the inverse of needPost to the camera function; throws while recording.
	 */
	public void setVideoPostRecvBuffer(boolean needPost) throws UsbException {
		ensureNotRecording();
		uvcFunc.setRecording(!needPost);
	}

	private boolean fileOpened;
	/**
	 * Java mode only stores the path, and the file is created when start() builds the muxer.
	 * Native mode opens the file once; a second call throws FILE_ALREADY_OPENED.
	 */
	public void openFile(String path) throws UsbException {
		if (!UsbUtil.isUseNativeRecorder()) {
			outputPath = path;
			return;
		}
		checkNativeInitialized();
		if (fileOpened) {
			throw new UsbException(UsbExceptionCode.FILE_ALREADY_OPENED);
		}
		UsbJNI.openRecordFile(nativeHandle, path);
		fileOpened = true;
	}

	/**
	 * Microseconds since start(); for example, a frame queued half a second after start gets
	 * timestamp 500000.
	 */
	private long elapsedMicros() { return (System.nanoTime() / 1000) - recordStartTime; }
	/**
	 * Pulls ready output from one encoder and hands each sample to the matching write method. It
	 * leaves when the encoder has nothing within 10 ms, after a codec-config or empty buffer, or
	 * after 11 written samples, so one signal never holds a worker for long.
	 */
	private void drainEncoder(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, boolean isAudio) throws UsbException {
		if (codec == null) return;
		int spinCount = 0;
		while (running) {
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
			if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				try { Thread.sleep(1); } catch (InterruptedException ignore) { }
				break;
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (isAudio) {
					audioOutputFormat = codec.getOutputFormat();
				} else {
					videoOutputFormat = codec.getOutputFormat();
				}
				startMuxerIfReady();
				continue;
			} else if (outputBufferIndex < 0) {
				Log.d("UsbLib", "error audio output. " + outputBufferIndex);
				continue;
			}
			// Codec-config data is not written as a sample; zeroing its size sends it down the
			// release-and-leave path below.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				bufferInfo.size = 0;
			}
			if (bufferInfo.size == 0) {
				codec.releaseOutputBuffer(outputBufferIndex, false);
				break;
			}
			// Blocks until the other stream has also reported its format and startMuxerIfReady has
			// run, or until stop() notifies this lock.
			synchronized (muxerLock) {
				if (running && !muxerStarted) {
					try { muxerLock.wait(); } catch (InterruptedException e) { return; }
				}
			}
			if (isAudio) {
				writeAudioSample(codec, outputBufferIndex, bufferInfo);
			} else {
				writeVideoSample(codec, outputBufferIndex, bufferInfo);
			}
			if (spinCount++ >= 10) {
				break;
			}
		}
	}

	/**
	 * Returns false once recording has stopped, so the caller can tell that the signal was
	 * ignored.
	 */
	protected boolean signalVideoFrame() {
		synchronized (videoLock) {
			if (!running) return false;
			pendingVideoFrames++;
			videoLock.notifyAll();
			return true;
		}
	}

	protected boolean signalAudioFrame() {
		synchronized (audioLock) {
			if (!running) return false;
			pendingAudioFrames++;
			audioLock.notifyAll();
			return true;
		}
	}


	private MediaMuxer createMuxer() throws IOException {
		return new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Synchronized because both drain threads may reach it. Video is added first, then audio, and
	 * the muxer starts only when each expected format is present. The queued samples are written
	 * right after the start.
	 */
	private synchronized void startMuxerIfReady() {
		if (muxer == null) return;
		if (muxerStarted || videoOutputFormat == null || (audioSource != null && audioOutputFormat == null)) {
			return;
		}
		videoTrack = muxer.addTrack(videoOutputFormat);
		if (audioSource != null) {
			audioTrack = muxer.addTrack(audioOutputFormat);
		}
		muxer.start();
		muxerStarted = true;
		synchronized (muxerLock) { muxerLock.notifyAll(); }
		MediaCodec.BufferInfo pending;
		while ((pending = pendingVideoInfos.poll()) != null) {
			int index = pendingVideoIndices.poll();
			writeVideoSample(videoCodec, index, pending);
		}
		if (audioSource != null) {
			while ((pending = pendingAudioInfos.poll()) != null) {
				int index = pendingAudioIndices.poll();
				writeAudioSample(audioCodec, index, pending);
			}
		}
	}

	/**
	 * Before the muxer starts the buffer is queued and stays unreleased; after that it is written
	 * and then released.
	 */
	private void writeAudioSample(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
		if (audioSource == null) return;
		if (!muxerStarted) {
			if (pendingAudioInfos != null && pendingAudioIndices != null) {
				pendingAudioInfos.add(bufferInfo);
				pendingAudioIndices.add(index);
			}
			return;
		}
		ByteBuffer data = codec.getOutputBuffer(index);
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			codec.releaseOutputBuffer(index, false);
			return;
		}
		if (bufferInfo.size != 0) {
			// A timestamp earlier than the last written one is not written to the muxer; it is
			// raised to the last value and the buffer is released, which keeps lastAudioPtsUs from
			// going back.
			if (bufferInfo.presentationTimeUs < lastAudioPtsUs) {
				bufferInfo.presentationTimeUs = lastAudioPtsUs;
			} else {
				muxer.writeSampleData(audioTrack, data, bufferInfo);
			}
			lastAudioPtsUs = bufferInfo.presentationTimeUs;
		}
		codec.releaseOutputBuffer(index, false);
	}

	/**
	 * Same queuing rule as audio, but video timestamps are written as they come.
	 */
	private void writeVideoSample(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
		if (!muxerStarted) {
			if (pendingVideoInfos != null && pendingVideoIndices != null) {
				pendingVideoInfos.add(bufferInfo);
				pendingVideoIndices.add(index);
			}
			return;
		}
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			codec.releaseOutputBuffer(index, false);
			return;
		}
		ByteBuffer data = codec.getOutputBuffer(index);
		if (bufferInfo.size != 0) {
			muxer.writeSampleData(videoTrack, data, bufferInfo);
		}
		codec.releaseOutputBuffer(index, false);
	}

	/**
	 * Sets up the H.264 encoder at the camera's record size and creates the pending queues that
	 * writeVideoSample fills.
	 */
	private void setupVideoEncoder() throws IOException {
		pendingVideoIndices = new LinkedList<>();
		pendingVideoInfos = new LinkedList<>();
		MediaCodecInfo codecInfo = UsbUtil.findEncoder("video/avc");
		videoCodec = MediaCodec.createByCodecName(codecInfo.getName());
		frameWidth = uvcFunc.getRecordWidth();
		frameHeight = uvcFunc.getRecordHeight();
		frameStride = uvcFunc.getRecordStride();
		// YUV 4:2:0 uses 12 bits per pixel, so 640x480 gives 640*480*3/2 = 460800 bytes.
		frameBuffer = new byte[frameWidth * frameHeight * 3 / 2];
		MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
		int frameRate = videoFrameRate;
		if (videoFrameRate <= 0) {
			frameRate = uvcFunc.getFrameRate();
		} else {
			// For 30 fps this is 1000/30 - 3 = 30 ms, slightly shorter than the nominal 33 ms
			// period.
			frameIntervalMs = (1000 / videoFrameRate) - 3;
		}
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, selectColorFormat(codecInfo, "video/avc"));
		// Asks for a key frame every second.
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		videoCodec.configure(videoFormat, null, null, ENCODE_FLAG);
		videoBufferInfo = new MediaCodec.BufferInfo();
	}

	/**
	 * Defaults to 44100 Hz stereo. A host microphone supplies its own rate, channels and buffer
	 * size; a USB audio function uses its input rate, takes the channel count from the first input
	 * config with that rate, and uses its buffer bytes as the maximum input size.
	 */
	private void setupAudioEncoder() throws IOException, UsbException {
		MediaCodecInfo codecInfo = UsbUtil.findEncoder("audio/mp4a-latm");
		if (codecInfo == null) {
			throw new UsbException("Error: can not get audio codec info.");
		}
		int sampleRate = SAMPLE_RATE;
		int channelCount = CHANNEL_COUNT;
		int bitRate = -1;
		int maxInputSize = 0;
		if (audioSource instanceof HostMic) {
			sampleRate = ((HostMic)audioSource).getFrequency();
			channelCount = ((HostMic)audioSource).getChannels();
			bitRate = HOST_MIC_BIT_RATE;
			maxInputSize = ((HostMic)audioSource).getBufferSize();
		} else if (audioSource instanceof UacFunc) {
			sampleRate = ((UacFunc)audioSource).getInRate();
			for (UacFunc.Config c : ((UacFunc)audioSource).getInConfigs()) {
				if (c.getFrequency() == sampleRate) {
					channelCount = c.getChannels();
					break;
				}
			}
			bitRate = UAC_BIT_RATE;
			maxInputSize = ((UacFunc)audioSource).getBufferBytes();
		}
		// A negative buffer size from the source aborts setup with the message asking for audio to
		// be started.
		if (maxInputSize < 0) {
			throw new IllegalStateException("Please start audio.");
		}
		audioCodec = MediaCodec.createByCodecName(codecInfo.getName());
		pendingAudioIndices = new LinkedList<>();
		pendingAudioInfos = new LinkedList<>();
		MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		audioCodec.configure(audioFormat, null, null, ENCODE_FLAG);
		audioBufferInfo = new MediaCodec.BufferInfo();
	}

	/**
	 * Converts one camera frame into the encoder's colour format and queues it. Frames arriving
	 * faster than the requested rate are skipped but still report running. A len of 0 or less
	 * queues an end-of-stream buffer.
	 */
	protected boolean encodeVideoFrame(byte[] data, int len) throws UsbException {
		if (videoEndOfStream) {
			synchronized (stopLock) { stopLock.notifyAll(); }
			return false;
		}
		// drop frames that arrive faster than the requested frame rate
		if (videoFrameRate > 0) {
			if (System.currentTimeMillis() - lastFrameTimeMs < frameIntervalMs) {
				return running;
			}
			lastFrameTimeMs = System.currentTimeMillis();
		}
		int spinCount = 0;
		synchronized (videoLock) {
			// Up to 12 dequeue attempts of 10 ms each are made; if none frees an input buffer, the
			// frame is dropped after about 120 ms.
			while (running && videoCodec != null) {
				int inputBufferIndex = videoCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
				if (inputBufferIndex >= 0) {
					long timestamp = elapsedMicros();
					ByteBuffer inputBuffer = videoCodec.getInputBuffer(inputBufferIndex);
					((Buffer) inputBuffer).clear();
					// Without data the previous contents of frameBuffer are copied into the input
					// buffer.
					if (data != null && len > 0) {
						UsbUtil.convertColorSpace(colorSpaceConv, frameWidth, frameHeight, frameStride, data, frameWidth, frameBuffer);
					}
					inputBuffer.put(frameBuffer);
					if (len <= 0) {
						videoCodec.queueInputBuffer(inputBufferIndex, 0, 0, timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else {
						videoCodec.queueInputBuffer(inputBufferIndex, 0, frameBuffer.length, timestamp, 0);
					}
					break;
				}
				if (spinCount++ > 10) {
					break;
				}
			}
		}
		return running;
	}

	/**
	 * Queues len bytes of raw audio, or an end-of-stream buffer when len is 0 or less, with a
	 * timestamp taken when the buffer is dequeued.
	 */
	protected boolean encodeAudioFrame(byte[] data, int len) {
		if (audioEndOfStream) {
			synchronized (stopLock) { stopLock.notifyAll(); }
			return false;
		}
		// Unlike video, this keeps retrying until an input buffer frees or recording stops.
		// The lock is taken for one dequeue at a time, so stop() can release the codec and the
		// worker can take its pending count between tries.
		while (running) {
			synchronized (audioLock) {
				if (audioCodec == null) break;
				int inputBufferIndex = audioCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
				if (inputBufferIndex < 0) continue;
				long timestamp = elapsedMicros();
				ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputBufferIndex);
				((Buffer) inputBuffer).clear();
				if (data != null) {
					inputBuffer.put(data);
				}
				if (len <= 0) {
					audioCodec.queueInputBuffer(inputBufferIndex, 0, 0, timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					audioCodec.queueInputBuffer(inputBufferIndex, 0, len, timestamp, 0);
				}
				break;
			}
		}
		return running;
	}

	/**
	 * Resets the muxer state left by an earlier recording, then creates the muxer before the
	 * encoders, so a later setup failure still leaves a muxer that stop() releases.
	 */
	private void prepareEncoders() throws IOException, UsbException {
		muxerStarted = false;
		videoTrack = -1;
		audioTrack = -1;
		videoOutputFormat = null;
		audioOutputFormat = null;
		muxer = createMuxer();
		setupVideoEncoder();
		if (audioSource != null) {
			setupAudioEncoder();
		}
	}

	/**
	 * Walks the encoder's colour formats in order and returns the first one
	 * configureColorConversion accepts, which also sets the conversion to use; 0 is returned if
	 * none is accepted.
	 */
	private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int format = capabilities.colorFormats[i];
			if (configureColorConversion(format)) {
				return format;
			}
		}
		return 0;
	}

	/**
	 * Planar YUV 4:2:0 takes a YUV420P conversion, and the listed packed and semi-planar formats
	 * take YUV420SP. In both cases the source is YUY2 when colorSpace says so and RGB565
	 * otherwise.
	 */
	private boolean configureColorConversion(int colorFormat){
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			if (colorSpace == UsbUtil.ColorSpace.YUY2) {
				colorSpaceConv = UsbUtil.ColorSpaceConv.YUY2_TO_YUV420P;
			} else {
				colorSpaceConv = UsbUtil.ColorSpaceConv.RGB565_TO_YUV420P;
			}
			return true;
		}
		if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar ||
			colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar ||
			colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar ||
			colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			if (colorSpace == UsbUtil.ColorSpace.YUY2) {
				colorSpaceConv = UsbUtil.ColorSpaceConv.YUY2_TO_YUV420SP;
			} else {
				colorSpaceConv = UsbUtil.ColorSpaceConv.RGB565_TO_YUV420SP;
			}
			return true;
		}
		return false;
	}

	private void setColorSpace(UsbUtil.ColorSpace cs) {
		this.colorSpace = cs;
	}

}
