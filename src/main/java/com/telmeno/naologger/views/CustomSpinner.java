/*
 * Spinner whose extra listener is called on every setSelection, even when the position does not
 * change.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {
    AdapterView.OnItemSelectedListener itemSelectedListener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // The listener receives a null parent and view and id 0, so it can rely only on the
        // position.
        if (itemSelectedListener != null)
            itemSelectedListener.onItemSelected(null, null, position, 0);
    }

}
