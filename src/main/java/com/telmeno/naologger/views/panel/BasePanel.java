/*
 * Holds a host view of type T and a Context, set together by attach, and requires each subclass to
 * push its state to that view through refresh. The activity-result, permission-result and
 * configuration callbacks do nothing here, so subclasses override only the ones they need.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.naologger.views.adapters.StringFilterAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BasePanel<T> {
    protected T view;
    protected Context context;

    /**
     * Copies the choices before sorting, so the caller's collection keeps its order. The sort uses
     * natural String order, which puts uppercase first: "Zeta" comes before "alpha".
     */
    public StringFilterAdapter createListAdapter(Context context, Collection<String> choices) {
        List<String> list = new ArrayList<>(choices);
        Collections.sort(list);
        return new StringFilterAdapter(context, R.layout.main_label_dropdown, list);
    }

    public abstract void refresh();

    public T getView() {
        return view;
    }

    public void attach(T view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * GONE, not INVISIBLE, so a hidden view also gives up its layout space.
     */
    protected void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
