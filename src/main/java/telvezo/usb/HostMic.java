/*
 * Records from the Android device's own microphone through AudioRecord. startInStream first probes
 * with a short-lived AudioRecord until a read returns data. It then copies the probed rate,
 * channel count and sub-sampling into fields and starts RecordThread. RecordThread reads into one
 * reused Buffer and hands it first to the Callback and then to a sink. The sink is the native
 * recorder when UsbUtil.isUseNativeRecorder() is true; otherwise it is deliverBuffer, which feeds
 * the media recorder passed to setSink. Clearing the volatile running flag is what ends recording,
 * and close stops recording before it releases the native handle.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.Arrays;

/**
 * Android標準のマイクを制御するクラス.<br>
 */
public class HostMic implements AbstractMic,AudConfig {

	/**Java版で録音に使うバッファーサイズ。*/
	static protected final int BUFFER_SIZE = 368640 / 360;

	static private final int MIN_LIMIT = 2560 / 100;

	// ネイティブレコーダのポインタ
	private long nativeHandle;  

	/**
	 * Volatile because RecordThread polls it from its own thread; stopRecording clears it to end
	 * the read loop.
	 */
	private volatile boolean running;
	private boolean muted;
	private boolean noiseReduction;
	private Callback callback;

	private int sampleRate;
	private int subSampling;
	private int channels;
	/**
	 * Holds -1 (UNSET) until startInStream computes it, and again after stopRecording;
	 * getBufferSize exposes it.
	 */
	private int bufferSize = -1;
	private boolean camcorder = false;

	private RecordThread recordThread;
	/**
	 * Reset by startInStream before the probe thread starts, then set by that thread and read back
	 * by startInStream under the local lock.
	 */
	private boolean bufferReady = false;

	private static final int UNSET = -1;

	/**
	 * java版ではmediaRecorderを使用する。そのときのsink。
	 */
	private Activable sink;
	
	/**
	 * コンストラクタ
	 * @throws UsbException ネイティブレコーダの初期化に失敗した場合に発生する。
	 */
	public HostMic() throws UsbException {
		// The native call fills a one-element array with the handle. When the native recorder is
		// not in use, the handle stays 0.
		if (UsbUtil.isUseNativeRecorder()) {
			long[] handle = new long[1];
			UsbJNI.openHostMic(handle);
			this.nativeHandle = handle[0];
		}
	}
	
	long getNativeHandle() {
		return this.nativeHandle;
	}
	
	@Override
	protected void finalize() {
		// Relies on releaseNative zeroing the handle, so a close followed by finalization does not
		// close the handle twice.
		this.releaseNative();
	}

	private void releaseNative() {
		if (this.nativeHandle != 0) {
			UsbJNI.closeHostMic(this.nativeHandle);
		}
		// Once the handle is zero, setMute and startInStream throw IllegalStateException in native
		// mode.
		this.nativeHandle = 0;
	}
	
    /**
     * サンプリングレートを返す。
     */
    @Override
    public  int getFrequency() {
		return this.sampleRate;
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getSubSampling() {
		return this.subSampling;
	}
	
   @Override
   public int getEncoding() {
    	// Derived from subSampling, so it only has meaning after startInStream has stored the
    	// probed format.
    	return UsbUtil.getAudioPCMFormat(this.subSampling);
    }

	public boolean isMuted() {
		return this.muted;
	}

	public void setMute(boolean muted) {
		// In native mode the mute goes to the native recorder and needs an open handle. On the
		// Java path only the flag changes, and deliverBuffer reads it to silence each buffer.
		if(UsbUtil.isUseNativeRecorder()) {
			if(this.nativeHandle == 0) {
				throw new IllegalStateException();
			}
			UsbJNI.setHostMicMute(this.nativeHandle, muted);
		}
		
		this.muted = muted;
	}

	public boolean getNoiseReduction() {
		return this.noiseReduction;
	}

	public void setNoiseReduction(boolean enabled) {
		this.noiseReduction = enabled;
	}
	
	public boolean getCamcorder() {
		return this.camcorder;
	}

	public void setCamcorder(boolean enabled) {
		this.camcorder = enabled;
	}

	/**
	 * RecordThread sets its session id only after creating its AudioRecord. This method therefore
	 * polls up to 5 times, 30 ms apart (about 150 ms in total). It returns -1 if no thread exists,
	 * if the thread has already released its recorder, or if the id did not appear in time.
	 */
	public int getAudioSessionId() {
		if (this.recordThread == null) {
			return UNSET;
		}

		int i = 0, sessionId = UNSET;
		while (i < 5) {
			sessionId = this.recordThread.getSessionId();
			if (sessionId != UNSET) {
				break;
			}

			// An interrupt is swallowed, so the polling still runs all its rounds.
			try {
				Thread.sleep(30);
			}
			catch (InterruptedException ignored) {
			}
			i++;
		}

		return sessionId;
	}
	
	/**
	 * バッファーがスレッドに送られるメッセージ。
	 */
	public interface Callback {
		/**
		 * 受信したオーディオバッファーを渡す。
		 */
		public void recvBuffer(Buffer buffer) throws UsbException;
		/**
		 * Called on RecordThread. The read loop reports an error only while running is still true,
		 * and never for InterruptedException.
		 */
		public void onException(Throwable e);
	}
	
	/**
	 * オーディオバッファー。
	 */
    public static final class Buffer {
		private byte[] data;
		/**
		 * Count of valid bytes. RecordThread reuses one Buffer and resets this on every read, so a
		 * receiver must copy any data it keeps before recvBuffer returns.
		 */
		private int size;

		private Buffer(int size) {
			data = new byte[size];
			this.size = size;
		}
		
		public static Buffer createBuffer(int size) {
			return new Buffer(size);
		}
		
		public int getSize() {
			return this.size;
		}
		
		public byte[] getData() {
			return this.data;
		}		
    }
    
	/**
	 * オーディオ入力開始.<br>
	 * 入力開始に成功するまで待機し、成功しなかった場合は例外が発生する。<br>
	 * @param sampleRate サンプルレート
	 * @param channels チャネル数
	 * @param subSampling サブサンプリング
	 * @param callback コールバック
	 * @throws UsbException オーディオバッファーを読み込めなかった場合に発生する。
	 */
	@SuppressLint("NewApi")
	public void startInStream(int sampleRate, int channels, int subSampling, Callback callback) 
			throws UsbException {

		if(UsbUtil.isUseNativeRecorder()) {
			if (this.nativeHandle == 0) {
				throw new IllegalStateException();
			}
		}
		// Minimum size for 16-bit PCM in the requested channel layout. It sets the probe's read
		// size, and on the native path the size of every later read.
		this.bufferSize = AudioRecord.getMinBufferSize(sampleRate, UsbUtil.getAudioInChannelConfig(channels), AudioFormat.ENCODING_PCM_16BIT);
		
		if(false == UsbUtil.isUseNativeRecorder()) {
			// Java版ではバッファーサイズが大きい場合に固定値へ調整する
			if(25600 < bufferSize) {
				// Only values above 25600 change, and they become 51200: for example, 30000
				// becomes 51200 while 20000 is kept. On this Java path RecordThread reads
				// BUFFER_SIZE instead, so this value shapes only the probe.
				bufferSize = 51200;
			}
		}
			
		// 実際に録音できるか確認する
		final Object lock = new Object();
		final int TRY_RECONNECT = 20;
		
		// CAMCORDER takes precedence over the noise-reduction flag, which picks VOICE_RECOGNITION
		// instead of MIC. RecordThread makes the same choice, so the probe tests the source that
		// will be recorded. The internal buffer is twice the read size.
		final AudioRecord audioRecord = new AudioRecord(
				 (this.camcorder ? MediaRecorder.AudioSource.CAMCORDER : 
				   (this.noiseReduction ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC) ),
				sampleRate, UsbUtil.getAudioInChannelConfig(channels),
				AudioFormat.ENCODING_PCM_16BIT, this.bufferSize * 2);
		
		// Cleared before the probe thread starts, so a success left over from an earlier call
		// cannot pass this probe.
		bufferReady = false;
		Thread probeThread = new Thread() {
			@Override
			public void run() {
				byte[] dummy = new byte[bufferSize];
				int size = 0;
				
				audioRecord.startRecording();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// バッファーが取得できるまでループ　最大２００ミリsec
					int wait = 0;
			    	final int EFFECTIVE_PERIOD = TRY_RECONNECT;
			    	// EFFECTIVE_PERIOD / 2 is a 10 ms sleep, and the pre-increment test allows 20
			    	// non-blocking reads before giving up.
			    	do {
						size = audioRecord.read(dummy, 0, bufferSize ,AudioRecord.READ_NON_BLOCKING);
						
						try {
							Thread.sleep(EFFECTIVE_PERIOD / 2);
						} catch (InterruptedException e) {
						}
					} while (size <= 0 && EFFECTIVE_PERIOD > ++wait);
				}
				else {  // Android 6.0未満の場合
					// Before Android 6.0, one blocking read decides the probe.
					size = audioRecord.read(dummy, 0, bufferSize); 
				}
				
				// A probe that never reads data leaves bufferReady false, which makes
				// startInStream throw after cleanup.
				if (size <= 0) {
					return;
				}
				
				synchronized(lock) {
					bufferReady = true;
				}
			}
		};
		probeThread.start();
 
		// バッファーが準備できるまでループ　最大２００ミリsec
    	final int EFFECTIVE_PERIOD = TRY_RECONNECT;
		int wait = 0;
		// Checks bufferReady every 10 ms for up to 20 rounds. An interrupt ends the wait early;
		// unless the probe has already succeeded, that leads to the exception below.
		do {
			try {
				Thread.sleep(EFFECTIVE_PERIOD / 2);
			} catch (InterruptedException e) {
				break;
			}
			synchronized(lock) {
				if(bufferReady) {
					break;
				}
			}
		} while (EFFECTIVE_PERIOD > ++wait);
		
		//　取得できたら終了させる準備
		int curSR = audioRecord.getSampleRate();
		// The format is read back from the probe AudioRecord rather than taken from the arguments.
		// It is stored in fields only once the probe has succeeded.
		int curCH = UsbUtil.getAudioInChannels(audioRecord.getChannelConfiguration());
		int curSubSampling = UsbUtil.getAudioSubSampling(audioRecord.getAudioFormat());

		// stop comes before join so that a probe thread still inside read can finish. An
		// IllegalStateException from stop is ignored so that cleanup continues to release.
		try {
			audioRecord.stop();
		} catch (IllegalStateException ignored) {
		}
		// The join happens before release so the probe thread is done with the recorder before it
		// is released. An interrupt here is restored on the current thread rather than lost.
		try {
			probeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.release();
		
		synchronized(lock) {
			// Checked after release, so a failed probe leaves no recorder open and leaves the
			// stored format, callback and thread unchanged.
			if(false == bufferReady) {
				throw new UsbException("The audio buffer can not read.");
			}
		}
		this.sampleRate = curSR;
		this.channels = curCH;
		this.subSampling = curSubSampling;
		if (UsbUtil.isUseNativeRecorder()) {
			// The native recorder receives the buffer size and probed format before RecordThread
			// starts writing to it.
			UsbJNI.applyQuad(this.nativeHandle, this.bufferSize, this.sampleRate, this.channels, this.subSampling);
		}
		this.callback = callback;

		// running and callback are both set before the thread starts, so its first loop test sees
		// them.
		this.running = true;
		this.recordThread = new RecordThread();
		this.recordThread.start();
	}

	/**
	 * Clearing running ends the read loop, the interrupt cuts short a 10 ms sleep after an empty
	 * read, and the join waits until the thread has released its AudioRecord.
	 */
	private void stopRecording() {
		this.running = false;
		this.bufferSize = UNSET;
		if (this.recordThread != null) {
			this.recordThread.interrupt();
			try {
				this.recordThread.join();
			} catch (Exception ignored) {
			}
			this.recordThread = null;
		}
	}

	public void close() {
		// Recording stops before the native handle is closed, so NativeSink is not writing while
		// the handle is released.
		this.stopRecording();
		this.releaseNative();
	}
	
	/**
	 * 録音スレッド。
	 * バッファーは再利用される。<br>
	 */
	private class RecordThread extends Thread {
		/**
		 * Holds -1 until this thread's AudioRecord exists and again after it is released.
		 * getAudioSessionId reads it from another thread.
		 */
		private int sessionId = UNSET;

		public int getSessionId() {
			return sessionId;
		}

		@Override
		public void run() {
			AudioRecord audioRecord = null;
			try {
				BufferSink sink;
				int minRecordBufferSize;
				
				// The native path reads the bufferSize bytes found by the probe; the Java path
				// reads the fixed BUFFER_SIZE, 368640 / 360 = 1024 bytes. In both cases the
				// AudioRecord buffer is twice the read size.
				if (UsbUtil.isUseNativeRecorder()) {
					sink = new NativeSink();
					minRecordBufferSize = bufferSize;
				}
				else {
					sink = new JavaSink();
					minRecordBufferSize = HostMic.BUFFER_SIZE;
				}
				
				audioRecord = new AudioRecord(
						(HostMic.this.camcorder ? MediaRecorder.AudioSource.CAMCORDER : 
							(HostMic.this.noiseReduction ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC)),
						HostMic.this.sampleRate,
						UsbUtil.getAudioInChannelConfig(HostMic.this.channels),
									HostMic.this.getEncoding(),
									minRecordBufferSize * 2
									);

				// 再利用するバッファー
				Buffer buffer = HostMic.Buffer.createBuffer(minRecordBufferSize);
				this.sessionId = audioRecord.getAudioSessionId();
				audioRecord.startRecording();
				
				
				while (HostMic.this.running) {
					// Empty or failed reads (size <= 0) sleep 10 ms and retry. Otherwise the
					// callback sees the buffer before the sink does, both on this thread.
					int size = audioRecord.read(buffer.data, 0, buffer.data.length);

					if (size <= 0) {
						Thread.sleep(10);
						continue;
					}

					buffer.size = size;
					
					if (HostMic.this.callback != null) {
						HostMic.this.callback.recvBuffer(buffer);
					}
					sink.deliver(buffer, size);
				}
			}
			catch (Throwable t) {
				// Errors are reported only while running is still true, so a stop in progress does
				// not reach the callback; InterruptedException is never reported.
				if (HostMic.this.running && HostMic.this.callback != null) {
					if ( ! (t instanceof InterruptedException)) {
						HostMic.this.callback.onException(t);
					}
				}
			}
			finally {
				// audioRecord is null only if construction failed, leaving nothing to stop or
				// release. Errors from stop are ignored so that release still runs.
				if (audioRecord != null) {
					try {
						audioRecord.stop();
					}
					catch (Exception ignored) {
					}
					audioRecord.release();
					this.sessionId = UNSET;
				}
			}
		}
	}
	
	/**
	 * Chosen once per RecordThread run: a native JNI write, or the overridable deliverBuffer.
	 */
	private interface BufferSink {
		void deliver(Buffer buffer, int sz) throws UsbException, InterruptedException;
	}
	private class JavaSink implements BufferSink {
		@Override
		public void deliver(Buffer buffer, int sz) throws UsbException, InterruptedException {
			deliverBuffer(buffer, sz);
		}
	}
	private class NativeSink implements BufferSink {
		@Override
		public void deliver(Buffer buffer, int sz) throws UsbException, InterruptedException {
			UsbJNI.writeSizedAlt(nativeHandle, buffer.data, sz);
		}
	}
	
	/**
	 * オーディオバッファーが準備されたときにコールされる。
	 * 必要があれば、オーバーライドで変更する。
	 */
	protected void deliverBuffer(Buffer buffer, int sz) throws UsbException, InterruptedException {
		// With no sink set, buffers are dropped after the callback has seen them.
		if(this.sink == null) {
			return;
		}
		
		try {
			// The sink must be a UsbMediaRecorder. Any other Activable fails this cast, and that
			// error escapes to RecordThread's catch because only IllegalStateException is caught
			// here.
			UsbMediaRecorder sink = (UsbMediaRecorder)this.sink;
			if(null != buffer) {
				if (this.isMuted()) {
					// Muting zeroes the whole array, not only the first sz bytes, so the recorder
					// encodes silence of the same length.
					Arrays.fill(buffer.data, (byte)0);
					buffer.size = sz;
				}
				if(sink.encodeAudioFrame(buffer.data, sz)) {
					sink.signalAudioFrame();
				}
			}
		} catch(IllegalStateException e) {
			// A recorder IllegalStateException is reported as CANNOT_USE_CODEC, and the read loop
			// keeps running.
			callback.onException(new UsbException(UsbExceptionCode.CANNOT_USE_CODEC));
		}
	}
	
	/**
	 * 外部で設定するメディアレコーダを設定する。<br>
	 */
	protected void setSink(Activable sink) {
		this.sink = sink;
	}
	
	/**
	 * Returns -1 before the first startInStream and after stopRecording.
	 */
	protected int getBufferSize() {
		return this.bufferSize;
	}
}
