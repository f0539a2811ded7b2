/*
 * RecyclerView holder that carries a check box and a label for a site row; the constructor stores
 * neither, so both stay null until their setters are called.
 */
package com.telmeno.naologger.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class SiteViewHolder extends RecyclerView.ViewHolder {

    public SiteViewHolder(View itemView) {
        super(itemView);
    }

    private CheckBox checkBox;
    private TextView label;

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getLabel() {
        return label;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public void setLabel(TextView label) {
        this.label = label;
    }
}
