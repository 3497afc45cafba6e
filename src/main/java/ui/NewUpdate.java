package ui;

import javax.swing.JOptionPane;

import util.DownloadUpdate;

/**
 * Tells the user, after an update was installed, which version now runs.
 */
public class NewUpdate {
	public NewUpdate(SubjectsFrame frame) {
		JOptionPane.showMessageDialog(frame, NarrowOptionMessage.get("The program was updated to version "
				+ DownloadUpdate.getCurrentVersion() + "."), "Program updated", JOptionPane.INFORMATION_MESSAGE);
	}
}
