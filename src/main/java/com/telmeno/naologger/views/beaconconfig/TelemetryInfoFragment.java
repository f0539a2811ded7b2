/*
 * Shows a beacon's status JSON as indented text. newInstance stores the beacon's id in the
 * arguments under "number". onCreateView gets the BluespotController from the hosting MainView,
 * looks up the beacon with that id and, if its status JSON is not empty, shows it through
 * formatTelemetry. showTelemetry lets callers replace the text later, once the view exists.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.helpers.TimeUtils;
import com.telmeno.naologger.views.MainView;

import java.util.Date;

/**
 * Fragment showing the telemetry of a Bluespot.
 */
public class TelemetryInfoFragment extends Fragment {

    TextView infoView;
    BluespotController controller;


    /**
     * Reformats JSON one character at a time. Opening brackets go on their own line and add a tab,
     * commas end the line, and closing brackets remove a tab. For example, {"a":1,"b":[2]} becomes
     * "{", a line with a tab and "a":1, a line with a tab and "b":, a tabbed "[", a line with two
     * tabs and 2, a tabbed "]", and finally "}". Brackets and commas inside string values are
     * treated the same way.
     */
    private static String formatTelemetry(String telemtry){
            StringBuilder sb = new StringBuilder();

            String tabs = "";
            for(int i=0;i<telemtry.length();i++){
                char c = telemtry.charAt(i);

                switch (c){
                    case '{':
                    case '[':
                        sb.append("\n" + tabs + c + "\n");
                        tabs += "\t";
                        sb.append(tabs);
                        break;
                    case '}':
                    case ']':
                        // Removing a tab from an empty string leaves it empty, so an extra closing
                        // bracket does not break the indentation.
                        tabs = tabs.replaceFirst("\t", "");
                        sb.append("\n" + tabs + c);
                        break;
                    case ',':
                        sb.append(c + "\n" + tabs);
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }

            // The result is prefixed with the current time in TimeUtils.dateFormat.
            return TimeUtils.dateFormat.format(new Date()) + "\n\n" + sb.toString();
    }





    /**
     * Requires the fragment to have been created by newInstance, because it reads the "number"
     * argument set there.
     */
    private int getNumber() {
        return getArguments().getInt("number");
    }

    public static TelemetryInfoFragment newInstance(int nb) {
        TelemetryInfoFragment f = new TelemetryInfoFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("number", nb);
        f.setArguments(args);

        return f;
    }


    /**
     * Does nothing before onCreateView has bound infoView or when the text is empty, so the
     * previous text stays. The telemetry must not be null, since isEmpty is called on it.
     */
    public void showTelemetry(String telemetry){

        if(infoView!=null && !telemetry.isEmpty()){
            infoView.setText(formatTelemetry(telemetry));
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*
        This is when we can access to views
         */
        BeaconDevice bluespot = controller.getBeaconList().findPackById(getNumber());

        if(bluespot!=null){

            if(!bluespot.getStatusJson().isEmpty()){

            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The object returned by getActivity() must be a MainView, or the cast throws.
        controller =  ((MainView)getActivity()).getMainController().getBluespotController();

        View rootView = inflater.inflate(R.layout.bluespot_telemetry_info, container, false);
        infoView = rootView.findViewById(R.id.actionsTelemetryInfoView);

        // The id comes from the fragment's arguments. If no beacon has that id, or its status JSON
        // is empty, the view keeps the layout's default text.
        BeaconDevice bluespot = controller.getBeaconList().findPackById(getNumber());
        if(bluespot!=null){

            if(!bluespot.getStatusJson().isEmpty()){
                infoView.setText(formatTelemetry(controller.getBeaconList().findPackById(getNumber()).getStatusJson()));

            }

        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
