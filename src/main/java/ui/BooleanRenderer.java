package ui;

import javax.swing.table.DefaultTableCellRenderer;

/** Table cell renderer showing a Boolean as one of two texts; other values show as they are. */
@SuppressWarnings("serial")
public class BooleanRenderer extends DefaultTableCellRenderer {
	private final String trueText;
	private final String falseText;

	public BooleanRenderer(String trueText, String falseText) {
		this.trueText = trueText;
		this.falseText = falseText;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Boolean)
			setText((Boolean) value ? trueText : falseText);
		else
			super.setValue(value);
	}
}
