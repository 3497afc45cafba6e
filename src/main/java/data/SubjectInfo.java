package data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Encapsulate subject info with standard fields.
 *
 */
@Bound
public class SubjectInfo extends BeanEventAspect.BoundBean {
	private Long subjectid;
	private Integer subject;
	private String first;
	private String last;
	private Calendar birthDate;
	// Defaults to male when not set explicitly.
	private boolean male = true;
	// Field definition -> value
	private Map<FieldDef, String> customFields;

	public Long getId() {
		return subjectid;
	}

	public void setSubject(Integer subject) {
		this.subject = subject;
	}

	public Integer getSubject() {
		return subject;
	}

	public void setFirstName(String first) {
		this.first = first;
	}

	public String getFirstName() {
		return first;
	}

	public void setLastName(String last) {
		this.last = last;
	}

	public String getLastName() {
		return last;
	}

	public void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}

	public Calendar getBirthDate() {
		return birthDate;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

	public boolean isMale() {
		return male;
	}

	/**
	 * Map of custom field values by field definition.
	 */
	public void setCustomFields(Map<FieldDef, String> customFields) {
		this.customFields = customFields;
	}

	public Map<FieldDef, String> getCustomFields() {
		return customFields;
	}

	public void setName(String fullName) {
		// fullName must not be null.
		fullName = fullName.trim();
		// Check for last name, first name
		String[] parts = fullName.split(",");
		// NOTE: last name may be empty.
		if (parts.length > 1) {
			setLastName(parts[0].trim());
			setFirstName(parts[1].trim());
			return;
		}
		parts = fullName.split("[ \t]+");
		int last = parts.length - 1;
		// "Mary Ann Lee" gives first "Mary Ann" and last "Lee"; a single word sets only the last
		// name.
		if (last > 0) {
			StringBuffer firstNames = new StringBuffer(parts[0]);
			for (int i = 1; i < last; i++) {
				firstNames.append(' ').append(parts[i]);
			}
			setFirstName(firstNames.toString());
		} else
			setFirstName(null);
		// Blank input splits to one empty part, so both names end up null.
		if (parts[last].length() > 0)
			setLastName(parts[last]);
		else
			setLastName(null);
	}

	/**
	 * Null parts are skipped, but empty strings are still joined. "Smith, John" comes back as
	 * "John Smith".
	 */
	public String getName() {
		List<String> names = new ArrayList<String>();
		String first = getFirstName();
		if (first != null)
			names.add(first);
		String last = getLastName();
		if (last != null)
			names.add(last);
		if (names.size() == 0)
			return "";
		StringBuffer fullName = new StringBuffer(names.get(0));
		for (int i = 1; i < names.size(); i++) {
			fullName.append(' ').append(names.get(i));
		}
		return fullName.toString();
	}

	/**
	 * Convenience method calls getAge(Calendar, Calendar) with the current date
	 * as an argument and this subjects birth date.
	 * @return the number of years elapsed since the subjects birth
	 * as a floating point number
	 */
	public double getAge() {
		return getAge(new GregorianCalendar());
	}
	
	/**
	 * Convenience method calls getAge(Calendar, Calendar) with this subjects
	 * birth date and the given argument.
	 * @param now A Calendar that is the date at which to calculate age
	 * @return the number of years elapsed since the subjects birth
	 * as a floating point number
	 */	public double getAge(Calendar now) {
		return getAge(now, getBirthDate());
	}
	
	/**
	 * Calculates the difference in years between two dats
	 * @param now The date to claculate age at (often today)
	 * @param then past date
	 * @return Age in years as double
	 */
	public static double getAge(Calendar now, Calendar then) {
		// A missing birth date yields age 0 rather than an exception.
		if (then == null) return 0;
		// A birth date later than now gives a negative age, with no clamping.
		return getAge(now.getTimeInMillis(), then.getTimeInMillis());
	}
	
	/**
	 * Claculate the difference in years between two dates
	 * @param now date to calculate age at
	 * @param then past date
	 * @return Age in years as double
	 */
	public static double getAge(long now, long then) {
		//Milliseconds * (years/milliseconds)
		return ((now - then) * 3.1688765e-11);
	}
	
	/**
	 * Convenence method to get an age as a string
	 * @param age an age in years
	 * @return age as a string {@code Xy Ym Zd}
	 */
	public static String ageString(double age) {
		// Casts truncate toward zero, so a negative age gives negative parts.
		int yrs = (int)age;
		age -= yrs;
		int months = (int)(age * 12);
		age *= 12;
		age -= months;
		// Months are treated as 30 days and rounded, so a remainder near a full month can show as
		// 30d. Example: 2.25 gives 2y 3m 0d.
		int days = (int)Math.round(age * 30);
		return String.format("%dy %dm %dd", yrs, months, days);
	}
	
	/**
	 * Get age for a given date accodring to
	 * the current system ate
	 * @param birth The birth date
	 * @return The age as a string
	 */
	public static String ageString(Calendar birth) {
		return ageString(getAge(new GregorianCalendar(), birth));
	}

	/** Stored subjects are equal when their ids are, wherever they were loaded. */
	@Override
	public boolean equals(Object o) {
		return o == this || (subjectid != null && o instanceof SubjectInfo
				&& subjectid.equals(((SubjectInfo) o).subjectid));
	}

	@Override
	public int hashCode() {
		return subjectid == null ? System.identityHashCode(this) : subjectid.hashCode();
	}

}
