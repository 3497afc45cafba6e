/*
 * Builds a two-column grid of labels describing the attached USB device: software version, user
 * type, serial number, remaining credits, device versions, status flags and errors. All values are
 * read in the constructor from a new USBD object. detected becomes true only if every read
 * completes; a missing device leaves a single notice label, and any other exception opens an
 * ExceptionDialog and adds a failure label.
 */
package ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import usbd.USBD;
import usbd.USBD.DeviceVersion;
import usbd.USBD.ErrorStatus;
import usbd.USBD.Status;
import usbd.USBDDeviceMissingException;

import util.DownloadUpdate;

public class DeviceInfoPanel extends JPanel {
	boolean detected = false;

	public DeviceInfoPanel() {
		// Eleven rows of two columns, one caption/value pair per row.
		setLayout(new GridLayout(11, 2));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		try {
			USBD usbd = new USBD();
			add(new JLabel("Software Version: "));
			add(new JLabel(DownloadUpdate.getCurrentVersion()));
			add(new JLabel("User type:"));
			add(new JLabel(usbd.getUserType().toString()));
			add(new JLabel("Serial number:"));
			add(new JLabel(usbd.getSerialNumber().toString()));
			add(new JLabel("Credits Remaining:"));
			add(new JLabel(usbd.getRemainingCredits() + ""));
			add(new JLabel("Device version(s):"));
			Vector<DeviceVersion> deviceVersions = usbd.getAttachedDeviceList();
			// Several values go into one JLabel as HTML separated by <br>; the same builder is
			// reset with setLength(0) before each later reuse.
			StringBuilder html = new StringBuilder();
			html.append("<html>");
			for (int i = 0; i < deviceVersions.size(); i++) {
				html.append(deviceVersions.get(i).toString() + "<br>");
			}
			add(new JLabel(html.toString()));

			Status status = usbd.getStatus();
			add(new JLabel("Session Data:"));
			add(new JLabel(status.sessionData.name()));
			add(new JLabel("Test Credits:"));
			add(new JLabel(status.testCredit.name()));
			add(new JLabel("Calibration:"));
			add(new JLabel(status.calibration.name()));
			add(new JLabel("Session:"));
			add(new JLabel(status.session.name()));
			add(new JLabel("Microswitch:"));
			add(new JLabel(status.microswitch.name()));
			add(new JLabel("Errors:"));
			// The value cell is added only when at least one error is reported.
			if (status.errors.size() > 0) {
				html.setLength(0);
				html.append("<html> ");
				for (ErrorStatus estatus : status.errors) {
					html.append(estatus.toString() + "<br>");
				}
				add(new JLabel(html.toString()));
			}

			Vector<String> stati = usbd.sendTerminalCommand("getstatus");
			html.setLength(0);
			html.append("<html>");
			for (int i = 0; i < stati.size(); i++) {
				html.append(stati.get(i) + "<br>");
			}
			// Set last, so any exception thrown above leaves detected false.
			detected = true;
		} catch (USBDDeviceMissingException e) {
			add(new JLabel("No T.O.V.A. device detected."));
		} catch (Exception e) {
			new ExceptionDialog(e, "");
			add(new JLabel("Failed to reach USB device."));
		}
	}

	public boolean isDetected() {
		return detected;
	}
}
