/*
 * Runs one regular or practice session on a USBD device with fake responses switched on. It sets
 * up a short-form visual test and polls the status every second until the session ends or an error
 * is reported, then prints the final session reply.
 */
package usbd;

import data.SubjectInfo;
import data.TestInfo;

import java.util.Calendar;
import java.util.Vector;

public class USBDTestSession {

	public static void main (String args[]) throws Exception {

		USBD usbd;
		USBD.Status status;

		
			usbd = new USBD();
		
			usbd.fakeResponses(true);
			
			Calendar cal = Calendar.getInstance();
			
			SubjectInfo si = new SubjectInfo();
			si.setSubject(3333);
			si.setBirthDate(cal);
			TestInfo info = new TestInfo();
			info.setSerial("3333333");
			info.setSubject(si);
			
			info.setFormat(6);
			info.setVersion("8.0");
			info.setIsi(2000);
			info.setOnTime(200);
			info.setOffTime(300);
			info.setVisual(true);
			info.setDate(Calendar.getInstance());
			
			// This flag chooses between the practice and regular calls both when creating and when
			// starting the session.
			boolean practice = false;
			Vector<String> reply;
			
			if (practice)
				usbd.newPracticeSession(info);
			else
				usbd.newSession(info);
			
			reply = usbd.getSession();
		
			if (practice)
				usbd.startPracticeSession("usbd");
			else
				usbd.startUsbdSession();
			
			// Stops at the first status that reports errors and prints their names on one line,
			// e.g. two errors print "status errors: " followed by both names separated by spaces;
			// otherwise it waits until the session status is NONE.
			do {
				Thread.sleep(1000);
				status = usbd.getStatus();
				if (!status.errors.isEmpty()) {
					String errs = "status errors:";
					for (USBD.ErrorStatus err: status.errors) {
						errs += " " + err.name();
					}
					System.out.println(errs);
					break;
				}
			} while (status.session != USBD.SessionStatus.NONE);

			reply = usbd.getSession();
			System.out.println("get session response: " + reply);
			
	}
}
