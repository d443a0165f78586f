// Stand-in for the host platform, which is not available here: texts kept for one page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
