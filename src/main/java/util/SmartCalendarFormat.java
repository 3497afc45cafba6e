package util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A Format that gives and parses Calendars, and reads dates in several common ways.
 *
 * The int passed to the factories is either a DateFormat style (FULL, LONG, MEDIUM, SHORT), or
 * a negative number -n. A style sets the output form, and two-digit years parse the
 * SimpleDateFormat way (from 80 years ago to 20 years ahead). A negative -n gives the SHORT form
 * and puts two-digit years in the 100 years that end n years from now: -1 from 99 years ago
 * up to next year (dates searched for), -50 within 50 years either way (test dates).
 *
 * The output always shows four-digit years. Parsing is strict (no 30 February) and takes the
 * whole text, in any of: the locale's short, medium and long forms, yyyy-M-d and M/d/yy (with
 * two or four digit years); a date-time instance also wants a time after the date, as the
 * locale writes it or as H:mm[:ss]. Anything else, such as a name or a plain number, is refused
 * with a ParseException.
 */
@SuppressWarnings("serial")
public class SmartCalendarFormat extends Format {
	private static final int[] STYLES = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG };
	private static final String[] TIMES = { "H:mm", "H:mm:ss" };

	private final String output;
	private final List<String> patterns = new ArrayList<String>();
	/** Start of the two-digit-year window, or null for SimpleDateFormat's own. */
	private final Date yearStart;

	private SmartCalendarFormat(String output, int style) {
		this.output = output.replaceAll("(?<!y)yy(?!y)", "yyyy");
		if (style < 0) {
			Calendar start = new GregorianCalendar();
			start.add(Calendar.YEAR, -style - 100);
			yearStart = start.getTime();
		} else
			yearStart = null;
	}

	public static SmartCalendarFormat getDateInstance(int style) {
		SmartCalendarFormat f = new SmartCalendarFormat(pattern(DateFormat.getDateInstance(outputStyle(style))), style);
		f.patterns.addAll(datePatterns());
		return f;
	}

	public static SmartCalendarFormat getDateTimeInstance(int style) {
		int s = outputStyle(style);
		SmartCalendarFormat f = new SmartCalendarFormat(pattern(DateFormat.getDateTimeInstance(s, s)), style);
		for (int st : STYLES)
			f.patterns.add(pattern(DateFormat.getDateTimeInstance(st, st)));
		List<String> times = new ArrayList<String>();
		for (String t : TIMES)
			times.add(t);
		times.add(pattern(DateFormat.getTimeInstance(DateFormat.SHORT)));
		times.add(pattern(DateFormat.getTimeInstance(DateFormat.MEDIUM)));
		for (String d : datePatterns())
			for (String t : times)
				f.patterns.add(d + " " + t);
		return f;
	}

	private static int outputStyle(int style) {
		return style < 0 ? DateFormat.SHORT : style;
	}

	private static String pattern(DateFormat format) {
		return ((SimpleDateFormat) format).toPattern();
	}

	private static List<String> datePatterns() {
		List<String> dates = new ArrayList<String>();
		for (int style : STYLES)
			dates.add(pattern(DateFormat.getDateInstance(style)));
		dates.add("yyyy-M-d");
		dates.add("M/d/yy");
		return dates;
	}

	private SimpleDateFormat make(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		if (yearStart != null)
			f.set2DigitYearStart(yearStart);
		return f;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (!(obj instanceof Calendar))
			throw new IllegalArgumentException("Cannot format " + obj + " as a date");
		return make(output).format(((Calendar) obj).getTime(), toAppendTo, pos);
	}

	/** Parses the text from pos on; only a pattern that takes all the rest counts. */
	@Override
	public Calendar parseObject(String source, ParsePosition pos) {
		for (String p : patterns) {
			ParsePosition at = new ParsePosition(pos.getIndex());
			// With yy, SimpleDateFormat reads two digits through the window and longer years as
			// written, so each pattern takes both.
			Date d = make(p.replaceAll("y+", "yy")).parse(source, at);
			if (d != null && at.getIndex() == source.length()) {
				pos.setIndex(source.length());
				Calendar c = new GregorianCalendar();
				c.setTime(d);
				return c;
			}
		}
		pos.setErrorIndex(pos.getIndex());
		return null;
	}

	@Override
	public Calendar parseObject(String source) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Calendar c = parseObject(source.trim(), pos);
		if (c == null)
			throw new ParseException("Not a date: " + source, 0);
		return c;
	}
}
