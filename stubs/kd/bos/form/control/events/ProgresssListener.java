// Stand-in for the host platform, which is not available here: told of a progress bar's tick.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
