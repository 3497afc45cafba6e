package data;

/** EventType.java: A stored kind of test event; equal to a TovaEvent of the same code. */
public class EventType {
	private Long id;
	private String code;
	private String description;

	EventType() {
	}

	public EventType(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TovaEvent)
			return code.equals(((TovaEvent) o).getCode());
		return o instanceof EventType && code.equals(((EventType) o).code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
