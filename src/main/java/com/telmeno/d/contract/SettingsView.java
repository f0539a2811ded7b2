package com.telmeno.d.contract;

public interface SettingsView {

    void setName(String value);

    void setLabel(String value);

    void setSubtitle(String value);

    void setFlagA(boolean value);

    void setFlagB(boolean value);

    void setIndex(int value);

    void setValue(String value);

    void setActive(boolean value);

    void setTag(String tag);

    void setKey(String key);

    void setHint(String resource);

    void setVisible(boolean visible);

    void setPrefix(String value);

    void setSuffix(String value);

}
