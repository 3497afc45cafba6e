package com.qoppa.pdf;

/**
 * Stand-in for the licensed PDF viewer bean: the error PDFViewerBean.loadPDF throws when a
 * document cannot be read or rendered.
 */
@SuppressWarnings("serial")
public class PDFException extends Exception {

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
