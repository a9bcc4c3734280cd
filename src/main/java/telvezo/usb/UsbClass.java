/*
 * Kinds of USB function; UacFunc.getUsbClass reports AUDIO.
 */
package telvezo.usb;

public enum UsbClass {

	AUDIO,
	VIDEO;
}
