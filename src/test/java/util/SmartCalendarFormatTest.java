/*
 * Checks SmartCalendarFormat: strict parsing that refuses non-dates, where two-digit years land
 * depending on the number passed to the factory methods, and date-time output that parses back.
 * From the assertions, -1 places a two-digit year in a window ending at or just after the current
 * year. -50 covers at least 49 years back to 40 years ahead. Expected years are computed from the
 * current year, so the tests hold in any year.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SmartCalendarFormatTest {
	/**
	 * The current year, read once, against which the two-digit years are checked.
	 */
	private static final int YEAR = new GregorianCalendar().get(Calendar.YEAR);

	/**
	 * Parses 2 January with a two-digit year. For 2027 this parses "1/2/27" and returns the year
	 * chosen for it.
	 */
	private static int year(SmartCalendarFormat f, int year) throws ParseException {
		return f.parseObject(String.format("1/2/%02d", year % 100)).get(Calendar.YEAR);
	}

	@Test
	public void parsesDatesAndRefusesOtherText() throws ParseException {
		SmartCalendarFormat f = SmartCalendarFormat.getDateInstance(-1);
		assertEquals(new GregorianCalendar(2024, 0, 2), f.parseObject(" 2024-01-02 "));
		assertEquals(new GregorianCalendar(1985, 6, 24), f.parseObject("7/24/1985"));
		// A plain word, a bare number, a bare year, an impossible date and trailing text must all
		// be refused.
		for (String text : new String[] { "Smith", "42", "2024", "2024-02-30", "1/2/2024x" }) {
			try {
				f.parseObject(text);
				fail(text + " taken as a date");
			} catch (ParseException e) {
				// refused, as the search needs
			}
		}
	}

	@Test
	public void twoDigitYearsFallInTheWindow() throws ParseException {
		SmartCalendarFormat search = SmartCalendarFormat.getDateInstance(-1);
		assertEquals(YEAR, year(search, YEAR));
		// With -1, a year two ahead falls a century back. For example, in 2025, 27 becomes 1927.
		assertEquals(YEAR + 2 - 100, year(search, YEAR + 2));
		SmartCalendarFormat test = SmartCalendarFormat.getDateTimeInstance(-50);
		assertEquals(YEAR + 40, test.parseObject(String.format("1/2/%02d 10:30", (YEAR + 40) % 100)).get(Calendar.YEAR));
		assertEquals(YEAR - 49, year(SmartCalendarFormat.getDateInstance(-50), YEAR - 49));
	}

	@Test
	public void dateTimeOutputParsesBack() throws ParseException {
		SmartCalendarFormat f = SmartCalendarFormat.getDateTimeInstance(-50);
		Calendar c = new GregorianCalendar(1999, 11, 31, 23, 59);
		// Formatting and parsing back give a calendar equal to the original, to the minute.
		assertEquals(c, f.parseObject(f.format(c)));
	}
}
