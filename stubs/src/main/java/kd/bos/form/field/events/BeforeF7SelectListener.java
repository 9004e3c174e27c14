// Stand-in for the platform's kd.bos.form.field.events.BeforeF7SelectListener: hears that a basedata field is about to open its selection list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
