package usbd;

@SuppressWarnings("serial")
public class USBDDeviceMissingException extends Exception {
	
	public USBDDeviceMissingException(String string, Throwable cause) {
	    super(string, cause);
	}

	public USBDDeviceMissingException(String s) {
	    super(s);
	}

}
