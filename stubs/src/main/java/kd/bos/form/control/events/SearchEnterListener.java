// Stand-in for the platform's kd.bos.form.control.events.SearchEnterListener: hears search boxes.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
