// Stand-in for the platform's kd.bos.form.events.HyperLinkClickListener: hears hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
