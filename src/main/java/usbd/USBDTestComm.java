/*
 * Manual harness that repeatedly drives a USBD device through its commands. Each pass builds a
 * subject and a visual test, opens a session, and toggles the mux, tone and screen commands with
 * one-second pauses. It then prints the serial number, the user type, the session types, the
 * attached devices and the keyspace offsets, and runs a full session until its status leaves
 * PROGRESS. Finally it opens a practice session and prints the remaining credits.
 */
package usbd;

import data.SubjectInfo;
import data.TestInfo;

import java.util.Calendar;
import java.util.Vector;

import ui.ExceptionDialog;

public class USBDTestComm {
	// test client test harness
	
	public static void main (String args[]) {

		USBD usbd;
		String serial;
		USBD.UserType type;
		String[] sessionTypes;
		Vector<USBD.DeviceVersion> attachedList;
		  
		try {
		
			usbd = new USBD();
			
			// Loops with no exit condition; the first exception from any command ends the loop and
			// main.
			while (true) {
			
			Calendar cal = Calendar.getInstance();
			
			SubjectInfo si = new SubjectInfo();
			si.setSubject(3333);
			si.setBirthDate(cal);
			TestInfo info = new TestInfo();
			info.setSerial("3333333");
			info.setSubject(si);
			info.setTestType(TestInfo.VISUAL);
			info.setDate(Calendar.getInstance());
			usbd.newSession(info);
		
			usbd.mux(true);
			Thread.sleep(1000);
			usbd.toneTarget();
			Thread.sleep(1000);
			usbd.amux(false);
			Thread.sleep(1000);
			usbd.screen(USBD.ScreenTypes.TEST_0x55_SCREEN_TYPE);
			Thread.sleep(1000);
			usbd.screen(USBD.ScreenTypes.TOVA_LOGO_SCREEN_TYPE);
			Thread.sleep(1000);
			usbd.amux(true);
			Thread.sleep(1000);
			usbd.toneOff();
			
			serial = usbd.getSerialNumber();
			System.out.println("Serial: " + serial);
			type = usbd.getUserType();
			System.out.println("User: " + type);
			sessionTypes = usbd.getSessionTypes();
			System.out.print("Session Types: ");
			for (String sessionType : sessionTypes)
				System.out.print(sessionType + ",");
			System.out.println();
			attachedList = usbd.getAttachedDeviceList();
			for  (USBD.DeviceVersion dev : attachedList)
				System.out.println("Attached device: " + dev);
			
			usbd.stop();
			usbd.resume();
			usbd.mux(true);
			usbd.mux(false);
			usbd.mux(true);
			Vector<String> offsets = usbd.getKeyspaceOffsets();
			System.out.println("offsets are " + offsets);
			
			usbd.startUsbdSession();
			// Polls once per second; a status that never leaves PROGRESS keeps the harness here
			// indefinitely.
			while (usbd.getStatus().session==USBD.SessionStatus.PROGRESS )
			{
				Thread.sleep(1000);
				// wait some time
			}
			usbd.getSession();
			
			usbd.newPracticeSession(info);
			long count = usbd.getRemainingCredits();
			System.out.println("Remaining credits are: " + count);
			}
		} catch (Exception e) {
			// Reports the failure in the application's exception dialog instead of printing a
			// stack trace.
			new ExceptionDialog (e);
		}
	}
}
