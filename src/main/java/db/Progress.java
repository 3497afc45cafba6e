package db;

/** Progress.java: Shows how far a long piece of work, such as a schema upgrade, has got. */
public interface Progress {
	/** Starts a phase of the given number of steps. */
	void startPhase(String phase, int steps);

	/** Tells what is being done now; each note is one step. */
	void setNote(String note);
}
