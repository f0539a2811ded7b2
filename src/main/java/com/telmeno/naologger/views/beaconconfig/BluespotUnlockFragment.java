/*
 * Shows the beacon-unlock screen and routes its three buttons to the BluespotController taken from
 * the hosting MainView activity. onCreateView inflates the layout. onViewCreated then finds the
 * title, message and buttons, sets the default message and wires the click listeners, but only on
 * a fresh creation. When a saved state bundle is present it returns early and leaves the
 * controller and every view field null. setInstructions writes into those fields, so it relies on
 * onViewCreated having run without saved state.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.MainView;

import no.nordicsemi.android.dfu.R;

/**
 * This screen unlocks a beacon. The positive button forces the unlock, the negative button drops the
 * selected action and reselects the current beacon, and the scan button starts a scan.
 */
public class BluespotUnlockFragment extends Fragment {

	private BluespotController controller;

	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private Button scanButton;
	

	/**
	 * An empty string leaves that view's current text unchanged, while null is not equal to "" and
	 * so is passed on to setText. For example, setInstructions("", "Scan label") replaces only the
	 * message.
	 */
	public void setInstructions(String title, String msg) {
		if (!"".equals(title)) {
			titleView.setText(title);
		}
		if (!"".equals(msg)) {
			messageView.setText(msg);
		}
	}

	/**
	 * True shows the unlock button; false hides it but keeps its layout space, since INVISIBLE is
	 * used rather than GONE. A call made before the button has been looked up does nothing.
	 */
	public void setUnlockEnabled(boolean mode) {
		if (positiveButton != null) {
			positiveButton.setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public BluespotUnlockFragment() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		// The cast requires the activity to be a MainView, and any other host throws
		// ClassCastException here.
		controller = ((MainView)getActivity()).getMainController().getBluespotController();
		titleView = (TextView) view.findViewById(R.id.title);
		messageView = (TextView) view.findViewById(com.ale.omniaccess.stellarlbs.installer.R.id.message);
		messageView.setText("Scan the label of the beacon using the barcode icon, or type the label manually in the text box above." + 
						    " If the label is not accessible, you can force the unlocking of the beacon (not recommended).");
		positiveButton = (Button) view.findViewById(com.ale.omniaccess.stellarlbs.installer.R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controller != null) {
					// Passing true is the forced unlock that the default message text describes.
					controller.unlockBeacon(true);
				}
			}
		});
		
		negativeButton = (Button) view.findViewById(com.ale.omniaccess.stellarlbs.installer.R.id.negative_button);	
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controller != null) {
					// The current beacon is read after clearSelection. Dropping the action and reselecting
					// happen only if it is still set after clearing.
					controller.clearSelection();
					if (controller.getCurrentBeacon() != null) {
						controller.getCurrentBeacon().clearSelectedAction();
						controller.selectBeacon(controller.getCurrentBeacon());
					}
				}
			}
		});
		
		scanButton = (Button) view.findViewById(com.ale.omniaccess.stellarlbs.installer.R.id.scanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controller != null) {
					// Capture is started through the controller's beacon view, not by this
					// fragment.
					controller.getBeaconView().startCapture();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(com.ale.omniaccess.stellarlbs.installer.R.layout.bluespot_unlock_fragment, container, false);

	}
}
