package ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel of rows, a label on the left and its component on the right. add("Label:", comp)
 * makes the label from the text; add(comp, label) takes a JLabel made by the caller. A label
 * aligned to the top (setAlignmentY) sits at the top of a tall component.
 */
@SuppressWarnings("serial")
public class LabelledPanel extends JPanel {
	private int rows = 0;

	public LabelledPanel() {
		super(new GridBagLayout());
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = rows++;
		c.insets = new Insets(2, 2, 2, 2);
		if (constraints instanceof String || constraints instanceof JLabel) {
			Component label = constraints instanceof JLabel ? (JLabel) constraints
					: new JLabel((String) constraints, SwingConstants.TRAILING);
			c.anchor = label.getAlignmentY() == TOP_ALIGNMENT ? GridBagConstraints.FIRST_LINE_END
					: GridBagConstraints.LINE_END;
			super.addImpl(label, c.clone(), -1);
			c.gridx = 1;
		} else
			c.gridwidth = 2;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		super.addImpl(comp, c, -1);
		// Rows may come after the panel is shown (custom fields read on a thread).
		revalidate();
	}
}
