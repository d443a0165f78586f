// Stand-in for the host platform, which is not available here: told of a control's click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
