/*
 * Reports each finished edit of one EditText to a listener, together with the field it came from.
 */
package com.telmeno.naologger.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that passes the field and its new text to a listener after every change.
 */
public class TextChangeWatcher implements TextWatcher {

    /**
     * The field is passed along so that one listener can tell several watched fields apart.
     */
    public interface TextChangeListener {
        void onTextChanged(EditText view, String newText);
    }

    private final EditText view;
    private final TextChangeListener listener;

    public TextChangeWatcher(EditText view, TextChangeListener listener) {
        this.view = view;
        this.listener = listener;
    }

    /**
     * Nothing is done before a change; only afterTextChanged reports.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener receives the whole current text as a String, not the changed range.
        listener.onTextChanged(view, s.toString());
    }
}
