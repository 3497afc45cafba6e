package file;

/** A format-7 file that does not follow the layout Tova7File reads. */
@SuppressWarnings("serial")
public class InvalidTova7FileException extends Exception {

	public InvalidTova7FileException(String message) {
		super(message);
	}
}
