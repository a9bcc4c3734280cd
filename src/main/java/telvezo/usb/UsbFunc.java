/*
 * Base for one interface-level function of a device, holding its owning device, interface id and
 * native handle. open() obtains the handle through the subclass's nativeOpen using the device's
 * native handle, and release() closes it at most once and marks the function released.
 */
package telvezo.usb;

import java.util.ArrayList;

/**
 *  Base class of a function (interface) of a USB device.
 */
public abstract class UsbFunc {

	private UsbDev dev;

	/**
	 * Can be -1 until the owning device's open resolves the real id.
	 */
	private int interfaceId;

	/** native handle of this function */
	private long handle;

	private boolean released;

	UsbFunc(UsbDev dev, int id) {
		this.dev = dev;
		this.interfaceId = id;
	}

	final boolean isReleased() {
		return released;
	}

	final UsbDev getDev() {
		return dev;
	}

	public abstract UsbClass getUsbClass();

	final int getInterfaceId() {
		return interfaceId;
	}

	void setInterfaceId(int id) {
		interfaceId = id;
	}

	protected final long getHandle() {
		return handle;
	}

	final UsbContext getUsbContext() {
		return dev.getHost().getUsbContext();
	}

	final void open() throws UsbException {
		final long[] pointer = new long[1];
		// Needs the device's native handle to be set already, which UsbDev.open ensures before
		// calling this.
		nativeOpen(pointer, dev.getHandle(), interfaceId);
		handle = pointer[0];
	}

	final void release() {
		// The zero check makes release repeatable, and the released flag is set even if the
		// function was never opened.
		if (handle != 0L) {
			nativeClose(handle);
			handle = 0;
		}
		this.released = true;
	}

	abstract void stop();

	protected abstract void nativeOpen(long[] handleOut, long devHandle, int interfaceId) throws UsbException;

	protected abstract void start() throws UsbException;

	protected abstract void nativeClose(long handle);

	public static class Collection extends ArrayList<UsbFunc> {
		private static final long serialVersionUID = 1L;

		public Collection(int size) {
			super(size);
		}
	}
}
