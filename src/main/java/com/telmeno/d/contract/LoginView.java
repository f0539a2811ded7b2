package com.telmeno.d.contract;

import java.util.Collection;

public interface LoginView {

    void showError(String msg);

    void setRememberMe(boolean enable);

    void setUsernameEnabled(boolean enable);

    void setPasswordEnabled(boolean enable);

    void showMessage(String msg);

    void showCode(String code, int id);

    void setLoginEnabled(boolean enable);

    void setSignUpEnabled(boolean enable);

    void setLogoutEnabled(boolean enable);

    void setSpinnerVisible(boolean visible);

    void setRetryEnabled(boolean enable);

    void setTermsAccepted(boolean accepted);

    void clearFields();

    void setHelpVisible(boolean visible);

    void setDarkMode(boolean enabled);

    void setAutoLogin(boolean enabled);

    void setNotificationsEnabled(boolean visible);

    void setOfflineMode(boolean enabled);

    void showAccounts(Collection<String> accounts);

    void setValidationVisible(boolean visible);

    void showProgress(int newProgress, int progressMax);

    void close();

    void setEditable(boolean editable);

    void dismissKeyPopup();

    void showTitle(String s);

    void setDebugMode(boolean debug);

}
