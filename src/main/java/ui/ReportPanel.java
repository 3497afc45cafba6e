/*
 * Shows a generated report for one or more tests in an embedded PDF viewer, and lets the user save
 * it as PDF, RTF or text. Construction first puts a loading indicator in the center.
 * initReportPanel then starts two threads joined by a pipe: one writes the PDF into the pipe, and
 * the other loads it into the viewer and swaps the viewer in on the event thread. Saving runs the
 * same report object over the same tests in the chosen format, and refresh reruns the pipeline for
 * a single test.
 */
package ui;

import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.PDFToolbar;
import com.qoppa.pdfViewer.PDFViewerBean;

import data.Prefs;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.TransformerConfigurationException;

import reports.TovaPDFReport;

public class ReportPanel extends JPanel{

	/**
	 * The accept-all filter is turned off and only the three SimpleFileFilters are added, so
	 * saveReport can cast the chosen filter.
	 */
	private final JFileChooser filechooser = new JFileChooser();
	private Collection<TestInfo> tests;
	private TovaPDFReport report;
	private EnumSet<Prefs.Page> pages;
	private final Box loadingPanel = Box.createVerticalBox();
	private final PDFViewerBean bean = new PDFViewerBean();

	/**
	 * saveReport picks the output format by comparing the chosen filter against these instances by
	 * identity.
	 */
	private static FileFilter pdf ;
	private static FileFilter rtf ;
	private static FileFilter txt;

	static{
		PDFViewerBean.setKey("PDF_VIEWER_LICENSE_KEY");
		pdf= new SimpleFileFilter("PDF file", "pdf");
		rtf= new SimpleFileFilter("Rich Text file", "rtf");
		txt= new SimpleFileFilter("Text file", "txt");
	}

	/**
	 * A single test uses the report.xsl stylesheet, while a collection uses compare.xsl.
	 */
	public ReportPanel(TestInfo test) {
		this(Arrays.asList(test), "report.xsl");
	}

	public ReportPanel(Collection<TestInfo> tests) {
		this(tests, "compare.xsl");
	}

	/**
	 * The pages reach the report only when initReportPanel calls report.setPages, so a later call
	 * has effect after the next refresh.
	 */
	public void setPages(EnumSet<Prefs.Page> pages) {
		this.pages = pages;
	}

	/**
	 * The extension is stored lowercased with a leading dot. accept compares it with the
	 * lowercased file name, so "Out.PDF" passes the pdf filter. correctExtension appends the
	 * extension to the whole path, so "out" becomes "out.pdf" and "out.txt" becomes "out.txt.pdf".
	 */
	static class SimpleFileFilter extends FileFilter
    {
	    private final String desc;
	    private final String ext;

        public SimpleFileFilter(String desc, String ext)
        {
        	this.desc = desc;
        	this.ext = "." + ext.toLowerCase();
        }

        @Override
        public String getDescription()
        {
            return desc;
        }

	@Override
	public boolean accept(File file) {
		return file.getName().toLowerCase().endsWith(ext);
	}

	public File correctExtension(File file) {
		return new File(file.getPath() + ext);
	}
}

	private ReportPanel(Collection<TestInfo> tests, String reportXSL) {
		setLayout(new BorderLayout());

		filechooser.setAcceptAllFileFilterUsed(false);
		filechooser.addChoosableFileFilter(pdf);
		filechooser.addChoosableFileFilter(rtf);
		filechooser.addChoosableFileFilter(txt);
		filechooser.setFileFilter(pdf);

		loadingPanel.add(Box.createVerticalGlue());
		JLabel l = new JLabel("Loading Test Info");
		l.setAlignmentX(Component.CENTER_ALIGNMENT);
		loadingPanel.add(l);
		loadingPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		Box p = Box.createHorizontalBox();
		p.add(Box.createHorizontalGlue());
		JProgressBar progress = new JProgressBar(0, 100);
		progress.setIndeterminate(true);
		p.add(progress);
		p.add(Box.createHorizontalGlue());
		loadingPanel.add(p);
		loadingPanel.add(Box.createVerticalGlue());

		// Pages are set before initReportPanel because that method hands them to the new report.
		setPages(Prefs.getPrefs().getPages());
		initReportPanel(tests, reportXSL);

		// The viewer's Open button is hidden, and the save button is inserted at index 0 so it
		// comes first on the toolbar.
		PDFToolbar pdft = bean.getToolbar();
		pdft.getjbOpen().setVisible(false);

		JButton saveButton = new JButton(
				new AbstractAction("", new ImageIcon(ReportPanel.class.getResource("SaveIcon.png"))) {
					@Override
					public void actionPerformed(ActionEvent event) {
						saveReport();
					}
				});
		saveButton.setToolTipText("Save");
		saveButton.setRolloverEnabled(true);
		saveButton.setFocusPainted(false);
		saveButton.setRequestFocusEnabled(false);
		saveButton.setFocusable(false);
		// Setting the minimum, preferred and maximum sizes to the same 38 by 30 pixels keeps the
		// toolbar from stretching the icon button.
		Dimension saveButtonDimension = new Dimension(38, 30);
		saveButton.setMinimumSize(saveButtonDimension);
		saveButton.setPreferredSize(saveButtonDimension);
		saveButton.setMaximumSize(saveButtonDimension);
		pdft.add(saveButton, 0);
		add(pdft, BorderLayout.PAGE_START);
	}

	private void initReportPanel(Collection<TestInfo> tests, String reportXSL) {
		// Kept in the field so saveReport and the layout code below use the same tests that were
		// rendered.
		this.tests = tests;
		add(loadingPanel, BorderLayout.CENTER);

		try {
			report = new TovaPDFReport(reportXSL);
			report.setPages(pages);
		} catch (TransformerConfigurationException e) {
			new ExceptionDialog(e);
		}

		// the PDF is written into a pipe by one thread and read by the viewer in another
		final PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream();
		try {
			// The pipe is connected before either thread starts, so the writer and the reader use
			// the same channel.
			out.connect(in);
		} catch (IOException ioe) {
			new ExceptionDialog(ioe);
		}

		// Writer thread: generates the PDF for the tests into the pipe's output end.
		new Thread() {

			@Override
			public void run() {
				try {
					report.generatePDF(tests, out);
				} catch (Exception e) {
					new ExceptionDialog(e);
				}
			}
		}.start();

		// Reader thread: loadPDF reads from the pipe while the writer fills it. Only the component
		// changes are passed to the event thread.
		new Thread() {

			@Override
			public void run() {
				bean.clearDocument();

				try {
					bean.loadPDF(in);
				} catch (PDFException pdfe) {
					new ExceptionDialog(pdfe);
				}
				// The viewer goes in on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						remove(loadingPanel);
						add(bean, BorderLayout.CENTER);
						bean.setSplitVisible(true, true);

						Component c = bean.getSplitPane().getLeftComponent();
						// Only a single-test report whose left pane is a JTabbedPane gets a
						// ConfigureReportPanel placed under the tabs. The panel receives this
						// ReportPanel.
						if (tests.size() == 1 && c instanceof JTabbedPane) {
							TestInfo[] t = new TestInfo[1];
							JPanel p = new JPanel(new BorderLayout());
							p.add(c, BorderLayout.NORTH);
							p.add(new ConfigureReportPanel(tests.toArray(t)[0], ReportPanel.this),
									BorderLayout.SOUTH);
							bean.getSplitPane().setLeftComponent(p);
						}
						// Puts the divider at 23 percent of the split pane's size.
						bean.getSplitPane().setDividerLocation(.23);
						validate();
						bean.setZoomMode(1);
					}
				});
			}
		}.start();
	}

	/**
	 * If the chosen name lacks the filter's extension, it is appended; with the PDF filter,
	 * "results" is saved as "results.pdf". The stream is closed by try-with-resources, and any
	 * failure is shown in an ExceptionDialog.
	 */
	private void saveReport() {
		int result = filechooser.showSaveDialog(null);
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File file = filechooser.getSelectedFile();
		SimpleFileFilter type = (SimpleFileFilter) filechooser.getFileFilter();
		if ( ! type.accept(file)) {
			file = type.correctExtension(file);
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			if (type == rtf) {
				report.generateRTF(tests, out);
			}
			else if(type == txt){
				report.generateTXT(tests, out);
			}
			else if (type == pdf) {
				report.generatePDF(tests, out);
			} else {
				System.err.println("Unrecognized extension on " + file.getName());
			}
		} catch (Exception e) {
			new ExceptionDialog(e);
		}
	}
	/**
	 * The viewer is removed before initReportPanel puts the loading panel back in the center. The
	 * report is rebuilt with report.xsl for the one test, and the viewer returns once the new PDF
	 * has loaded.
	 */
	public void refresh(TestInfo test) {
		remove(bean);
		initReportPanel(Arrays.asList(test), "report.xsl");
	}

}
