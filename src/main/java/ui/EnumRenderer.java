package ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer showing a number or an enum constant as the name at that index (ordinal);
 * other values, such as ready-made Strings, show as they are.
 */
@SuppressWarnings("serial")
public class EnumRenderer extends DefaultTableCellRenderer {
	private final String[] names;

	public EnumRenderer(String... names) {
		this.names = names;
	}

	@Override
	protected void setValue(Object value) {
		int index = -1;
		if (value instanceof Number)
			index = ((Number) value).intValue();
		else if (value instanceof Enum)
			index = ((Enum<?>) value).ordinal();
		if (index >= 0 && index < names.length)
			setText(names[index]);
		else
			super.setValue(value);
	}
}
