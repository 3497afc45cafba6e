package reports;

import data.Prefs;
import data.TestInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.xml.sax.InputSource;

/**
 * Report of tests as PDF, RTF or plain text: AnalysisXMLReader's XML goes through a stylesheet
 * of /reports (report.xsl for one test, compare.xsl for several) to XSL-FO, which FOP lays out
 * with its built-in fonts. Plain text is the text of the PDF, line by line: FOP's own text
 * output puts table rows on another line grid than the blocks between them, so headings would
 * land among the rows. The stylesheet gets the chosen pages as parameter "pages": their names,
 * each followed by a space.
 */
public class TovaPDFReport {

	private static final FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());

	private final Templates templates;
	private EnumSet<Prefs.Page> pages = EnumSet.allOf(Prefs.Page.class);

	public TovaPDFReport(String xsl) throws TransformerConfigurationException {
		URL url = TovaPDFReport.class.getResource("/reports/" + xsl);
		if (url == null)
			throw new TransformerConfigurationException("No stylesheet " + xsl);
		templates = TransformerFactory.newInstance().newTemplates(
				new StreamSource(url.toExternalForm()));
	}

	public void setPages(EnumSet<Prefs.Page> pages) {
		this.pages = pages;
	}

	public void generatePDF(Collection<TestInfo> tests, OutputStream out) throws Exception {
		generate(MimeConstants.MIME_PDF, tests, out);
	}

	public void generateRTF(Collection<TestInfo> tests, OutputStream out) throws Exception {
		generate(MimeConstants.MIME_RTF, tests, out);
	}

	public void generateTXT(Collection<TestInfo> tests, OutputStream out) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		generatePDF(tests, pdf);
		try (PDDocument document = PDDocument.load(pdf.toByteArray())) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setSortByPosition(true);
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			stripper.writeText(document, writer);
			writer.flush();
		} finally {
			out.close();
		}
	}

	/** Writes the report in the given format and closes the stream. */
	private void generate(String mime, Collection<TestInfo> tests, OutputStream out)
			throws Exception {
		try {
			Fop fop = fopFactory.newFop(mime, out);
			Transformer transformer = templates.newTransformer();
			StringBuilder names = new StringBuilder();
			for (Prefs.Page page : pages)
				names.append(page.name()).append(' ');
			transformer.setParameter("pages", names.toString());
			AnalysisXMLReader reader = new AnalysisXMLReader();
			reader.setTests(tests);
			transformer.transform(new SAXSource(reader, new InputSource()),
					new SAXResult(fop.getDefaultHandler()));
		} finally {
			out.close();
		}
	}
}
