package data;

/**
 * FieldDef.java: Definition of a custom subject or session field. Stored under the entity names
 * SubjectFieldDef and SessionFieldDef; equal definitions have equal names.
 */
public class FieldDef {
	private Long id;
	private String name;
	private boolean personal;

	FieldDef() {
	}

	public FieldDef(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Protected health information, left out when exports remove it. */
	public void setPersonal(boolean personal) {
		this.personal = personal;
	}

	public boolean isPersonal() {
		return personal;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FieldDef && name != null && name.equals(((FieldDef) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
