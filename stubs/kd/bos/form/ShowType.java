// Stand-in for the host platform, which is not available here: where a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
