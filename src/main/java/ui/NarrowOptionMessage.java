package ui;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A message for JOptionPane that wraps at word ends within a narrow width and keeps the line
 * breaks of the text.
 */
public class NarrowOptionMessage {
	private static final int COLUMNS = 35;

	public static JComponent get(String message) {
		JTextArea area = new JTextArea(message, 0, COLUMNS);
		area.setFont(UIManager.getFont("Label.font"));
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setOpaque(false);
		area.setBorder(null);
		// Sizing at the wrap width first makes the preferred height that of the wrapped lines.
		area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);
		return area;
	}
}
