package data;

/** Medication.java: A medication the subject took, with its dose. */
public class Medication {
	private String name;
	private String dose;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDose(String dose) {
		this.dose = dose;
	}

	public String getDose() {
		return dose;
	}
}
