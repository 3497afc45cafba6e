/*
 * Loads a firmware image into the device's flash. It clears the temporary space, streams in the
 * image file, validates it, and then applies the update.
 */
package usbd;

import java.io.FileInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class USBDTestFlashUpdate {

	public static void main (String args[]) throws Exception {

		USBD usbd;

		usbd = new USBD();

		FileInputStream image = 
	        new FileInputStream("../usbd/usbd/src/usbd.update.usbd.cksumed.bin");
		
		usbd.clearflashfirmwaretempspace();
		
		Thread.sleep(3000);
		
		// The CRC32 builds up over exactly the bytes the load reads, so the checksum taken
		// afterwards matches the transferred length passed to validate and update.
		CheckedInputStream check = new CheckedInputStream (image, new CRC32());

		long length = usbd.loadflashfirmwareupdate(check);

		long sum = check.getChecksum().getValue();
		
		usbd.validatenewfirmwareimage(sum, length);
	
		usbd.updateFirmware(sum, length);
	
}
}
