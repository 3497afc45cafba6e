package data;

import java.util.EnumSet;
import java.util.List;

/** Response.java: What happened in the window of one stimulus: the presses, errors and stops. */
public class Response {

	/** The kinds of response a scoring counts. */
	public enum Type {
		/** A target answered in time. */
		CORRECT,
		/** A target not answered. */
		OMISSION,
		/** A non-target answered. */
		COMMISSION,
		/** A first press earlier than the anticipatory cut-off. */
		ANTICIPATORY,
		/** More than one press. */
		MULTIPLE,
		/** The response right after a commission. */
		POSTCOMMISSION
	}

	private final boolean interrupt;
	private final boolean error;
	private final List<Integer> time; // press times in ms from the stimulus onset

	public Response(boolean interrupt, boolean error, List<Integer> time) {
		this.interrupt = interrupt;
		this.error = error;
		this.time = time;
	}

	public List<Integer> getTime() {
		return time;
	}

	public boolean isError() {
		return error;
	}

	public boolean isInterrupt() {
		return interrupt;
	}

	/**
	 * The types of this response to a target or non-target. A first press before the
	 * anticipatory time counts as anticipatory instead of correct or commission.
	 */
	public EnumSet<Type> errors(int anticipatoryTime, boolean target) {
		EnumSet<Type> types = EnumSet.noneOf(Type.class);
		if (time.isEmpty()) {
			if (target)
				types.add(Type.OMISSION);
			return types;
		}
		if (time.size() > 1)
			types.add(Type.MULTIPLE);
		if (time.get(0) < anticipatoryTime)
			types.add(Type.ANTICIPATORY);
		else
			types.add(target ? Type.CORRECT : Type.COMMISSION);
		return types;
	}
}
