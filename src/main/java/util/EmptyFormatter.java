package util;

import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * A text field formatter through a Format, where empty text stands for null and null shows as
 * empty text.
 */
@SuppressWarnings("serial")
public class EmptyFormatter extends JFormattedTextField.AbstractFormatter {
	private final Format format;

	public EmptyFormatter(Format format) {
		this.format = format;
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		if (text == null || text.trim().length() == 0)
			return null;
		return format.parseObject(text.trim());
	}

	@Override
	public String valueToString(Object value) {
		return value == null ? "" : format.format(value);
	}
}
