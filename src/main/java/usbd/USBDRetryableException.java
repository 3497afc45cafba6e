/*
 * Abstract subtype of USBDException, so only concrete subclasses can be thrown; it has no cause
 * constructor.
 */
package usbd;

@SuppressWarnings("serial")
abstract public class USBDRetryableException extends USBDException {


public USBDRetryableException() {
    }

    public USBDRetryableException(String message) {
        super(message);
    }


}
