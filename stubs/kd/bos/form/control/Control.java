// Stand-in for the host platform, which is not available here: a control of a form, clicked by the host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The host's click on this control. */
    public void click() {
        EventObject event = new EventObject(this);
        clickListeners.forEach(listener -> listener.click(event));
    }
}
