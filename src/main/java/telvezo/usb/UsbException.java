/*
 * Checked exception that always carries a UsbExceptionCode: constructors given a code and no
 * message use the code's description as the message, and constructors given only a message set the
 * code to USER_SPECIFIC.
 */
package telvezo.usb;

public class UsbException extends Exception {
	private static final long serialVersionUID = -944679846693684672L;

	private UsbExceptionCode code;

	public UsbException(UsbExceptionCode code) {
		// With USER_SPECIFIC the description is null, so an exception built from that code alone
		// has a null message.
		super(code.toString());
		this.code = code;
	}

	public UsbException(UsbExceptionCode code, Throwable throwable) {
		super(code.toString(), throwable);
		this.code = code;
	}

	public UsbException(UsbExceptionCode code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}

	public UsbException(UsbExceptionCode code, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.code = code;
	}

	public UsbException(String detailMessage) {
		super(detailMessage);
		this.code = UsbExceptionCode.USER_SPECIFIC;
	}

	public UsbException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.code = UsbExceptionCode.USER_SPECIFIC;
	}

	public UsbExceptionCode getCode() {
		return code;
	}

}
