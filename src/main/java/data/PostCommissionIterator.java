package data;

import java.util.Iterator;

/** PostCommissionIterator.java: Iterates responses and tells which one follows a commission. */
public class PostCommissionIterator implements Iterator<Response> {
	private final Iterator<Response> responses;
	private final TestPattern pattern;
	private final int anticipatoryTime;
	private int isi = 0;
	private boolean afterCommission = false;
	private boolean postCommission = false;

	public PostCommissionIterator(Iterator<Response> responses, TestPattern pattern,
			int anticipatoryTime) {
		this.responses = responses;
		this.pattern = pattern;
		this.anticipatoryTime = anticipatoryTime;
	}

	public boolean hasNext() {
		return responses.hasNext();
	}

	public Response next() {
		Response r = responses.next();
		postCommission = afterCommission;
		afterCommission = r.errors(anticipatoryTime, pattern.isTarget(isi++))
				.contains(Response.Type.COMMISSION);
		return r;
	}

	/** Whether the response last returned came right after a commission. */
	public boolean isPostCommission() {
		return postCommission;
	}
}
