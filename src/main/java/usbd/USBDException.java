/*
 * Checked exception with no-argument, message and message-plus-cause constructors;
 * USBDRetryableException extends it.
 */
package usbd;

@SuppressWarnings("serial")
public class USBDException extends Exception {


public USBDException() {
    }

    public USBDException(String message) {
        super(message);
    }

    public USBDException(String message, Throwable cause) {
        super(message, cause);
    }


}
