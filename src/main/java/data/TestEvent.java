package data;

/** TestEvent.java: An event of a test run, timed in microseconds. */
public class TestEvent {
	private long time;
	private EventType event;

	TestEvent() {
	}

	public TestEvent(long time, EventType event) {
		this.time = time;
		this.event = event;
	}

	public long getTime() {
		return time;
	}

	public EventType getEvent() {
		return event;
	}
}
