/*
 * Opens at once a frame holding a DeviceInfoPanel inside a padded border, with a Close button
 * below; the button and the window's close box both dispose of the frame, which is centred on the
 * screen.
 */
package ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows what the test device reports about itself and its state (DeviceInfoPanel).
 */
@SuppressWarnings("serial")
public class CheckUSBDeviceFrame extends JFrame {

	public CheckUSBDeviceFrame() {
		super("Check USB Device");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		DeviceInfoPanel panel = new DeviceInfoPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(panel, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new DisposeAction(this, "Close")));
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
