package com.qoppa.pdfViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the licensed PDF viewer bean: its toolbar. It holds an Open button that loads a
 * PDF file chosen by the user into the bean; callers add their own buttons to it.
 */
@SuppressWarnings("serial")
public class PDFToolbar extends JToolBar {

	private final JButton jbOpen = new JButton("Open");

	PDFToolbar(final PDFViewerBean bean) {
		jbOpen.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("PDF file", "pdf"));
			if (chooser.showOpenDialog(bean) != JFileChooser.APPROVE_OPTION)
				return;
			final File file = chooser.getSelectedFile();
			// Reading and rendering take a while, so they run off the event thread.
			new Thread(() -> {
				bean.clearDocument();
				try (InputStream in = new FileInputStream(file)) {
					bean.loadPDF(in);
				} catch (Exception ex) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(bean,
							"Cannot open " + file + ":\n" + ex.getMessage(), "Open",
							JOptionPane.ERROR_MESSAGE));
				}
			}).start();
		});
		add(jbOpen);
	}

	public JButton getjbOpen() {
		return jbOpen;
	}
}
