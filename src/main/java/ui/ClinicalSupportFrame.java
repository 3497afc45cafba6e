/*
 * Shows a form for a contact name, phone, email and question, naming the attachment when there is
 * one. Send joins the entries into one text, uploads it with the attachment through
 * MultipartFileUpload, shows the text it returns, and disposes of the frame; Cancel only disposes
 * of it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.MultipartFileUpload;

/**
 * Sends a question to Clinical Support with the contact details, and the file given (the tests
 * exported for Clinical Support) attached. The server's answer is shown and the frame closes.
 */
@SuppressWarnings("serial")
public class ClinicalSupportFrame extends JFrame {

	/**
	 * Without an attachment the form has no Attached row and Send uploads no file.
	 */
	public ClinicalSupportFrame() {
		this(null);
	}

	public ClinicalSupportFrame(final File attachment) {
		super("Contact Clinical Support");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		final JTextField name = new JTextField(30);
		final JTextField phone = new JTextField(15);
		final JTextField email = new JTextField(30);
		final JTextArea question = new JTextArea(10, 40);
		question.setLineWrap(true);
		question.setWrapStyleWord(true);

		LabelledPanel fields = new LabelledPanel();
		fields.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		fields.add("Contact name:", name);
		fields.add("Contact phone:", phone);
		fields.add("Contact email:", email);
		if (attachment != null)
			fields.add("Attached:", new JLabel(attachment.getName()));

		JPanel questionPanel = new JPanel(new BorderLayout());
		questionPanel.setBorder(BorderFactory.createTitledBorder("Question"));
		questionPanel.add(new JScrollPane(question), BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Send") {
			public void actionPerformed(ActionEvent e) {
				// One line per entry as label=value, the question last, so line breaks inside the
				// question cannot come before any other entry.
				String text = "Clinical Support Question"
					+ "\nContact name=" + name.getText()
					+ "\nContact phone=" + phone.getText()
					+ "\nContact email=" + email.getText()
					+ "\nQuestion=" + question.getText();
				File[] files = attachment != null ? new File[] { attachment } : new File[0];
				// Runs inside the action, on the event thread, so the frame does not respond until
				// the upload returns.
				String answer = new MultipartFileUpload().Upload(new String[] { text }, files);
				JOptionPane.showMessageDialog(ClinicalSupportFrame.this,
					NarrowOptionMessage.get(answer), "Clinical Support server response",
					JOptionPane.INFORMATION_MESSAGE);
				// The frame closes whatever the answer says, so a failed send needs the form
				// filled in again.
				dispose();
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));

		add(fields, BorderLayout.NORTH);
		add(questionPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
