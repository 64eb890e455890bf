// Stand-in for the host platform's business event.
package kd.bos.bec.model;

import java.util.concurrent.atomic.AtomicLong;

public class KDBizEvent {

    private static final AtomicLong IDS = new AtomicLong();

    private final long eventId = IDS.incrementAndGet();

    private final String eventNumber;

    private final String source;

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }
}
