/*
 * Edits the BLE connection settings held by the BeaconConfManager. onCreate takes the manager from
 * the hosting MainView. onViewCreated fills each text field and checkbox from getBleSettings().
 * The save button checks the fields, builds a new BLESettings from them, and hands it back with
 * setBleSettings before closing. Empty fields or text that does not parse keep the dialog open and
 * show a toast. Cancel closes it without writing anything. Touches outside the dialog do not
 * dismiss it.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.BeaconConfManager;
import com.telmeno.storage.ToastCompat;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.BLESettings;

public class BeaconSettingsDialog extends DialogFragment {

    private BeaconConfManager settingsProvider;
    private EditText rwTimeOutEdit;
    private EditText maxConnTriesEdit;
    private EditText connTimeOutEdit;
    private EditText simultConnEdit;
    private EditText serviceDiscoverEdit;
    private CheckBox autoConnectCheck;
    private CheckBox mainThreadCheck;
    private CheckBox scanOnConnectCheck;
    private EditText rssiThresholdEdit;
    private Button saveButton;
    private Button cancelButton;


    /**
     * True only when all six text fields hold at least one character. Whether the text parses as a
     * number is found out later, in buildSettings.
     */
    private boolean areFieldsFilled(){
        return (!rwTimeOutEdit.getText().toString().isEmpty() && !maxConnTriesEdit.getText().toString().isEmpty()  && !connTimeOutEdit.getText().toString().isEmpty()
                && !simultConnEdit.getText().toString().isEmpty() && !serviceDiscoverEdit.getText().toString().isEmpty()
                && !rssiThresholdEdit.getText().toString().isEmpty());
    }

    /**
     * Parses every text field. Text that is not a number, or is out of range for its type, throws
     * NumberFormatException, which the save handler catches. The simultaneous-connections field is
     * parsed as a short, so "40000" fails even though it is a whole number.
     */
    private BLESettings buildSettings() {
        int rwTimeOut = Integer.valueOf(this.rwTimeOutEdit.getText().toString());
        int maxConnTries = Integer.valueOf(this.maxConnTriesEdit.getText().toString());
        int connTimeOut = Integer.valueOf(this.connTimeOutEdit.getText().toString());
        short maxSimultConn = Short.valueOf(this.simultConnEdit.getText().toString());
        int servicesTimeOut = Integer.valueOf(this.serviceDiscoverEdit.getText().toString());
        int rssiThreshold = Integer.valueOf(this.rssiThresholdEdit.getText().toString());
        boolean isAutoConnect = this.autoConnectCheck.isChecked();
        boolean isExecuteOnMainThread = this.mainThreadCheck.isChecked();
        boolean stopScanOnConnection = this.scanOnConnectCheck.isChecked();

        // The argument order differs from the field order: the read/write, connection and
        // service-discovery timeouts come first, then the maximum tries. The four literal numbers
        // fill constructor slots this dialog does not show. A save always writes these literals,
        // whatever the previous settings held.
        return new BLESettings(rwTimeOut, connTimeOut, servicesTimeOut,maxConnTries, isAutoConnect,
                isExecuteOnMainThread, maxSimultConn, stopScanOnConnection,
                2000, 500,
                50, 30000, rssiThreshold);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // settingsProvider is assigned in onCreate and dereferenced here, so onCreate must have run before the
        // view is created.
        BLESettings settings = settingsProvider.getBleSettings();
        rwTimeOutEdit = (EditText) view.findViewById(R.id.rwTimeOutEditTxt);
        // Each number becomes text by concatenation with an empty string; for example, 5000 shows
        // as "5000".
        rwTimeOutEdit.setText(settings.getReadWriteTimeOut() + "");

        maxConnTriesEdit = (EditText) view.findViewById(R.id.maxConnTriesEditText);
        maxConnTriesEdit.setText(settings.getMaxConnectionsTries() + "");

        connTimeOutEdit = (EditText) view.findViewById(R.id.connTimeOutEditText);
        connTimeOutEdit.setText(settings.getConnectionTimeOut() + "");

        simultConnEdit = (EditText) view.findViewById(R.id.simultConnEditText);
        simultConnEdit.setText(settings.getMaxSimultaneousConnections() + "");

        serviceDiscoverEdit = (EditText) view.findViewById(R.id.serviceDiscoverEditText);
        serviceDiscoverEdit.setText(settings.getServicesDiscoveringTimeOut() + "");

        rssiThresholdEdit = (EditText) view.findViewById(R.id.rssiThreshold);
        rssiThresholdEdit.setText(settings.getConnectionRssiThreshold() + "");

        autoConnectCheck = (CheckBox) view.findViewById(R.id.checkAutoconnect);
        autoConnectCheck.setChecked(settings.getIsAutoConnect());

        mainThreadCheck = (CheckBox) view.findViewById(R.id.checkMainThread);
        mainThreadCheck.setChecked(settings.getIsExecutedOnMainThread());

        scanOnConnectCheck = (CheckBox) view.findViewById(R.id.scanOnConnectioChkBxn);
        scanOnConnectCheck.setChecked(settings.getStopScanOnConnection());

        saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order in the handler: the empty-field check first, then parsing and storing.
                // dismiss runs only after setBleSettings returns without a parse error.
                if(areFieldsFilled()) {
                    try {
                        settingsProvider.setBleSettings(buildSettings());
                    } catch (NumberFormatException e) {
                        ToastCompat.showCompatToast(getContext(), "Please enter valid numbers", Toast.LENGTH_LONG);
                        return;
                    }
                    dismiss();
                }else {
                    ToastCompat.showCompatToast(getContext(), "Please complete all fields", Toast.LENGTH_LONG);
                }
            }
        });
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a MainView host; any other activity makes it throw ClassCastException.
        settingsProvider = ((MainView)getActivity()).getMainController().getBluespotController().getConfigurator();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getDialog() is set here because the fragment is shown as a dialog. With this flag off, a
        // tap outside does not throw away the edited fields.
        this.getDialog().setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.beacon_conf_settings, container, false);

    }
}
