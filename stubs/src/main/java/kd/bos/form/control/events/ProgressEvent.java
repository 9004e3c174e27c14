// Stand-in for the platform's kd.bos.form.control.events.ProgressEvent: a progress bar tick: the listener sets the percent and text.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
