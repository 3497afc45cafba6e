package ui;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Logs an exception, then shows its message and stack trace in a dialog on the event thread, so
 * any thread may make one.
 */
public class ExceptionDialog {
	static Logger logger = Logger.getLogger(ExceptionDialog.class);

	public ExceptionDialog(Throwable e) {
		this(e, "");
	}

	/** An empty message shows the exception's own text. */
	public ExceptionDialog(Throwable e, String message) {
		final String text = message == null || message.length() == 0 ? String.valueOf(e) : message;
		logger.error(text, e);
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		final String details = trace.toString();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JPanel panel = new JPanel(new BorderLayout(0, 6));
				panel.add(NarrowOptionMessage.get(text), BorderLayout.NORTH);
				JTextArea area = new JTextArea(details, 12, 60);
				area.setEditable(false);
				area.setCaretPosition(0);
				panel.add(new JScrollPane(area), BorderLayout.CENTER);
				JOptionPane.showMessageDialog(null, panel, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
