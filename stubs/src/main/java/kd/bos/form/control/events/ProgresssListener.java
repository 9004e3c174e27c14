// Stand-in for the platform's kd.bos.form.control.events.ProgresssListener: hears progress bar ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
