package ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows a Calendar value model as a Date, for components formatting with a DateFormat.
 */
@SuppressWarnings("serial")
public class CalendarConverter extends AbstractConverter {
	public CalendarConverter(ValueModel calendar) {
		super(calendar);
	}

	@Override
	public Object convertFromSubject(Object value) {
		return value == null ? null : ((Calendar) value).getTime();
	}

	public void setValue(Object date) {
		Calendar c = null;
		if (date != null) {
			c = new GregorianCalendar();
			c.setTime((Date) date);
		}
		subject.setValue(c);
	}
}
