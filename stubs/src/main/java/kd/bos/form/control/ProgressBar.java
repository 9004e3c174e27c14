// Stand-in for the platform's kd.bos.form.control.ProgressBar: started and stopped by plugins; while it runs, the host ticks it,
// firing onProgress on its listeners as the page's polling would, until the bar reaches 100 percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Label {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private volatile boolean running;
    private int percent;
    private String percentText;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void run(boolean run) {
        running = run;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        record("percent", percent);
    }

    public void setPercent(int percent, String text) {
        setPercent(percent);
        this.percentText = text;
        record("text", text);
    }

    public int getPercent() {
        return percent;
    }

    public String getPercentText() {
        return percentText;
    }

    /** One poll of the page: each listener sets the progress and text; a bar at 100 percent stops polling. */
    public ProgressEvent tick() {
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        if (percent >= 100) {
            running = false;
            return event;
        }
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        if (event.getText() != null) {
            percentText = event.getText();
        }
        record("percent", percent);
        if (percent >= 100) {
            running = false;
        }
        return event;
    }
}
