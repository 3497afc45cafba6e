/*
 * Shows a window for ordering credits for an attached USB device, online or offline, and for
 * typing in credit authorizations by hand. The constructor first loops until a USBD object can be
 * created and report its remaining credits; if the user declines to retry, it disposes the window
 * and returns before any components are built. The requested amount lives in the credits
 * ValueHolder, which is bound to an integer text field, and both order actions reject values
 * outside 1 to MAX_CREDITS. Online ordering has the device produce messages, posts each one to a
 * server, and passes the server's reply back to the device through acceptMessage.
 */
package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import usbd.USBD;

public class CreditsFrame extends JFrame {
	/**
	 * Upper bound for one order; the two order actions enforce the range 1 to MAX_CREDITS, which
	 * the text of their error dialogs repeats.
	 */
	private static int MAX_CREDITS = 4095;
	USBD usbd;
	ValueHolder credits = new ValueHolder();

	public int getCredits() {
		try {
			// If the holder's value is null, unboxing it throws NullPointerException, so an empty
			// holder reads as 0, which the order actions then reject.
			return credits.intValue();
		} catch (NullPointerException e) {
			return 0;
		}
	}

	public void setCredits(int credits) {
		this.credits.setValue(credits);
	}

	JLabel creditsLabel = new JLabel();

	public void setAvailableCredits(long credits) {
		creditsLabel.setText("You have " + credits + " credits.");
	}

	public CreditsFrame() {
		super("Order Credits");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		long creditsAvailable = 0;
		// Creating the USBD object or reading its credits may throw; either failure shows an
		// OK/Cancel prompt, and only reply 0 (OK) tries again, while Cancel or closing the prompt
		// abandons the window.
		do {
			try {
				usbd = new USBD();
				creditsAvailable = usbd.getRemainingCredits();
			} catch (Exception e) {
				int reply = JOptionPane.showConfirmDialog(null, "No USB device was found. Retry?", "USBD Error", JOptionPane.OK_CANCEL_OPTION);
				if (reply != 0) {
					dispose();
					return;
				}
				// Reset so the loop repeats even when the USBD object was created but
				// getRemainingCredits threw.
				usbd = null;
			}
		} while (usbd == null);

		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

		setAvailableCredits(creditsAvailable);
		top.add(creditsLabel);

		JPanel creditEntry = new JPanel();
		creditEntry.add(new JLabel("Credits to order: "));
		// Starts the field at 10 credits; the value is set before the field is bound to the
		// holder.
		credits.setValue(10);
		JTextField creditField = BasicComponentFactory.createIntegerField(credits);
		creditField.setColumns(4);
		creditEntry.add(creditField);
		top.add(creditEntry);

		top.add(new JButton(new OrderOnlineAction("Order online")));

		top.add(new JButton(new AbstractAction("Order offline") {
			public void actionPerformed(ActionEvent e) {
				int credits = getCredits();
				if (credits <= 0 || credits > MAX_CREDITS) {
					JOptionPane.showMessageDialog(null, "Please enter a number between 1 and 4095.");
					return;
				}
				new OfflineCreditsFrame(usbd, credits);
			}
		}));

		top.add(Box.createRigidArea(new Dimension(0, 10)));

		top.add(new JButton("Check for credit authorization"));

		top.add(new JButton(new AbstractAction("Enter credit authorization") {
			public void actionPerformed(ActionEvent e) {
				// Repeats until an authorization is accepted or the user gives up; the input must
				// be two integers separated by a comma, for example "12,345" gives tag 12 and msg
				// 345, and a null string means the input dialog was cancelled.
				while (true) {
					String authStr = JOptionPane.showInputDialog("Enter credit authorization:");
					if (authStr == null) {
						break;
					}
					String[] parts = authStr.split(",");
					if (parts.length == 2) {
						try {
							int tag = Integer.parseInt(parts[0]);
							int msg = Integer.parseInt(parts[1]);
							// A parse error and a device error both land in the empty catch and
							// fall through to the retry prompt.
							usbd.acceptMessage(tag, msg);
							setAvailableCredits(usbd.getRemainingCredits());
							break;
						} catch (Exception e1) {
						}
					}
					// The default confirm dialog offers Yes/No/Cancel; only Yes (0) asks again.
					int result = JOptionPane.showConfirmDialog(CreditsFrame.this, "Invalid authorization. Try again?");
					if (result != 0) {
						break;
					}
				}

			}
		}));

		top.add(Box.createRigidArea(new Dimension(0, 10)));

		add(top, BorderLayout.NORTH);

		JPanel bottom = new JPanel();
		bottom.add(new JButton(new AbstractAction("Help") {
			public void actionPerformed(ActionEvent e) {
				try {
					// If the vector has fewer than two entries, or the device call fails, the
					// exception is swallowed and no dialog appears.
					Vector<String> offsets = usbd.getKeyspaceOffsets();
					JOptionPane.showMessageDialog(CreditsFrame.this, "Device offset: " + offsets.get(0) + ", Server offset: " + offsets.get(1));
				} catch (Exception e1) {
				}
			}
		}));
		bottom.add(new JButton(new DisposeAction(this, "Close")));
		add(bottom, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	class OrderOnlineAction extends AbstractAction {

		public OrderOnlineAction(String label) {
			super(label);
		}

		public void actionPerformed(ActionEvent e) {
			int credits = getCredits();
			if (credits <= 0 || credits > MAX_CREDITS) {
				JOptionPane.showMessageDialog(null, "Please enter a number between 1 and 4095.");
				return;
			}
			try {
				String serial = usbd.getSerialNumber();
				// normalOrder comes first so that getMessages(0) returns the messages it produced;
				// each message is split on spaces, so "7 900" posts tag 7 with message 900, and
				// each message goes to the server in its own request.
				usbd.normalOrder(credits);
				Vector<String> messages = usbd.getMessages(0);
				for (String message : messages) {
					String[] part = message.split(" ");
					postRequest(serial, part[0], part[1]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Sends one form-encoded request and reads only the first response line; a reply "success:
		 * 7 900" splits into ["success:", "7", "900"], so parts 1 and 2 go to acceptMessage and
		 * the method returns without a dialog. Any other outcome shows the collected error text.
		 */
		private void postRequest(String serial, String tag, String msg) {
			String line = null;
			String error = "";
			try {
				// Send data
				URL url = new URL("https://orders.example/scripts/order-credits");
				URLConnection conn = url.openConnection();
				// Output must be enabled before getOutputStream, or the request body cannot be
				// written.
				conn.setDoOutput(true);
				Writer post = new OutputStreamWriter(conn.getOutputStream());
				post.write("serial=" + serial + "&tag=" + tag + "&message=" + msg);
				post.flush();

				// Get the response
				BufferedReader response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				line = response.readLine();
				post.close();
				response.close();
			} catch (IOException io) {
				io.printStackTrace();
				error += io.getMessage();
			}
			if (line != null && line.startsWith("success: ")) {
				try {
					String[] parts = line.split(" ");
					usbd.acceptMessage(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					return;
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					error += nfe.getMessage();
				} catch (Exception ex) {
					ex.printStackTrace();
					error += ex.getMessage();
				}
			}
			// A reply that is not a success is appended, so the user sees the server's own text
			// next to any exception message.
			if (line != null) {
				error += " " + line;
			}
			JOptionPane.showMessageDialog(null, error);
		}
	}

}
