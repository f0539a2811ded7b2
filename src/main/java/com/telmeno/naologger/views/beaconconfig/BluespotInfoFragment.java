/*
 * Shows the details of one beacon, found by the "id" argument, and lets the user edit its short
 * name. onCreateView takes the BluespotController from the hosting MainView before inflating.
 * onViewCreated then finds the beacon in the controller's beacon list and appends its values to
 * the label text already in the layout. The identity rows and the status rows are filled only when
 * the beacon has that data, and the life status also colors its label. saveComments writes an
 * edited name back and persists the list; BluespotInfosDialog's save button calls it.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.BeaconStatus;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.MainView;

import java.util.Date;

public class BluespotInfoFragment extends Fragment {
    private BluespotController mainController;
    /**
     * Found in onViewCreated. saveComments reads it, so that lookup has to have found a beacon
     * first.
     */
    private BeaconDevice beacon;

    private TextView lifeStatusText;
    private TextView numberText;
    private TextView batteryLevelText;
    private TextView majorText;
    private TextView minorText;
    private TextView uuidText;
    private TextView hwText;
    private TextView batteryDateText;
    private TextView lastSeenText;
    private EditText commentsEdit;
    private int getBeaconId()
    {
        // This fragment uses the key "id", while its sibling fragments use "number". getInt falls
        // back to 0 when the key is absent.
        return getArguments().getInt("id");
    }


    public static BluespotInfoFragment newInstance(int beaconId)
    {
        BluespotInfoFragment fragment = new BluespotInfoFragment();
        Bundle args = new Bundle(); //starting the fragment with arguments
        args.putInt("id", beaconId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes only when the text differs from the stored short name, so an unchanged field causes
     * no save and no toast. A change also marks the beacon connected before the whole beacon list
     * is saved.
     */
    public void saveComments()
    {

        if (!commentsEdit.getText().toString().equals(beacon.getShortName()))
        {
            beacon.setShortName(commentsEdit.getText().toString());
            beacon.setConnected(true);
            mainController.getBeaconList().save();
            mainController.getBeaconView().showToast(" Modifications saved !");
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
//Txt fields
        numberText = (TextView) view.findViewById(R.id.number);
        uuidText = (TextView) view.findViewById(R.id.txtUUID);
        majorText = (TextView) view.findViewById(R.id.txtMajor);
        minorText = (TextView) view.findViewById(R.id.txtMinor);
        lifeStatusText = (TextView) view.findViewById(R.id.textLifeStatus);
        batteryLevelText = (TextView) view.findViewById(R.id.textBatteryLvl);
        batteryDateText = (TextView) view.findViewById(R.id.txtBatteryDate);
        hwText = (TextView) view.findViewById(R.id.textHW);
        commentsEdit = (EditText) view.findViewById(R.id.commentsEdit);
        lastSeenText = (TextView) view.findViewById(R.id.lastSeenDate);

        beacon = mainController.getBeaconList().findPackById(getBeaconId());
        if (beacon != null) {
            // Each row keeps its layout text, and the value is appended after a space.
            numberText.setText(numberText.getText().toString() + " " + beacon.getFlags());

            // Without a previous identity, the three identity rows are hidden rather than left
            // showing bare labels.
            if (beacon.getPreviousIdentity() != null) {
                uuidText.setText(uuidText.getText().toString() + " " + beacon.getPreviousIdentity().getUuid());
                majorText.setText(majorText.getText().toString() + " " + beacon.getPreviousIdentity().getMajor());
                minorText.setText(minorText.getText().toString() + " " + beacon.getPreviousIdentity().getMinor());
            } else {
                uuidText.setVisibility(View.GONE);
                majorText.setVisibility(View.GONE);
                minorText.setVisibility(View.GONE);
            }
            if(beacon.getStatus() != null) {
                BeaconStatus beaconStatus = beacon.getStatus();
                // Unlike the other rows, no space is added, so the label runs straight into true
                // or false.
                hwText.setText(hwText.getText().toString() + beacon.getStatus().isActive());
                batteryLevelText.setText(batteryLevelText.getText().toString() + " " + beaconStatus.getBatteryLevel() );
                if (beaconStatus.getDate() != null) {
                    // MONTH_DATE_FORMAT is a static formatter shared from BeaconStatus. Both the
                    // battery date and the last-seen time use it.
                    batteryDateText.setText(batteryDateText.getText().toString() + " " + BeaconStatus.MONTH_DATE_FORMAT.format (beaconStatus.getDate()));
                } else {
                    batteryDateText.setText(batteryDateText.getText().toString() + " " + "UNKNOWN");
                }
                // getLastSeen() is read as epoch milliseconds for Date. Zero or a negative value
                // shows "N/A". This row is filled only when the beacon has a status.
                String lastSeenText = beacon.getLastSeen() > 0 ? BeaconStatus.MONTH_DATE_FORMAT.format(new Date(beacon.getLastSeen())) :  "N/A";
                // The local String above shadows the field, so the TextView is reached through
                // this.
                this.lastSeenText.setText(this.lastSeenText.getText().toString() + lastSeenText);

                if (beaconStatus.getBeacon() != null) {
                    lifeStatusText.setText(beaconStatus.getBeacon().toString());
                    // A life status outside these four cases keeps the layout's background but
                    // still shows its name.
                    switch (beaconStatus.getBeacon()) {
                        case HEALTHY:
                            lifeStatusText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_naocloud));
                            break;
                        case WARNING:
                            lifeStatusText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.orange_naocloud));
                            break;
                        case CRITICAL:
                            lifeStatusText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_naocloud));
                            break;
                        case UNKNOWN:
                            lifeStatusText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
                            break;
                    }
                }
            }
            // The edit box starts with the current short name, which saveComments later compares
            // against.
            commentsEdit.setText(beacon.getShortName());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Fetched here because onViewCreated runs after onCreateView and needs the controller for
        // the beacon lookup.
        mainController = ((MainView)getActivity()).getMainController().getBluespotController();

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bluespot_info_dialog, container, false);
    }


}
