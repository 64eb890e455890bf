// Stand-in for the host platform's business-event service: logs each triggered event in the store (bec_event) and
// hands events to the handlers that plugins.properties subscribes to their number (event.<number>).
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Plugins;
import kd.bos.host.Store;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String source) {
        DynamicObject log = new DynamicObject("bec_event");
        log.set("number", eventNumber);
        log.set("source", source);
        Store.save(log);
        raise(new JsonEvent(eventNumber, source));
    }

    public static void raise(KDBizEvent event) {
        List<IEventServicePlugin> handlers = Plugins.create("event." + event.getEventNumber());
        handlers.forEach(h -> h.handleEvent(event));
    }
}
