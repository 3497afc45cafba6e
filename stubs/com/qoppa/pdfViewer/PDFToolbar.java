package com.qoppa.pdfViewer;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Stand-in for the licensed PDF viewer bean: its toolbar. It holds the viewer's Open button, which
 * the program hides; callers add their own buttons to it.
 */
@SuppressWarnings("serial")
public class PDFToolbar extends JToolBar {

	private final JButton jbOpen = new JButton("Open");

	PDFToolbar() {
		add(jbOpen);
	}

	public JButton getjbOpen() {
		return jbOpen;
	}
}
