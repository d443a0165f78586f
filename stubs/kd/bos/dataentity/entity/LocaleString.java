// Stand-in for the host platform, which is not available here: a text in Chinese, the only language here.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String zh_CN;

    public LocaleString(String zh_CN) {
        this.zh_CN = zh_CN;
    }

    public String getLocaleValue_zh_CN() {
        return zh_CN;
    }
}
