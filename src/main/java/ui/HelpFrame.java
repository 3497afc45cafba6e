/*
 * Builds and shows a help window: a system information panel filled from a USBD device query, a
 * contact panel, a column of documentation buttons and two rows of support actions. The device
 * query runs while the window is built; when it throws, the panel keeps the rows added so far and
 * gets a one-line message. Support actions open other windows through SingletonFrame and then
 * close this one, send service commands through ServiceConnect, or check for updates on a separate
 * thread.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import usbd.USBD;
import usbd.USBDDeviceMissingException;

import util.DownloadUpdate;
import util.ServiceConnect;

@SuppressWarnings("serial")
public class HelpFrame extends JFrame {

	/**
	 * Shared by all instances; in this class only the Test PTE action writes to it.
	 */
	static Logger logger = Logger.getLogger(HelpFrame.class);
	
	public HelpFrame() {

		super("Help");
		// Closing disposes only this window and leaves the rest of the application running.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		final URL logoUrl = UI.class.getResource("tova_desktop_logo.png");
		
		//	Label list
		
		JPanel sysInfoPanel = new LabelledPanel();
		sysInfoPanel.setBorder(BorderFactory.createTitledBorder("T.O.V.A." +
		" System Information"));
		// The version row is added before the device query, so it appears even when no device is
		// found.
		sysInfoPanel.add("Software Version: ",new JLabel(DownloadUpdate.getCurrentVersion()));
		// Rows are added as each value is read, so a failure partway through leaves the earlier
		// rows in place above the failure message.
		try {
			USBD usbd = new USBD();
			sysInfoPanel.add("User type:", new JLabel(
				usbd.getUserType().toString()));
			sysInfoPanel.add("Serial number:", new JLabel(
				usbd.getSerialNumber().toString()));
			sysInfoPanel.add("Credits Remaining:",
				new JLabel(usbd.getRemainingCredits()+""));
			Vector<USBD.DeviceVersion> deviceVersions =
				usbd.getAttachedDeviceList(); 
			// Only the first row carries the heading; later rows get an empty label so their
			// values stack under it. With two devices the rows are the heading with the first
			// version, then an empty label with the second; with none, no row is added.
			String heading = "Device version(s):";
			for(int i=0; i < deviceVersions.size(); i++) {
				sysInfoPanel.add(heading,
					new JLabel(deviceVersions.get(i).toString()));
				heading = "";
			}
			USBD.Status status = usbd.getStatus();
			// The errors heading appears only when the status lists at least one error, using the
			// same first-row-only scheme.
			if(status.errors.size() > 0) {
				heading = "USBD Errors:";
				for(USBD.ErrorStatus error : status.errors) {
					sysInfoPanel.add(heading, new JLabel(error.toString()));
					heading = "";
				}
			}

		}
		catch(USBDDeviceMissingException missing) {
			sysInfoPanel.add(new JLabel("No T.O.V.A. device detected."));
		}
		catch(Exception ex) {
			new ExceptionDialog(ex, "");
			sysInfoPanel.add(new JLabel("Failed to reach USB device."));
		}
		
	
		JPanel contactPanel = new JPanel();
		contactPanel.setLayout(new BoxLayout(contactPanel,
			BoxLayout.PAGE_AXIS));
		contactPanel.setBorder(BorderFactory.createTitledBorder("TOVA" +
		" Company Contact Info"));
		
		JLabel label;
		contactPanel.add(label = new JLabel("100 Example Avenue"));
		// Each label is centered on its own, because BoxLayout on the page axis aligns its
		// children by their alignmentX.
		label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("Springfield, ST 00000 USA"));
		label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("Phone: 555.010.0100 or 555.010.0101"));
		label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("Fax: 555.010.0102 or 555.010.0103"));
		label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		contactPanel.add(label = new JLabel("http://www.vendor.example"));
		label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		
		//	Documentation buttons
		
		JPanel docPanel = new JPanel();
		docPanel.setLayout(new BoxLayout(docPanel, BoxLayout.PAGE_AXIS));
		docPanel.setBorder(BorderFactory.createTitledBorder("Documentation"));
		
		JButton button;
		docPanel.add(button = new JButton("User's Manual"));
		button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		// The very large maximum size lets BoxLayout stretch each button to the column width, so
		// the six documentation buttons come out equally wide.
		button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		// The twelve mnemonics in this window (U, C, P, R, L and K here; D, T, S, E, A and B on
		// the support buttons) are all different letters.
		button.setMnemonic(KeyEvent.VK_U);	
		docPanel.add(button = new JButton("Clinical Manual"));
		button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		button.setMnemonic(KeyEvent.VK_C);
		docPanel.add(button = new JButton("Professional Manual"));
		button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		button.setMnemonic(KeyEvent.VK_P);
		docPanel.add(button = new JButton("Release Notes"));
		button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		button.setMnemonic(KeyEvent.VK_R);
		docPanel.add(button = new JButton("License Agreement"));
		button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		button.setMnemonic(KeyEvent.VK_L);
		docPanel.add(button = new JButton("Online Knowledgebase"));
		button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		button.setMnemonic(KeyEvent.VK_K);
		
	    // Support options
		
		JPanel supportPanel = new JPanel();
		supportPanel.setLayout(new BoxLayout(supportPanel, BoxLayout.Y_AXIS));
		supportPanel.setBorder(BorderFactory.createTitledBorder("Support"));

		JPanel panelRow = new JPanel();
		panelRow.setLayout(new BoxLayout(panelRow,
			BoxLayout.X_AXIS));
		panelRow.add(
				button = new JButton(
						new AbstractAction("Check for Updates") {
					public void actionPerformed(ActionEvent e) {
						// The update check runs on its own thread, so the event thread is not held
						// while it works. A null result from DownloadUpdate.check means no update
						// is available.
						new Thread() {
							public void run() {
								try {
									DownloadUpdate du = DownloadUpdate.check(HelpFrame.this);
									if(du == null) {
										JOptionPane.showMessageDialog(HelpFrame.this,
											"Your T.O.V.A. is up-to-date." +
											" No update is required.",
											"Version Confirmed",
											JOptionPane.INFORMATION_MESSAGE);
										return;
									}
									String prompt = "A new version of the TOVA, "
										+ du.getAvailableVersion()
										+ ", is available. Would you like to download it?";
									String promptTitle = "Download T.O.V.A. update?";
									// Only a Yes answer starts the download; No or closing the
									// dialog does nothing.
									if(JOptionPane.showConfirmDialog(HelpFrame.this,prompt,promptTitle,JOptionPane.YES_NO_OPTION)
										== JOptionPane.YES_OPTION)
									{
										du.download();
									}
								} catch(IOException e) {
									new ExceptionDialog(e,
											"Check for update failed");
								}
								
							}
						}.start();
					}
				})
		);
		// D is used because C already belongs to Clinical Manual.
		button.setMnemonic(KeyEvent.VK_D);
		panelRow.add(
				button = new JButton(
						new SingletonFrame("Contact Tech Support",
								TechSupportFrame.class) {
					// Runs SingletonFrame's own action first, then closes this help window; the
					// other two SingletonFrame buttons below do the same.
					public void actionPerformed(ActionEvent e) {
						super.actionPerformed(e);
						HelpFrame.this.dispose();
					}
				})
		);
		button.setMnemonic(KeyEvent.VK_T);
		panelRow.add(
				button = new JButton(
						new SingletonFrame("Contact Clinical Support",
								ClinicalSupportFrame.class) {
						public void actionPerformed(ActionEvent e) {
							super.actionPerformed(e);
							HelpFrame.this.dispose();
						}
				})
		);
		button.setMnemonic(KeyEvent.VK_S);
		
		supportPanel.add(panelRow);
		panelRow = new JPanel();
		panelRow.setLayout(new BoxLayout(panelRow,
				BoxLayout.X_AXIS));

		panelRow.add(
				button = new JButton(
						new AbstractAction("Test PTE") {
							public void actionPerformed(ActionEvent e) {
								// Only the exact reply DONE counts as success; it is logged and
								// ends the whole program with exit status 0. Any other reply is
								// shown in an error dialog and the window stays open.
								String response = new ServiceConnect().SendCommand("PREBOOT");
								if (response.equals("DONE")) {
									logger.info("'PREBOOT' worked.");
									logger.info("Exiting the UI...");
									System.exit(0);
								}
								else {
									JOptionPane.showMessageDialog(HelpFrame.this, 
											NarrowOptionMessage.get("'PREBOOT' failed:\n" + response), 
											"Test PTE Failed", JOptionPane.ERROR_MESSAGE);
									logger.debug("Test PTE failed.");
								}
							}
						})
		);
		button.setMnemonic(KeyEvent.VK_E);
		
		panelRow.add(
				button = new JButton(
						new AbstractAction("Cancel Test Mode") {
							public void actionPerformed(ActionEvent e) {
								// Opens a ServiceConnectFrame for the CLEANUP command with a
								// progress message; unlike the window-opening buttons, this one
								// leaves the help window open.
								new ServiceConnectFrame("CLEANUP", "Canceling Test mode...");
							}
						})
		);
		button.setMnemonic(KeyEvent.VK_A);
		
		panelRow.add(
				button = new JButton(
						new SingletonFrame("Check USB Device",
								CheckUSBDeviceFrame.class) {
							public void actionPerformed(ActionEvent e) {
								super.actionPerformed(e);
								HelpFrame.this.dispose();
							}
				})
		);
		button.setMnemonic(KeyEvent.VK_B);
		
		supportPanel.add(panelRow);

		
		// Center Panel
		JPanel centerPanel = new JPanel(new BorderLayout());
		// System information fills the middle with the contact panel under it, so the two share
		// the frame's center slot.
		centerPanel.add(sysInfoPanel, BorderLayout.CENTER);
		centerPanel.add(contactPanel, BorderLayout.SOUTH);
		
		// Add to FRAME!
		
		add(new JLabel("", new ImageIcon(logoUrl), JLabel.CENTER),BorderLayout.NORTH);
		add(centerPanel,BorderLayout.CENTER);
		add(docPanel,BorderLayout.EAST);
		add(supportPanel,BorderLayout.SOUTH);
		
		// pack sizes the window to its contents before it is centered on the screen; the
		// constructor shows the window itself, so callers only construct it.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
