/*
 * Shows a title-less dialog whose content is an HTML string rendered into a TextView. The string
 * is passed to the two-argument constructor and kept in htmlText. onCreateView inflates the
 * layout, drops the window title and passes the string through Html.fromHtml.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.d.presenter.MainController;

@SuppressLint("ValidFragment")
public class EnvironmentInfoDialog extends DialogFragment {

    private TextView infoView;
    /**
     * Markup rendered by onCreateView; it is set only by the two-argument constructor.
     */
    private String htmlText;

    public EnvironmentInfoDialog() {
    }

    public EnvironmentInfoDialog(MainController controller, String html) {
        htmlText = html;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.environment_infos_dialog, container, false);
        // Window features have to be requested before the dialog's content is installed, which
        // DialogFragment does after onCreateView returns, so this call must stay here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        infoView = rootView.findViewById(R.id.textView13);
        infoView.setText(Html.fromHtml(htmlText));


        return rootView;
    }
}
