// Stand-in for the host platform, which is not available here: a progress bar that, once started, the host ticks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The host's poll: a started bar tells its listeners. */
    public void tick() {
        if (started) {
            ProgressEvent event = new ProgressEvent(this);
            progressListeners.forEach(listener -> listener.onProgress(event));
        }
    }
}
