/*
 * One listen scheme of the trace config: its id, localized name and description with their
 * language resource ids, whether it is enabled by default, and the form that sets its parameter
 * (blank when it takes none).
 */
package kd.bos.entity.trace.scheme;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 监听方案
 */
public class ListenScheme {

    private final String id;

    private final LocaleString name;

    private final String name_LangResId;

    private final LocaleString desc;

    private final String desc_LangResId;

    private final boolean defSelected;

    private final String settingFormId;

    public ListenScheme(String id, LocaleString name, String name_LangResId, LocaleString desc,
        String desc_LangResId, boolean defSelected, String settingFormId) {
        this.id = id;
        this.name = name;
        this.name_LangResId = name_LangResId;
        this.desc = desc;
        this.desc_LangResId = desc_LangResId;
        this.defSelected = defSelected;
        this.settingFormId = settingFormId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getName_LangResId() {
        return name_LangResId;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public String getDesc_LangResId() {
        return desc_LangResId;
    }

    public boolean isDefSelected() {
        return defSelected;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

}
