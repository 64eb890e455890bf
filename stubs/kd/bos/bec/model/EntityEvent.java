// Stand-in for the host platform's entity event: the business keys are the bills' ids.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final List<String> businesskeys;

    public EntityEvent(String eventNumber, List<String> businesskeys) {
        super(eventNumber, String.join(",", businesskeys));
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
