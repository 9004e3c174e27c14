// Stand-in for the platform's kd.bos.servicehelper.workflow.EventServiceHelper: business events go to their subscribers;
// no subscriber is registered here, so a triggered event is only logged.
package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    private static final Log LOG = LogFactory.getLog(EventServiceHelper.class);

    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        LOG.info("event " + eventNumber + " has no subscriber: " + variables);
    }
}
