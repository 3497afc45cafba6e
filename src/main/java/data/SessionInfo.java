package data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** SessionInfo.java: A numbered session of a subject on a date, with custom field values. */
@Bound
public class SessionInfo extends BeanEventAspect.BoundBean {
	private Long sessionid;
	private int session;     // session number, 0 until saved
	private Calendar date;
	private SubjectInfo subject;
	// Field definition -> value
	private Map<FieldDef, String> customFields = new HashMap<FieldDef, String>();

	public Long getId() {
		return sessionid;
	}

	public void setSession(int session) {
		this.session = session;
	}

	public int getSession() {
		return session;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public Calendar getDate() {
		return date;
	}

	public void setSubject(SubjectInfo subject) {
		this.subject = subject;
	}

	public SubjectInfo getSubject() {
		return subject;
	}

	public void setCustomFields(Map<FieldDef, String> customFields) {
		this.customFields = customFields;
	}

	public Map<FieldDef, String> getCustomFields() {
		return customFields;
	}
}
