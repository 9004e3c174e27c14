// Stand-in for the platform's kd.bos.form.control.events.SearchEnterEvent: a search box entered.
package kd.bos.form.control.events;

public class SearchEnterEvent extends java.util.EventObject {
    private String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
