package com.telmeno.naosdk.api;

/**
 * Answer to a dialog shown through IUIHelper.
 */
public interface ICallback {
    void onSuccess(String result);

    void onFailure(String result);
}
