// Stand-in for the host platform, which is not available here: the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private Boolean collapse;

    public Boolean getCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
