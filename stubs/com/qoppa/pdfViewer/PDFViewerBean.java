package com.qoppa.pdfViewer;

import com.qoppa.pdf.PDFException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for the licensed PDF viewer bean: shows a PDF document with PDFBox. Each page is
 * rendered to an image once, when loaded, and shown scaled in a scrolling column; a "Pages" tab
 * at the left lists thumbnails, a click on one scrolls to its page. It has no licence logic:
 * setKey only keeps the key it is given.
 */
@SuppressWarnings("serial")
public class PDFViewerBean extends JPanel {

	/** Zoom mode that scales the pages to the width of the view; any other shows actual size. */
	private static final int FIT_WIDTH = 1;
	/** Pixels per PDF point of the rendered images (144 dpi). */
	private static final float RENDER_SCALE = 2f;
	private static final int GAP = 10;
	private static final int THUMB_WIDTH = 80;

	private static String key;

	private final PDFToolbar toolbar = new PDFToolbar();
	private final JPanel pageColumn = new JPanel();
	private final JScrollPane pageScroll = new JScrollPane(pageColumn,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	private final DefaultListModel<ImageIcon> thumbnails = new DefaultListModel<ImageIcon>();
	private final JList<ImageIcon> thumbnailList = new JList<ImageIcon>(thumbnails);
	private final JTabbedPane side = new JTabbedPane();
	private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, pageScroll);
	private final List<PageView> pages = new ArrayList<PageView>();
	private volatile int zoomMode = FIT_WIDTH;

	public static void setKey(String key) {
		PDFViewerBean.key = key;
	}

	public PDFViewerBean() {
		super(new BorderLayout());
		pageColumn.setLayout(new GridBagLayout());
		pageColumn.setBackground(Color.GRAY);
		pageScroll.getVerticalScrollBar().setUnitIncrement(20);
		pageScroll.getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				applyZoom();
			}
		});
		thumbnailList.setVisibleRowCount(3);
		thumbnailList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, selected, focus);
				setText(((ImageIcon) value).getDescription());
				setHorizontalAlignment(CENTER);
				setHorizontalTextPosition(CENTER);
				setVerticalTextPosition(BOTTOM);
				return this;
			}
		});
		thumbnailList.addListSelectionListener(e -> {
			int i = thumbnailList.getSelectedIndex();
			if (i >= 0 && i < pages.size())
				pageColumn.scrollRectToVisible(pages.get(i).getBounds());
		});
		side.addTab("Pages", new JScrollPane(thumbnailList));
		side.setVisible(false);
		add(split, BorderLayout.CENTER);
	}

	public PDFToolbar getToolbar() {
		return toolbar;
	}

	public JSplitPane getSplitPane() {
		return split;
	}

	/** Shows or hides the side pane; when open is false it stays shown but collapsed. */
	public void setSplitVisible(boolean visible, boolean open) {
		side.setVisible(visible);
		if (visible && !open)
			split.setDividerLocation(0);
		else
			split.resetToPreferredSizes();
	}

	public void clearDocument() {
		SwingUtilities.invokeLater(() -> showPages(new ArrayList<BufferedImage>()));
	}

	/**
	 * Reads the whole document from the stream and renders its pages on the calling thread, then
	 * shows them on the event thread.
	 */
	public void loadPDF(InputStream in) throws PDFException {
		final List<BufferedImage> images = new ArrayList<BufferedImage>();
		try (PDDocument document = PDDocument.load(in.readAllBytes())) {
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages(); ++i)
				images.add(renderer.renderImage(i, RENDER_SCALE));
		} catch (IOException e) {
			throw new PDFException("Cannot read the PDF document: " + e.getMessage(), e);
		}
		SwingUtilities.invokeLater(() -> showPages(images));
	}

	/** Mode 1 scales the pages to the width of the view, other modes show them at actual size. */
	public void setZoomMode(int mode) {
		zoomMode = mode;
		SwingUtilities.invokeLater(this::applyZoom);
	}

	private void showPages(List<BufferedImage> images) {
		pages.clear();
		pageColumn.removeAll();
		thumbnails.clear();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.insets = new Insets(GAP, GAP, 0, GAP);
		for (BufferedImage image : images) {
			PageView page = new PageView(image);
			pages.add(page);
			pageColumn.add(page, c);
			thumbnails.addElement(new ImageIcon(thumbnail(image), "Page " + pages.size()));
		}
		// The last row takes the spare height, so a short document stays at the top.
		c.weighty = 1;
		c.insets = new Insets(GAP, 0, 0, 0);
		pageColumn.add(Box.createVerticalStrut(0), c);
		applyZoom();
	}

	private void applyZoom() {
		float scale = Toolkit.getDefaultToolkit().getScreenResolution() / 72f;
		if (zoomMode == FIT_WIDTH) {
			float widest = 1;
			for (PageView page : pages)
				widest = Math.max(widest, page.image.getWidth() / RENDER_SCALE);
			int width = pageScroll.getViewport().getWidth() - 2 * GAP;
			if (width > 0)
				scale = width / widest;
		}
		for (PageView page : pages)
			page.setScale(scale);
		pageColumn.revalidate();
		pageColumn.repaint();
	}

	private static BufferedImage thumbnail(BufferedImage image) {
		int height = image.getHeight() * THUMB_WIDTH / image.getWidth();
		BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, THUMB_WIDTH, height, null);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, THUMB_WIDTH - 1, height - 1);
		g.dispose();
		return thumb;
	}

	/** One rendered page, drawn scaled to its size. */
	private static class PageView extends JComponent {
		private final BufferedImage image;

		PageView(BufferedImage image) {
			this.image = image;
			setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}

		void setScale(float scale) {
			Dimension size = new Dimension(Math.round(image.getWidth() / RENDER_SCALE * scale),
					Math.round(image.getHeight() / RENDER_SCALE * scale));
			setPreferredSize(size);
			setMinimumSize(size);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		}
	}
}
