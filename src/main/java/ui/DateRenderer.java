package ui;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/** Table cell renderer showing a Calendar or Date in the given format. */
@SuppressWarnings("serial")
public class DateRenderer extends DefaultTableCellRenderer {
	private final DateFormat format;

	public DateRenderer(DateFormat format) {
		this.format = format;
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Calendar)
			value = ((Calendar) value).getTime();
		if (value instanceof Date)
			setText(format.format((Date) value));
		else
			super.setValue(value);
	}
}
