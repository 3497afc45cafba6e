/*
 * Lists the device's event kinds, each with a short code and a readable description. When the
 * database is first created, each constant is saved as an EventType, and an EventType counts as
 * equal to the constant with the same code.
 */
package data;

/** TovaEvent.java: The kinds of event the test device reports, by their codes. */
public enum TovaEvent {
	TOVA_START("S", "Test started"),
	TOVA_STOP("X", "Test interrupted"),
	TOVA_ERROR("E", "Device error"),
	TOVA_VISUAL_FOCUS("VF", "Visual stimulus off"),
	TOVA_VISUAL_TARGET("VT", "Visual target"),
	TOVA_VISUAL_NONTARGET("VN", "Visual non-target"),
	TOVA_AUDITORY_OFF("AF", "Auditory stimulus off"),
	TOVA_AUDITORY_TARGET("AT", "Auditory target"),
	TOVA_AUDITORY_NONTARGET("AN", "Auditory non-target"),
	TOVA_SWITCH1_DOWN("SD", "Microswitch pressed");

	private final String code;
	private final String description;

	TovaEvent(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
