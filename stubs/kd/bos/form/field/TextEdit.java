// Stand-in for the host platform, which is not available here: a text field; the host clicks its button through click().
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
