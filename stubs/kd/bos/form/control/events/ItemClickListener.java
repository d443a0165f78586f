// Stand-in for the host platform, which is not available here: told of a toolbar item's click.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
