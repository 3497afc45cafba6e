package ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Today's age, as SubjectInfo.ageString writes it ("Xy Ym Zd"), of a birth date value model;
 * empty when there is no birth date. Setting an age in that form sets the birth date that long
 * ago.
 */
@SuppressWarnings("serial")
public class AgeConverter extends AbstractConverter {
	public AgeConverter(ValueModel birthDate) {
		super(birthDate);
	}

	@Override
	public Object convertFromSubject(Object birthDate) {
		return birthDate == null ? "" : SubjectInfo.ageString((Calendar) birthDate);
	}

	public void setValue(Object age) {
		String[] parts = ((String) age).trim().split("[^0-9]+");
		if (parts.length != 3) {
			subject.setValue(null);
			return;
		}
		// The inverse of ageString: months of 1/12 year, days of 1/30 month.
		double years = Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]) / 12.0
				+ Integer.parseInt(parts[2]) / 360.0;
		Calendar birth = new GregorianCalendar();
		birth.setTimeInMillis(birth.getTimeInMillis() - (long) (years / 3.1688765e-11));
		subject.setValue(birth);
	}
}
