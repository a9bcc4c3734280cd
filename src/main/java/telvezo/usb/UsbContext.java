/*
 * Library settings holding a debug flag; only package code constructs it.
 */
package telvezo.usb;

/**
 * ライブラリの設定。<br>
 */
public final class UsbContext {
	private boolean debug;

	UsbContext() {
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
