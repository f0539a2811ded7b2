/*
 * Dialog with five checkboxes, each mirroring a global flag held by the DebugSettings or
 * TrackingManager singletons. onCreateView inflates the layout without a title bar and binds the
 * boxes. It then sets their initial state with refreshCheckBoxes, and only after that attaches the
 * listeners. Each listener writes the new checked state straight into its singleton, so a change
 * takes effect without any confirm step. The host, set only through the one-argument constructor,
 * is asked to refresh its logging state on each resume.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.d.presenter.MainController;
import com.telmeno.d.presenter.TrackingManager;
import com.telmeno.naologger.service.DebugSettings;

import java.util.List;

@SuppressLint("ValidFragment")
public class ServicesSettingsFragment extends DialogFragment {

	private CheckBox locationCheckBox;
	private CheckBox geofencingCheckBox;
	private CheckBox analyticsCheckBox;
	private CheckBox reportingCheckBox;
	private CheckBox trackingCheckBox;
	/**
	 * Stays null when the no-argument constructor is used, which is the one the framework uses
	 * when it recreates a fragment; onResume then skips the refresh.
	 */
	private MainController host;

	public ServicesSettingsFragment() {
	}

	public ServicesSettingsFragment(MainController host) { 
		this.host = host;
	}
	
	/**
	 * Four boxes depend on the current site's tags. When the tag is absent the box is disabled and
	 * its checked state is left as the layout defines it; when present it is checked from its
	 * flag. The geofencing box reads and writes DebugSettings.verbose. The reporting box is set
	 * from its flag whatever the tags are.
	 */
	private void refreshCheckBoxes() {
		List<String> checkList = SiteRegistry.getInstance().getCurrentSite().getTags();
		if (!checkList.contains(PositioningConfig.bluetoothBeacons)) {
			locationCheckBox.setEnabled(false);
		} else {
			locationCheckBox.setChecked(DebugSettings.getInstance().bleEnabled);
		}
		if (!checkList.contains(PositioningConfig.analytics)) {
			analyticsCheckBox.setEnabled(false);
		} else {
			analyticsCheckBox.setChecked(DebugSettings.getInstance().traceEnabled);
		}
		if (!checkList.contains(PositioningConfig.geoNotification)) {
			geofencingCheckBox.setEnabled(false);
		} else {
			geofencingCheckBox.setChecked(DebugSettings.getInstance().verbose);
		}
		if (!checkList.contains(PositioningConfig.peopleTracking)) {
			trackingCheckBox.setEnabled(false);
		} else {
			trackingCheckBox.setChecked(TrackingManager.getInstance().isEnabled());
		}
		reportingCheckBox.setChecked(DebugSettings.getInstance().beaconReportingEnabled);
	}
	

	@Override
	public void onResume() {
		// The host's logging state, when a host is set, is refreshed before the dialog resumes.
		if (host != null) {
			host.refreshLoggingState();
		}
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.services_settings_dialog, container, false);
		// Window features must be requested before the dialog's content view is installed, which
		// is why this happens here rather than later.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		locationCheckBox = (CheckBox)view.findViewById(R.id.location_checkbox);
		geofencingCheckBox = (CheckBox)view.findViewById(R.id.geofencing_checkbox);
		reportingCheckBox = (CheckBox)view.findViewById(R.id.reporting_checkbox);
		analyticsCheckBox = (CheckBox)view.findViewById(R.id.analytics_checkbox);
		trackingCheckBox = (CheckBox)view.findViewById(R.id.tracking_checkbox);
		// Called before the listeners are attached, so the initial setChecked calls do not fire
		// them and write the same values back.
		this.refreshCheckBoxes();
		locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 DebugSettings.getInstance().bleEnabled = isChecked;
		     }
		});
		geofencingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 DebugSettings.getInstance().verbose = isChecked;
		     }
		});
		analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	DebugSettings.getInstance().traceEnabled = isChecked;
		     }
		});
		reportingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 DebugSettings.getInstance().beaconReportingEnabled = isChecked;
		     }
		});
		trackingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 TrackingManager.getInstance().setEnabled(isChecked);
		     }
		});
 		return view;
	}

}
