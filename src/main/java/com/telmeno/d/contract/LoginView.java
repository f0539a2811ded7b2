/*
 * Declares the display operations a view implements. They cover visibility toggles for its buttons
 * and icons, label text, errors, choices and focus, the IME action label, and a key popup that can
 * be toggled or dismissed.
 */
package com.telmeno.d.contract;

import java.util.Collection;

public interface LoginView {

    void setLabelText(String msg);

    void setListModeButtonVisible(boolean enable);

    void setCheckedCountVisible(boolean enable);

    void setNeedsAttention(boolean enable);

    void setLabelError(String msg);

    void showColoredLabel(String code, int id);

    void setMoveButtonVisible(boolean enable);

    void setAddButtonVisible(boolean enable);

    void setMenuButtonVisible(boolean enable);

    void setValidButtonVisible(boolean visible);

    void setEditButtonVisible(boolean enable);

    void setLabelBoxVisible(boolean accepted);

    void toggleKeyPopup();

    void setCheckedLogoVisible(boolean visible);

    void setSearchIconVisible(boolean enabled);

    void setHelpButtonVisible(boolean enabled);

    void setGarbageButtonVisible(boolean visible);

    void setEmulateButtonVisible(boolean enabled);

    void setLabelChoices(Collection<String> accounts);

    void setEditIconVisible(boolean visible);

    /**
     * Takes a current count and the maximum it is shown against.
     */
    void showCheckedCount(int newProgress, int progressMax);

    void clearLabelFocus();

    void setBarcodeButtonVisible(boolean editable);

    void dismissKeyPopup();

    void setImeActionLabel(String s);

    void setCancelButtonVisible(boolean debug);

}
