// Stand-in for the host platform's event with a JSON source.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {

    public JsonEvent(String eventNumber, String source) {
        super(eventNumber, source);
    }
}
