/*
 * Drives a USB Audio Class interface through JNI calls on the handle from its UsbFunc base. start
 * parses the device's unit descriptors from a little-endian byte buffer and keeps the VOLUME
 * controls of feature units, which the volume methods read and write as percentages. Input
 * streaming circulates a fixed pool of 16 KB buffers: ReadThread takes one from freeQueue, fills
 * it from the device and puts it on fullQueue, and DeliverThread passes it to the Callback and
 * returns it to freeQueue. Output streaming only starts the device stream and records the rate;
 * data goes out through sendBuffer. stop ends both directions before releasing the function.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * UAC(USB Audio Class)を表すファンクション。<br>
 */
public final class UacFunc extends UsbFunc implements AbstractMic {

	/**
	 * Direction codes passed to the native stream and threshold calls; findConfig also uses them
	 * to pick a config list.
	 */
	private final static int IN_DIRECTION = 0;
	private final static int OUT_DIRECTION = 1;
	
	/**
	 * 16384 bytes: the array each native read in ReadThread writes into.
	 */
	private final static int BUFFER_BYTES = 16 * 1024;

	/**
	 * Lower bound that setFifoSize enforces.
	 */
	private final static int MIN_FIFO_SIZE = 10;
	
	private int version;

	private boolean filterAmplitude;

	/**
	 * Null until readConfigs fills both lists in one native call.
	 */
	ArrayList<Config> inConfigs;
	ArrayList<Config> outConfigs;

	private List<UnitDescriptor> inUnits;
	private List<UnitDescriptor> outUnits;
	/**
	 * Filled by start. The setters write every entry, while the getters read only the first.
	 */
	private List<VolumeControl> inVolumeControls = new ArrayList<VolumeControl>(3);
	private List<VolumeControl> outVolumeControls = new ArrayList<VolumeControl>(3);
	private boolean inStreaming;
	private boolean outStreaming;
	private boolean inMuted;

	private Callback callback;
	/**
	 * Replaced on each startInStream. Together the two queues hold fifoSize buffers, which bounds
	 * how far reading can run ahead of delivery.
	 */
	private ArrayBlockingQueue<Buffer> freeQueue;
	private ArrayBlockingQueue<Buffer> fullQueue;
	private Thread readThread;
	private Thread deliverThread;
	private int inRate;
	private int outRate;
	/**
	 * Read only by startInStream, so a change takes effect at the next stream start.
	 */
	private int fifoSize = MIN_FIFO_SIZE;
	private Activable sink;
	
	/**
	 * -1 means no percentage has been set; it is also the request for the default factor.
	 * setFilterAmplitude reapplies only values of 0 or more.
	 */
	private int filterPercentage = -1;

	UacFunc(UsbDev dev, int ifno) {
		super(dev, ifno);
	}

	@Override
	public UsbClass getUsbClass() {
		return UsbClass.AUDIO;
	}
	
	@Override
	void stop() {
		this.stopInput();
		this.stopOutput();
		// Both directions stop and join their worker threads before the native function is
		// released.
		this.release();
	}

	@Override
	protected void nativeOpen(long[] handleOut, long devHandle, int interfaceId) throws UsbException {
		UsbJNI.openAudioFunction(handleOut, devHandle, interfaceId);
	}

	@Override
	protected void nativeClose(long handle) {
		UsbJNI.closeAudioFunction(handle);
	}

	@Override
	protected void start() throws UsbException {
		// 10000 bytes. The native call fills the backing array, and after the rewind parsing
		// starts from position 0.
		LittleEndianBuffer buffer = new LittleEndianBuffer(10000);
		buffer.rewind();
		
		UsbJNI.readUacUnits(this.getHandle(), buffer.getArray());
		// The first two bytes are the input and output unit counts. The descriptors follow in that
		// order, inputs first.
		byte inSize = buffer.getByte();
		byte outSize = buffer.getByte();

		inUnits = new ArrayList<UnitDescriptor>(inSize);
		outUnits = new ArrayList<UnitDescriptor>(outSize);
		int i;
		for (i = 0; i < inSize; i++) {
			inUnits.add(new UnitDescriptor(buffer));
		}
		for (i = 0; i < outSize; i++) {
			outUnits.add(new UnitDescriptor(buffer));
		}
		
		// Only the VOLUME controls of feature units are kept. A unit whose type code matches
		// neither enum value has a null type and is skipped.
		for (UnitDescriptor unit : inUnits) {
			if (unit.getType() == null) continue;
			switch(unit.getType()) {
			case InputTerminal:
				break;
			case FeatureUnit:
				for (VolumeControl vc : unit.getControls()) {
					if(vc.getControlCode() == FeatureControl.VOLUME) {
						inVolumeControls.add(vc);
					}
				}
				break;
			}
		}
		for (UnitDescriptor unit : outUnits) {
			if (unit.getType() == null) continue;
			switch(unit.getType()) {
			case InputTerminal:
				break;
			case FeatureUnit:
				for (VolumeControl vc : unit.getControls()) {
					if(vc.getControlCode() == FeatureControl.VOLUME) {
						outVolumeControls.add(vc);
					}
				}
				break;
			}
		}

		// Each kept control's current value is read once, so getPercent works before any set.
		for (VolumeControl vc : inVolumeControls) {
			vc.readValue();
		}
		for (VolumeControl vc : outVolumeControls) {
			vc.readValue();
		}
	}
	
	public boolean isInStreaming() {
		return inStreaming;
	}

	public boolean isOutStreaming() {
		return outStreaming;
	}

	public int getVersion() {
		// 0 means not yet fetched, so the native query runs on first use; a device answer of 0 is
		// queried again on the next call.
		if (this.version == 0) {
			this.version = UsbJNI.getUacVersion(this.getHandle());
		}
		return this.version;
	}

	
	private void readConfigs() throws UsbException {
		LittleEndianBuffer buffer = new LittleEndianBuffer(10000);
		
		// Layout: input count byte, output count byte, then that many Config records for each
		// direction.
		UsbJNI.readUacConfigs(this.getHandle(), buffer.getArray());
		byte inSize = buffer.getByte();
		byte outSize = buffer.getByte();
		
		inConfigs = new ArrayList<Config>(inSize);
		outConfigs = new ArrayList<Config>(outSize);
		int i;
		for (i = 0; i < inSize; i++) {
			inConfigs.add(new Config(buffer));
		}

	    for (i = 0; i < outSize; i++) {
			outConfigs.add(new Config(buffer));
		}
	}

	public List<Config> getInConfigs() throws UsbException {
		if (this.inConfigs == null) {
			this.readConfigs();
		}
		return inConfigs;
	}

	public List<Config> getOutConfigs() throws UsbException {
		if (this.outConfigs == null) {
			this.readConfigs();
		}
		return outConfigs;
	}

	public void startInStream(int sampleRate, Callback callback) throws UsbException {
		if (callback == null)
			throw new IllegalArgumentException();
		
		// Only the native recorder path is supported; otherwise the call fails with UsbException.
		if ( ! UsbUtil.isUseNativeRecorder()) throw new UsbException("Unsupported Android version.");
		
		// freeQueue starts full and fullQueue empty, so the number of buffers in circulation stays
		// at fifoSize. The puts below cannot block on a fresh queue of that capacity.
		this.freeQueue = new ArrayBlockingQueue<Buffer>(fifoSize);
		this.fullQueue = new ArrayBlockingQueue<Buffer>(fifoSize);//FIFO

		// register to FreeQueue
		int i;
		for (i = 0; i < fifoSize; i++) {
			try {
				this.freeQueue.put(new Buffer(BUFFER_BYTES));
			} catch (InterruptedException e) {
				throw new UsbException(UsbExceptionCode.INTERRUPTED);
			}
		}
		
		// inStreaming is set before the threads start, because both loops exit as soon as it is
		// false.
		UsbJNI.startUacStream(this.getHandle(), IN_DIRECTION, sampleRate);
		this.callback = callback;
		this.inStreaming = true;

		this.readThread = new ReadThread();
		this.readThread.start();
		this.deliverThread = new DeliverThread();
		this.deliverThread.start();
	
		// findConfig uses inRate for the input direction; getInRate returns it only while
		// inStreaming is true.
		this.inRate = sampleRate;
	}
	
	private void stopReadThread() {
		if (this.readThread != null) {
			// Joins only when neither direction streams. The read loop rechecks inStreaming after
			// each queue poll of at most 100 ms.
			if ( ! inStreaming && ! outStreaming) {
				readThread.interrupt();
				try {
					readThread.join();
				} catch (InterruptedException ignored) {
				}
				this.readThread = null;
			}
		}
	}

	private void stopDeliverThread() {
		if (this.deliverThread != null) {
			if ( ! inStreaming && ! outStreaming) {
				deliverThread.interrupt();
				try {
					deliverThread.join();
				} catch (InterruptedException ignored) {
				}
				this.deliverThread = null;
			}
		}
	}
	
	public void setInMute(boolean mute) {
		UsbJNI.setInMute(this.getHandle(), mute);
		this.inMuted = mute;
	}
	
	public boolean isInMuted() {
		return this.inMuted;
	}
	
	private void stopInput() {
		// Clearing inStreaming first lets both worker loops end. The native calls are skipped once
		// the handle has been released.
		this.inStreaming = false;
		if (this.getHandle() != 0) {
			UsbJNI.setBufferSize(this.getHandle(), 0);
		}
		this.stopReadThread();
		if (this.getHandle() != 0) {
			UsbJNI.setThreshold(this.getHandle(), IN_DIRECTION);
		}
		this.stopDeliverThread();		
	}

	public void startOutStream(int sampleRate) throws UsbException {
		UsbJNI.startUacStream(this.getHandle(), OUT_DIRECTION, sampleRate);
		this.outStreaming = true;
		this.outRate = sampleRate;
	}

	private void stopOutput() {
		this.outStreaming = false;
		if (this.getHandle() != 0) {
			UsbJNI.setBufferSize(this.getHandle(), 1);
		}
		this.stopReadThread();
		if (this.getHandle() != 0) {
			UsbJNI.setThreshold(this.getHandle(), OUT_DIRECTION);
		}
		this.stopDeliverThread();
		// Stopping output clears both stored rates, so findConfig and getInRate see 0 until the
		// next start.
		this.inRate = 0;
		this.outRate = 0;
	}
	
	/**
	 * recvBuffer runs on DeliverThread; onException runs on whichever worker thread failed.
	 */
	public interface Callback {
		public void recvBuffer(Buffer buffer) throws UsbException;
		public void onException(Throwable e);
	}

	public static final class Buffer {
		private byte[] data;
		/**
		 * Length returned by the last native read. After recvBuffer returns, the same instance
		 * goes back to freeQueue to be refilled, so receivers must copy any data they keep.
		 */
		private int size;

		private Buffer(int size) {
			data = new byte[size];
			this.size = size;
		}

		public int getSize() {
			return size;
		}

		public byte[] getData() {
			return data;
		}
	}

	protected int getInRate() {
		if (false == this.inStreaming) {
			return 0;
		}
		return this.inRate;
	}

	protected int getOutRate() {
		if (false == this.outStreaming) {
			return 0;
		}
		return this.outRate;
	}
	
	public void sendBuffer(byte[] buffer, int length) throws UsbException {
		UsbJNI.writeSized(this.getHandle(), buffer, length);
	}

	private enum UnitType {
		InputTerminal(2),
		FeatureUnit(6);

		private int code;

		private UnitType(int code) {
			this.code = code;
		}

		/**
		 * Returns null for any code other than 2 or 6; start skips such units.
		 */
		static UnitType fromCode(int code) {
			for (UnitType t : values()) {
				if (t.code == code) return t;
			}
			return null;
		}
	}

	/**
	 * InputTerminal controls and units of an unknown type get a null code, so they never match
	 * VOLUME.
	 */
	private ControlCode findControl(UnitDescriptor unit, int code) {
		// Called from the VolumeControl constructor, so the unit's type must already be parsed.
		if (unit.type == null) return null;
		switch(unit.type) {
		case InputTerminal:
			return null;
		case FeatureUnit:
			return FeatureControl.fromCode(code);
		default:
			throw new IllegalArgumentException();
		}
	}

	private interface ControlCode {
		@Override
		public String toString();
	}

	/**
	 * Codes 1 and 2; start keeps only VOLUME controls.
	 */
	private enum FeatureControl implements ControlCode {
		MUTE(1),
		VOLUME(2);

		private int code;

		private FeatureControl(int code) {
			this.code = code;
		}
		
		static FeatureControl fromCode(int v) {
			for (FeatureControl c : values()) {
				if (c.code == v) return c;
			}
			return null;
		}
	}

	private final class UnitDescriptor {
		private long descriptorId;
		private UnitType type;
		private List<VolumeControl> controls;

		private UnitDescriptor(LittleEndianBuffer buffer) {
			// Buffer order: id, type code, a 16-byte identifier that is read and discarded, the
			// control count, then the controls.
			descriptorId = buffer.readLong();
			// Type is parsed before the controls because each VolumeControl resolves its code
			// through it.
			type = UnitType.fromCode(buffer.getByte());

			byte[] guid = new byte[16];
			buffer.readBytes(guid);
	
			short controlSize = buffer.getShort();

			controls = new ArrayList<VolumeControl>(controlSize);
			int i;
			for (i = 0; i < controlSize; i++) {
				controls.add(new VolumeControl(this, buffer));
			}
		}

		UnitType getType() {
			return type;
		}

		VolumeControl findControl(ControlCode controlCode) {
			for (VolumeControl c : controls) {
				// Identity comparison suffices because control codes are enum constants or null.
				if (c.control == controlCode) return c;
			}
			return null;
		}

		List<VolumeControl> getControls() {
			return controls;
		}

		String describe() {
			StringBuilder b = new StringBuilder(1024);
			b.append(type.toString());
			for (VolumeControl c : controls) {
				b.append("(");
				b.append(c.describe());
				b.append(")");
			}
			return b.toString();
		}
	}

	private final class VolumeControl {
		private UnitDescriptor unit;
		private long descriptorId;
		private ControlCode control;
		private int channel;
		private long min, max, res, value;
		private int flags;

		/**
		 * Reads, in order: id, control code, channel, one skipped byte, min, max, resolution, one
		 * skipped long, flags and two skipped bytes. The skipped reads keep the buffer aligned for
		 * the next record.
		 */
		private VolumeControl(UnitDescriptor unit, LittleEndianBuffer buffer) {
			this.unit = unit;
			
			descriptorId = buffer.readLong();
			control = findControl(unit, buffer.getByte());
			channel = buffer.getByte();

			buffer.getByte(); // 読み飛ばす

			min = buffer.getLong();
			max = buffer.getLong();
			res = buffer.getLong();
			buffer.getLong(); // 読み飛ばす

			flags = buffer.getByte();

			buffer.getByte(); // 読み飛ばす
			buffer.getByte(); // 読み飛ばす
		}

		ControlCode getControlCode() {
			return control;
		}
		
		/**
		 * 0 and 100 map exactly to min and max. Other values interpolate linearly and are
		 * truncated toward zero to a multiple of res. For example, with min -6400, max 0, res 256
		 * and 50%, the value is -3200, -3200 / 256 = -12, giving -3072. Inputs outside 0–100 are
		 * not clamped, and res must be non-zero.
		 */
		long toRawValue(int percent) {
			if (percent == 0) {
				return min;
			} else if (percent == 100) {
				return max;
			}

			long absolutes = (long)((double)percent / 100.0 * (max - min) + min);
			long steps = absolutes / res;
			return steps * res;
		}

		/**
		 * The cached value changes only after the native write returns without throwing.
		 */
		void setValue(long value) throws UsbException {
			UsbJNI.setRangeTriple(getHandle(), unit.descriptorId, descriptorId, value);
			this.value = value;
		}

		long readValue() throws UsbException {
			long[] out = new long[1];
			UsbJNI.setRangeTripleArray(getHandle(), unit.descriptorId, descriptorId, out);
			this.value = out[0];
			return this.value;
		}

		long getCurrent() {
			return value;
		}

		long getMin() {
			return min;
		}

		long getMax() {
			return max;
		}

		long getRes() {
			return res;
		}

		int getChannel() {
			return channel;
		}

		int getFlags() {
			return flags;
		}

		String describe() {
			return String.format("%s %XH", control.toString(), channel);
		}

		/**
		 * Truncates toward zero. With min -6400, max 0 and value -3072: 3328 / 6400 × 100 = 52, so
		 * a set of 50% reads back as 52%.
		 */
		int getPercent() {
			if (value == min) return 0;
			else if (value == max) return 100;
			else {
				//descriptor valueは long だが UIで扱うのは int とする。
				double percent = (value - min) / (double)(max - min) * 100;
				return (int)percent;
			}
		}
	}

	/**
	 * 入力設定（マイク）のボリュームを取得する。
	 * @return パーセントで取得
	 */
	public int getInVolume() throws UsbException {
		// Returns 0 when the device exposed no input volume control.
		if(inVolumeControls.isEmpty()) return 0;
		return inVolumeControls.get(0).getPercent();
	}
	
	/**
	 * マイクのゲイン相当の値を変更
	 * @param value パーセントで変更
	 */
	public void setInVolume(int value) throws UsbException {
		if(inVolumeControls.isEmpty()) return;
		for(VolumeControl vc : inVolumeControls) {
			// Each control converts the percentage with its own range and resolution.
			vc.setValue(vc.toRawValue(value));
		}
	}
	
	public int getOutVolume() throws UsbException {
		if(outVolumeControls.isEmpty()) return 0;
		return outVolumeControls.get(0).getPercent();
	}
	
	public void setOutVolume(int value) throws UsbException {
		if(outVolumeControls.isEmpty()) return;
		for(VolumeControl vc : outVolumeControls) {
			vc.setValue(vc.toRawValue(value));
		}
	}
	
	/**
	 * キューの数
	 */
	public int getFifoSize() {
		return this.fifoSize;
	}

	/**
	 * キューの数を設定する。<br>
	 * 10未満の場合は例外が発生する。<br>
	 */
	public void setFifoSize(int fifoSize) {
		// The new size applies from the next startInStream.
		if (fifoSize < MIN_FIFO_SIZE) {
			throw new IllegalArgumentException();
		}
		this.fifoSize = fifoSize;
	}
	
	public void setFilterAmplitude(boolean enabled) {
		// After the native switch, a stored percentage of 0 or more is sent again; its
		// UsbException is ignored so the switch itself still takes effect.
		UsbJNI.setFilterAmplitude(this.getHandle(), enabled);
		this.filterAmplitude = enabled;
		if(this.filterPercentage >= 0) {
			try {
				this.setFilterAmplitudePercentage(this.filterPercentage);
			} catch (UsbException ignored) {
			}
		}
	}
	
	/**
	 * 振幅フィルターが有効かどうかを返す。
	 */
	public boolean isFilterAmplitude() {
		return filterAmplitude;
	}
	
	public void setFilterAmplitudePercentage(int value) throws UsbException {
		// Above 100 becomes 100 and below -1 becomes 0, while -1 is kept as the request for the
		// default factor. For example, 150 becomes 100 and -5 becomes 0.
		if(value > 100) {
			value = 100;
		} else if(value < -1) { // -1 はgetFilterFactorが適用される
			value = 0;
		}
		this.filterPercentage = value;
		
		int amplitude = this.computeFilterValue(this.filterPercentage);
		// Nothing is sent when no output config matches outRate, or when the value works out to 0
		// or less (for example 0%). The percentage stays stored for setFilterAmplitude.
		if(amplitude <= 0) return;
		
		UsbJNI.setGain(this.getHandle(), amplitude);
	}
	
	/**
	 * フィルタ―レベルに必要なフィルタファクターの値を提示する。<br>
	 * percentValue = -1は、標準値を意味する。<br>
	 */
	private int computeFilterValue(int percentValue) throws UsbException {
		// Uses the output config whose frequency matches outRate. With none, 0 is returned, which
		// makes the caller send nothing.
		Config outConfig = this.findConfig(OUT_DIRECTION);
		if(outConfig == null) return 0;
		
		if(percentValue == -1) {
			return this.getFilterFactor(outConfig);
		}
		// The scale depends on sub-sampling. For sub-sampling 1, 50% gives 50 × 12800 / 10000 =
		// 64; otherwise it gives 50 × 3276700 / 10000 = 16383.
		return (outConfig.getSubSampling() == 1)
			? percentValue * 12800 / 10000 : percentValue * 3276700 / 10000;
	}
	
	/**
	 * 標準のフィルターファクターの値を返す。<br>
	 */
	private int getFilterFactor(Config config) throws UsbException {		
	    // Default factors used for -1: 51 when sub-sampling is 1, 13106 otherwise.
	    return (config.getSubSampling() == 1) ? 51 : 13106;
	}
	
	/**
	 * 設定リストから条件の合うものを探す。条件のサンプリングレートが見つからない場合null.
	 * @param direction 0 = in.<br> 1 = out.
	 */
	private Config findConfig(int direction) throws UsbException {
		int length;
		List<Config> list;
		if(direction == IN_DIRECTION) {
			list = this.getInConfigs();
		} else {
			list = this.getOutConfigs();
		}
		length = list.size();
		// Returns the first config whose frequency equals the stored rate for that direction. The
		// rates are 0 before the streams start, so only a config with frequency 0 could match
		// then. Reading the list may trigger the native config read.
		if(length < 1) return null;
		
		Config config;
		for(int i = 0;i < length; i++) {
			config = list.get(i);
			int val = config.getFrequency();
			if(direction == IN_DIRECTION) {
				if(val == this.inRate) {
					return config;
				}
			} else {
				if(val == this.outRate) {
					return config;
				}
			}
		}
		return null;
	}
	
	/**
	 * 外部で設定するメディアレコーダを設定する。<br>
	 */
	protected void setSink(Activable sink) {
		this.sink = sink;
	}
	
	protected int getBufferBytes() {
		return BUFFER_BYTES;
	}
	
	/**
	 * デバイスからオーディオデータを読み込むスレッド。<br>
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			try {
				while (inStreaming) {
					// Waits at most 100 ms for a free buffer so that inStreaming is rechecked.
					// When DeliverThread falls behind, every buffer sits in fullQueue and reading
					// pauses here.
					Buffer buffer = freeQueue.poll(100, TimeUnit.MILLISECONDS);
					if (buffer == null) continue;

					buffer.size = UsbJNI.readChunk(getHandle(), buffer.data);

					if (null != sink && false == UsbUtil.isUseNativeRecorder()) {
						UsbMediaRecorder m = (UsbMediaRecorder)sink;
						if(m.encodeVideoFrame(buffer.getData(), buffer.getSize())) {
							m.signalVideoFrame();
						}
					}

					// With fifoSize buffers in the pool and a fullQueue of the same capacity, this
					// put does not have to wait for room.
					fullQueue.put(buffer);
				}
				
			} catch (Throwable t) {
				// Errors reach the callback only while streaming, and never for the interrupt that
				// stopReadThread sends.
				if (inStreaming && !(t instanceof InterruptedException)) {
					callback.onException(t);
				}
				
			}
		}
	}

	private class DeliverThread extends Thread {
		@Override
		public void run() {
			try {
				while (inStreaming) {
					Buffer buffer = fullQueue.poll(100, TimeUnit.MILLISECONDS);
					if(buffer == null) continue;
					
					// The callback runs on this thread, and the buffer returns to freeQueue only
					// after it returns, so a slow callback holds back ReadThread. If recvBuffer
					// throws, the loop ends without returning that buffer.
					callback.recvBuffer(buffer);
					freeQueue.put(buffer);  //same buffer array
				}

			} catch (Throwable t) {
				if (inStreaming && !(t instanceof InterruptedException)) {
					callback.onException(t);
				}
			}
		}
	}
	
		/**
		 * A stream format read from the device: frequency, channel count and sub-sampling; the
		 * encoding is derived from the sub-sampling.
		 */
		public static final class Config implements AudConfig {
			private int frequency;
			private int channels;
			private int encoding;
			private int subSampling;

			Config(LittleEndianBuffer buffer) {
				frequency = buffer.getInt();
				channels = buffer.getByte();
				byte subSampling = buffer.getByte();
				// Both bytes are consumed before this check, so the next record still parses. A
				// zero frequency leaves encoding and subSampling at 0.
				if(frequency == 0) return;
				
				encoding = UsbUtil.getAudioPCMFormat(subSampling);
				this.subSampling = subSampling; 
			}
			
			public int getOutBufferSize() {
				// For example, 2 channels, sub-sampling 2 and 48000 Hz give 2 × 2 × 48000 × 128 ×
				// 5 / 1000 = 122880.
				return this.channels * this.subSampling * this.frequency * 128 * 5 / 1000;
			}

			@Override
			public int getFrequency() {
				return frequency;
			}
			
			@Override
			public int getChannels() {
				return channels;
			}
			
		    @Override
		    public int getEncoding() {
		    	return encoding;
		    }
		    
			@Override
			public int getSubSampling() {
				return this.subSampling;
			}
		}
	
}
