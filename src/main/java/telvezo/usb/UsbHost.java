/*
 * Process-wide singleton that lists attached USB devices through UsbManager, wraps them as UsbDev
 * objects, obtains permission and opens the device a caller picks. getUsbHost builds the instance
 * once, after a native status check, and close() shuts every open device and clears the instance
 * so the next call builds a new one. openDev waits for devices, lets a callback choose one, blocks
 * on a permission broadcast, then opens the device under the host lock. The host also passes video
 * encoder settings to native code through a 256-byte little-endian buffer and keeps the set of
 * disabled classes that UsbDev checks when it builds functions.
 */
package telvezo.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class UsbHost {
	/**
	 * Set by the first getUsbHost call and cleared by close(); access is not synchronized.
	 */
	private static UsbHost instance;

	private Context context;
	private UsbManager manager;
	private UsbContext usbContext;

	private HashSet<UsbClass> disabledClasses = new HashSet<UsbClass>();
	private Object lock = new Object();
	/**
	 * Replaced only by getDevs(long); the plain getDevs() returns its list without storing it.
	 */
	private UsbDev.Collection allDevs = new UsbDev.Collection(2);
	/**
	 * Devices that finished opening, added by registerOpened and removed by unregisterOpened.
	 */
	private UsbDev.Collection openDevs = new UsbDev.Collection(2);
	private static final String permissionAction =
			"telvezo.usb.USB_PERMISSION";
	private Object permissionLock = new Object();
	/**
	 * Reset before each permission request and set by the broadcast receiver under permissionLock.
	 */
	private boolean permissionGranted = false;

	private UsbHost(Context context, UsbManager manager, boolean disableAudio) {
		this.context = context;
		this.manager = manager;
		this.usbContext = new UsbContext();

		// disable the audio class when the platform handles UAC natively
		if (disableAudio && UsbUtil.hasNativeUAC())
			disableClass(UsbClass.AUDIO);

		// enumerate attached devices
		getDevs();
	}

	@Override
	protected void finalize() {
		close();
	}

	public static UsbHost getUsbHost(Context context) throws UsbException {
		return getUsbHost(context, false);
	}

	/**
	 * Once an instance exists it is returned as is, and disableAudio is ignored.
	 */
	public static UsbHost getUsbHost(Context context, boolean disableAudio) throws UsbException {
		if (instance != null)
			return instance;

		UsbJNI.checkStatus(context);

		final UsbManager manager = (UsbManager) context.getSystemService(
				Context.USB_SERVICE);
		if (manager == null)
			throw new UsbException(UsbExceptionCode.USB_SERVICE_NOT_AVAILABLE);

		instance = new UsbHost(context, manager, disableAudio);
		return instance;
	}

	public void onCreate() {
		UsbJNI.onHostCreate(context);
	}

	public void onDestroy() {
		UsbJNI.onHostDestroy(context);
	}

	public UsbContext getUsbContext() {
		return usbContext;
	}

	UsbManager getUsbManager() {
		return manager;
	}

	public UsbDev.Collection getDevs() {
		final UsbDev.Collection ret = new UsbDev.Collection(3);
		final ArrayList<UsbDev> same = new ArrayList<UsbDev>(3);
		// Removing keys through the key-set iterator removes those entries from this map, so
		// afterwards only devices not already wrapped remain in it.
		final HashMap<String, UsbDevice> devs = manager.getDeviceList();
		Iterator<String> it = devs.keySet().iterator();
		while (it.hasNext()) {
			final String key = it.next();
			for (UsbDev dev : allDevs) {
				if (dev.getDevice().getDeviceName().equals(key)) {
					it.remove();
					same.add(dev);
					break;
				}
			}
		}
		// Known devices still attached are kept as the same objects, and known devices no longer
		// attached are closed. Example: known {A, B} and attached {A, C} returns [A, new C] and
		// closes B.
		for (UsbDev dev : allDevs) {
			if (same.contains(dev))
				ret.add(dev);
			else
				dev.close();
		}

		for (UsbDevice dev : devs.values()) {
			ret.add(new UsbDev(this, dev));
		}

		return ret;
	}

	/**
	 * Polls every 100 ms until a device appears or the timeout passes; an interrupt stops the wait
	 * early, and a timeout of 0 or less does a single pass.
	 */
	public UsbDev.Collection getDevs(long timeout) {
		UsbDev.Collection devs = getDevs();
		if (timeout > 0) {
			final long start = System.currentTimeMillis();
			while (devs.isEmpty() && System.currentTimeMillis() - start < timeout) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
				devs = getDevs();
			}
		}
		allDevs = devs;
		return allDevs;
	}

	void registerOpened(UsbDev dev) {
		openDevs.add(dev);
		// Marks that native code has been used, so close() knows to call UsbJNI.init.
		jniInitialized = true;
	}

	void unregisterOpened(UsbDev dev) {
		openDevs.remove(dev);
	}

	private boolean jniInitialized;

	/**
	 * A copy is iterated because each dev.close() calls unregisterOpened, which removes the device
	 * from openDevs during the loop.
	 */
	public void close() {
		synchronized (lock) {
			if (!openDevs.isEmpty()) {
				final ArrayList<UsbDev> copy = new ArrayList<UsbDev>(openDevs.size());
				copy.addAll(openDevs);
				for (UsbDev dev : copy) {
					dev.close();
				}
			}
			// UsbJNI.init runs only if some device was opened since the last close.
			if (jniInitialized) {
				jniInitialized = false;
				UsbJNI.init();
			}
		}
		instance = null;
	}

	public UsbDev openDev(ContextWrapper c,
			long timeout, Callback callback) throws UsbException {
		if (callback == null)
			throw new IllegalArgumentException();
		// timeoutまで待機
		final UsbDev.Collection devs = getDevs(timeout);

		// デバイスの選択
		if (devs.isEmpty())
			throw new UsbException(UsbExceptionCode.NO_DEVICE_FOUND);
		// A null choice from the callback ends the open, with a message from UsbJNI when it
		// reports support and NO_DEVICE_SELECTED otherwise.
		final UsbDev dev = callback.selectDev(devs);
		if (dev == null) {
			if (UsbJNI.isSupported())
				throw new UsbException(UsbJNI.NOT_PLUGGED_MESSAGE);
			throw new UsbException(UsbExceptionCode.NO_DEVICE_SELECTED);
		}
		// デバイスのオープン
		if (!dev.hasPermission()) {
			permissionGranted = false;
			final BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					// Any broadcast with this action wakes the waiter whatever the user chose; the
					// actual grant is checked after the wait.
					if (!permissionAction.equals(action))
						return;
					synchronized (permissionLock) {
						permissionGranted = true;
						permissionLock.notify();
					}
				}
			};
			c.registerReceiver(receiver, new IntentFilter(permissionAction));
			// Android 12 (S) and later require a mutability flag on a PendingIntent, so
			// FLAG_IMMUTABLE is set there.
			final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
			dev.requestPermission(PendingIntent.getBroadcast(this.context, 0,
					new Intent(permissionAction), flags));
			synchronized (permissionLock) {
				// The loop handles spurious wakeups; there is no timeout, so this blocks until the
				// broadcast arrives or the thread is interrupted.
				while (!permissionGranted) {
					try {
						permissionLock.wait();
					} catch (InterruptedException e) {
						c.unregisterReceiver(receiver);
						throw new UsbException(UsbExceptionCode.INTERRUPTED);
					}
				}
			}
			try {
				// Polls up to 20 times with a 100 ms sleep (about 2 s) for the grant to show up;
				// the finally block unregisters the receiver on every path.
				for (int i = 0; i < 20; i++) {
					if (dev.hasPermission())
						break;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new UsbException(UsbExceptionCode.INTERRUPTED);
					}
				}
			} finally {
				c.unregisterReceiver(receiver);
			}
			// A denied request ends here as FAILED_OPEN_DEVICE.
			if (!dev.hasPermission())
				throw new UsbException(UsbExceptionCode.FAILED_OPEN_DEVICE);
		}

		// The lock keeps an open from overlapping with close().
		synchronized (lock) {
			dev.open();
			return dev;
		}
	}

	boolean isPermitted(String id, String hash) {
		return UsbJNI.matchesDevice(context, id, hash);
	}

	public static interface Callback {
		/** If you want to cancel opening the device, return null. **/
		UsbDev selectDev(UsbDev.Collection devs);
	}

	public enum VideoEncoderColorFormat {
		YUV420P(UsbUtil.ColorSpace.YUV420P),
		YUV420SP(UsbUtil.ColorSpace.YUV420SP),

		YVU420SP(22),

		TI_YVU420PSP(100),

		QCOM_YVU420SP(101);

		private int value;

		private VideoEncoderColorFormat(int value) {
			this.value = value;
		}

		private VideoEncoderColorFormat(UsbUtil.ColorSpace space) {
			this.value = space.getCode();
		}

		private int getValue() {
			return value;
		}

		/**
		 * Returns null when no constant has the value.
		 */
		private static VideoEncoderColorFormat fromValue(int value) {
			for (VideoEncoderColorFormat format : VideoEncoderColorFormat.values()) {
				if (format.value == value)
					return format;
			}
			return null;
		}
	}

	public static final class VideoEncoderSpec {

		/** 256 bytes */
		private final static int BYTES = 256;

		private boolean builtinMPEG4Writer;
		private boolean hardOrSoftCodec;
		private VideoEncoderColorFormat colorFormat;
		private VideoEncoderColorFormat nominalColorFormat;

		/**
		 * Reads two booleans and then two ints; writeTo writes them in the same order, so a read
		 * spec can be written back.
		 */
		private VideoEncoderSpec(LittleEndianBuffer buf) {
			builtinMPEG4Writer = buf.getBoolean();
			hardOrSoftCodec = buf.getBoolean();
			colorFormat = VideoEncoderColorFormat.fromValue(buf.getInt());
			nominalColorFormat = VideoEncoderColorFormat.fromValue(buf.getInt());
		}

		/**
		 * colorFormat must be set, while a null nominal format is written as 0.
		 */
		private void writeTo(LittleEndianBuffer buf) throws UsbException {
			if (colorFormat == null)
				throw new UsbException(UsbExceptionCode.INVALID_VALUE);
			buf.putBoolean(builtinMPEG4Writer);
			buf.putBoolean(hardOrSoftCodec);
			buf.putInt(colorFormat.getValue());
			buf.putInt(nominalColorFormat == null ? 0 : nominalColorFormat.getValue());
		}

		public boolean isBuiltinMPEG4Writer() {
			return builtinMPEG4Writer;
		}

		public void setBuiltinMPEG4Writer(boolean builtinMPEG4Writer) {
			this.builtinMPEG4Writer = builtinMPEG4Writer;
		}

		public boolean isHardOrSoftCodec() {
			return hardOrSoftCodec;
		}

		public void setHardOrSoftCodec(boolean hardOrSoftCodec) {
			this.hardOrSoftCodec = hardOrSoftCodec;
		}

		public VideoEncoderColorFormat getColorFormat() {
			return colorFormat;
		}

		public void setColorFormat(VideoEncoderColorFormat colorFormat) {
			this.colorFormat = colorFormat;
		}

		public VideoEncoderColorFormat getNominalColorFormat() {
			return nominalColorFormat;
		}

		public void setNominalColorFormat(VideoEncoderColorFormat nominalColorFormat) {
			this.nominalColorFormat = nominalColorFormat;
		}
	}

	public VideoEncoderSpec getVideoEncoderSpec() throws UsbException {
		LittleEndianBuffer buf = new LittleEndianBuffer(VideoEncoderSpec.BYTES);
		UsbJNI.getVideoEncoderSpec(buf.getArray());
		return new VideoEncoderSpec(buf);
	}

	public VideoEncoderColorFormat getDefaultVideoEncoderColorFormat() {
		return VideoEncoderColorFormat.fromValue(UsbJNI.getDefaultVideoEncoderColorFormat());
	}

	public static void setUncompEncUserGUID(byte[] uuid) {
		// A null array or one shorter than 16 bytes is ignored without error; longer arrays are
		// passed through.
		if (uuid == null || uuid.length < 16)
			return;
		UsbJNI.setUncompEncUserGuid(uuid);
	}

	public void setVideoEncoderSpec(VideoEncoderSpec spec) throws UsbException {
		LittleEndianBuffer buf = new LittleEndianBuffer(VideoEncoderSpec.BYTES);
		spec.writeTo(buf);
		// The buffer position passed here is the number of bytes writeTo wrote.
		UsbJNI.setVideoEncoderSpec(buf.getPosition(), buf.getArray());
	}

	public void disableClass(UsbClass uc) {
		disabledClasses.add(uc);
	}

	public boolean isDisabled(UsbClass uc) {
		return disabledClasses.contains(uc);
	}

	/**
	 * Read by UsbDev.close to reset the device through its native handle before closing it.
	 */
	private boolean resetOnClose = false;

	protected boolean isResetOnClose() {
		return resetOnClose;
	}

	public void setResetClose(boolean enabled) {
		this.resetOnClose = enabled;
	}
}
