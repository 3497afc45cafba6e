/*
 * Checked exception with message and message-plus-cause constructors; it is not a subclass of
 * USBDException.
 */
package usbd;

@SuppressWarnings("serial")
public class USBDDeviceMissingException extends Exception {
	
	public USBDDeviceMissingException(String message, Throwable cause) {
	    super(message, cause);
	}

	public USBDDeviceMissingException(String message) {
	    super(message);
	}

}
