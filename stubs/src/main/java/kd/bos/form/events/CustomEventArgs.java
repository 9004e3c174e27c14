// Stand-in for the platform's kd.bos.form.events.CustomEventArgs: a custom control event: control key, event name and its argument.
package kd.bos.form.events;

public class CustomEventArgs extends java.util.EventObject {
    private String key;
    private String eventName;
    private String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
