// Stand-in for the host platform, which is not available here: a toolbar whose items the host clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The host's click on one item of this toolbar. */
    public void click(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        itemClickListeners.forEach(listener -> listener.itemClick(event));
    }
}
