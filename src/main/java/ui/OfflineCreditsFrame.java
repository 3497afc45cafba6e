package ui;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import usbd.USBD;

/**
 * Places a credit order on the device and shows its order messages with the serial number, for
 * the user to pass on by phone or e-mail. The authorization that comes back is entered in the
 * Order Credits frame.
 */
@SuppressWarnings("serial")
public class OfflineCreditsFrame extends JFrame {

	public OfflineCreditsFrame(USBD usbd, int credits) {
		super("Order Credits Offline");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		StringBuilder text = new StringBuilder();
		try {
			String serial = usbd.getSerialNumber();
			usbd.normalOrder(credits);
			Vector<String> messages = usbd.getMessages(0);
			text.append("To order " + credits + " credits, give the maker (see Help for phone and"
				+ " e-mail) the serial number and the order message(s) below.\n\nSerial number: "
				+ serial + "\nOrder message(s), tag and message:");
			for (String message : messages)
				text.append("\n" + message);
			text.append("\n\nEnter the authorization you receive with \"Enter credit authorization\".");
		} catch (Exception e) {
			new ExceptionDialog(e, "The order could not be placed on the device.");
			dispose();
			return;
		}
		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setColumns(40);
		area.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Laid out at its width first, so that its preferred height counts the wrapped lines.
		area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);
		add(area, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new DisposeAction(this, "Close")));
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
