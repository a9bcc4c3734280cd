/*
 * Wraps one Android USB device: at construction it builds a list of audio and video function
 * objects from the device's interfaces, open() creates the platform connection and a native handle
 * and then opens and starts each function, and close() undoes this. Identity getters read the
 * native handle once it is set and fall back to the platform descriptor while the handle is 0. The
 * owning host is told of every successful open and every close, and its disabled-class set filters
 * which functions are created. Equality and hashing both use the device path, so two wrappers of
 * the same path compare equal.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.util.ArrayList;

/**
 *  USB device class. This class performs USB device internal control.
 *
 * @see UsbHost
 */
public final class UsbDev {

	/**
	 * Functions found at construction; open and close walk them in this order.
	 */
	private UsbFunc.Collection funcs;
	/**
	 * Native device handle; 0 means not opened natively, and it is reset to 0 on close and on a
	 * failed open.
	 */
	private long handle;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private int usbVersion;
	private UsbHost host;

	UsbDev(UsbHost host, UsbDevice dev) {
		this.funcs = new UsbFunc.Collection(2);
		this.handle = 0;

		this.host = host;
		this.device = dev;

		// enumerate functions
		int prev = -1;
		final int ifCount = dev.getInterfaceCount();
		// On Lollipop and later, a device with no reported interfaces that is not a per-interface
		// class device gets one video function with the placeholder id -1, which open() later
		// replaces with an id read natively.
		if (ifCount == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				dev.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) {
			final UvcFunc func = new UvcFunc(this, -1);
			funcs.add(func);
		} else {
			for (int i = 0; i < dev.getInterfaceCount(); i++) {
				final UsbInterface iface = dev.getInterface(i);
				final int id = iface.getId();
				// Consecutive interfaces with the same id are skipped, so each run of equal ids
				// yields at most one function; equal ids that are not adjacent are not merged.
				if (id == prev)
					continue;
				prev = id;
				switch (iface.getInterfaceClass()) {
					case UsbConstants.USB_CLASS_AUDIO:
						if (host.isDisabled(UsbClass.AUDIO))
							break;
						// Only interfaces with subclass 1 produce a function; other subclasses of
						// the class are ignored.
						if (iface.getInterfaceSubclass() == 1) {
							final UacFunc func = new UacFunc(this, id);
							funcs.add(func);
						}
						break;
					case UsbConstants.USB_CLASS_VIDEO:
						if (host.isDisabled(UsbClass.VIDEO))
							break;
						if (iface.getInterfaceSubclass() == 1) {
							final UvcFunc func = new UvcFunc(this, id);
							funcs.add(func);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * get an unique code of this device.
	 * @return unique code
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return getDevicePath().hashCode();
	}

	/**
	 * check the equality of this device instance with the passed object.
	 * @return true if the device path is the same
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		final UsbDev o = (UsbDev) obj;
		return getDevicePath().equals(o.getDevicePath());
	}

	/**
	 * get device file path in the filesystem.
	 * @return device file path
	 */
	public String getDevicePath() {
		return device.getDeviceName();
	}

	/**
	 * get USB vendor id
	 * @return vendor id
	 */
	public int getVID() {
		// Before open() sets the handle this is the platform's descriptor value; afterwards it is
		// read through the native handle.
		if (handle == 0)
			return device.getVendorId();
		return UsbJNI.getVendorId(handle);
	}

	public int getPID() {
		if (handle == 0)
			return device.getProductId();
		return UsbJNI.getProductId(handle);
	}

	UsbHost getHost() {
		return host;
	}

	public UsbFunc.Collection getFuncs() {
		return funcs;
	}

	public boolean hasFunc(UsbClass uc) {
		for (UsbFunc func : funcs) {
			if (func.getUsbClass() == uc)
				return true;
		}
		return false;
	}

	@SuppressLint("Assert")
	void open() throws UsbException {
		connection = host.getUsbManager().openDevice(device);
		if (connection == null)
			throw new UsbException(UsbExceptionCode.FAILED_OPEN_DEVICE);

		final long[] pointer = new long[1];
		try {
			UsbJNI.openDevice(pointer, connection.getFileDescriptor());
			handle = pointer[0];

			// Resolves the -1 placeholder created in the constructor, and only when that single
			// placeholder function is the whole list.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				funcs.size() == 1 && funcs.get(0).getInterfaceId() == -1) {
				final int[] id = new int[1];
				UsbJNI.readInterfaceId(handle, id);
				funcs.get(0).setInterfaceId(id[0]);
			}

			// Each function is opened and then started before the next one; a throw from any of
			// them jumps to the cleanup below.
			for (UsbFunc func : funcs) {
				func.open();
				func.start();
			}

			// Registration happens only after every function started, so the host's open list
			// holds only fully opened devices.
			host.registerOpened(this);

		} catch (Throwable e) {
			// Cleanup closes the connection, releases every function (release skips functions
			// whose handle is still 0) and closes the native handle. Errors here are logged only
			// when assertions are enabled, and the original throwable is rethrown.
			try {
				connection.close();
				connection = null;
				for (UsbFunc func : funcs) {
					func.release();
				}
				if (handle != 0) {
					UsbJNI.closeDevice(handle);
					handle = 0L;
				}
			} catch (Exception e1) {
				assert UsbUtil.logError("error", e1);
			}
			throw e;
		}
	}

	/**
	 * close this device.
	 */
	void close() {
		// A device that is not open returns here, so a repeated close does nothing.
		if (connection == null)
			return;

		for (UsbFunc func : funcs) {
			func.stop();
		}
		host.unregisterOpened(this);
		// The optional reset runs while the native handle is still valid, before the connection
		// and handle are closed.
		if (host.isResetOnClose() && handle != 0) {
			UsbJNI.resetDevice(handle);
		}

		connection.close();
		connection = null;
		if (handle != 0) {
			UsbJNI.closeDevice(handle);
			handle = 0;
		}
	}

	UsbDevice getDevice() {
		return device;
	}

	long getHandle() {
		return handle;
	}

	boolean hasPermission() {
		return host.getUsbManager().hasPermission(device);
	}

	void requestPermission(PendingIntent intent) {
		host.getUsbManager().requestPermission(device, intent);
	}

	public int getUsbVersion() {
		// The result is cached once it is nonzero; a 0 from native code means the next call
		// queries again.
		if (usbVersion == 0)
			usbVersion = UsbJNI.getUsbVersion(handle);
		return usbVersion;
	}

	void setDebugLogging(boolean flag) {
		UsbJNI.setDebugLogging(handle, flag);
	}

	void startRelay(byte[] path, String tag, Service service) {
		UsbJNI.attachService(handle, path, tag, service);
	}

	public void setThreadPriority(int level) {
		// Any nonzero level is passed as 1, so 5 becomes 1 and 0 stays 0.
		UsbJNI.setThreadPriority(handle, level == 0 ? level : 1);
	}

	public void setThreadPeriodicWait(boolean enabled, int millis) {
		// Negative periods are silently ignored.
		if (millis < 0) return;
		UsbJNI.setThreadPeriodicWait(handle, enabled, millis);
	}

	void setThreadPeriod(int millis) {
		if (millis < 0) return;
		UsbJNI.setThreadPeriod(handle, millis);
	}

	/**
	 * Get file descriptor of this device.
	 * @return file descriptor, or -1 if the device is not opened
	 */
	int getFileDescriptor() {
		return connection == null ? -1 : connection.getFileDescriptor();
	}

	/**
	 * Add or update property to control worker thread.
	 */
	public void addThreadRelinquishProp(String key, String value) {
		UsbJNI.setProperty(handle, key, value);
	}

	/**
	 * General reset for thread relinguish.
	 */
	public void clearThreadRelinquish() {
		UsbJNI.resetHandle(handle);
	}

	public static class Collection extends ArrayList<UsbDev> {
		private static final long serialVersionUID = 1L;

		public Collection(int size) {
			super(size);
		}

		/**
		 * Returns a new collection, in the same order, of the devices that have at least one
		 * function of the given class; it is empty when none match.
		 */
		public UsbDev.Collection getDev(UsbClass uc) {
			final UsbDev.Collection sub = new UsbDev.Collection(size());
			for (UsbDev dev : this) {
				if (dev.hasFunc(uc))
					sub.add(dev);
			}
			return sub;
		}
	}
}
