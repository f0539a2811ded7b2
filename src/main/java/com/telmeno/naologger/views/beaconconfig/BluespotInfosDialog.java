/*
 * Shows one beacon in a dialog with three tabs: actions, infos and telemetry. Each tab is created
 * with the same beacon number from this dialog's arguments. onCreateView takes the
 * BluespotController from the hosting MainView, wires the cancel and save buttons, sets up the
 * pager and tabs, and then sets the dialog title. The title is getCustomAdvId() when set, and the
 * beacon's flags otherwise. Save asks the info tab to store its edited name before closing. Cancel
 * closes without saving.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.android.material.tabs.TabLayout;
import com.telmeno.beacon.BeaconDevice;
import com.telmeno.beacon.install.BluespotController;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.adapters.TabPageAdapter;

public class BluespotInfosDialog extends DialogFragment
{
    private BluespotController beaconRepo;
    private BluespotActionsFragment actionsFragment;
    private BluespotInfoFragment infoFragment;
    private TelemetryInfoFragment telemetryFragment;
    private TabPageAdapter pagerAdapter;

    /**
     * References to the child fragments are kept so the save button and updateTelemetry can reach
     * them directly.
     */
    private void setupPager(ViewPager viewPager)
    {
        pagerAdapter = new TabPageAdapter(getChildFragmentManager());
        actionsFragment = BluespotActionsFragment.newInstance(getNumber());
        pagerAdapter.addTab(actionsFragment, "Actions");
        infoFragment = BluespotInfoFragment.newInstance(getNumber());
        pagerAdapter.addTab(infoFragment, "Infos");
        telemetryFragment = TelemetryInfoFragment.newInstance(getNumber());
        pagerAdapter.addTab(telemetryFragment, "Telemetry");
        viewPager.setAdapter(pagerAdapter);
    }


    public static BluespotInfosDialog newInstance(int number)
    {
        BluespotInfosDialog fragment = new BluespotInfosDialog();
        Bundle args = new Bundle(); //starting the fragment with arguments
        args.putInt("number", number);
        fragment.setArguments(args);
        return fragment;
    }

    public int getNumber()
    {
        return getArguments().getInt("number");
    }

    /**
     * Does nothing until setupPager has created the telemetry tab, so a result that arrives
     * earlier is dropped.
     */
    public void updateTelemetry(final String result)
    {
        if (telemetryFragment != null)
            telemetryFragment.showTelemetry(result);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        beaconRepo = ((MainView)getActivity()).getMainController().getBluespotController();

        View view = inflater.inflate(R.layout.bluespot_infos_dialog, container, false);
        Button cancelBtn = (Button) view.findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        Button saveBtn = (Button) view.findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // saveComments reads the beacon and the edit box that the info tab sets in its
                // onViewCreated, so that tab's view has to have been created.
                infoFragment.saveComments();
                dismiss();
            }
        });

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupPager(viewPager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        BeaconDevice beacon = beaconRepo.getBeaconList().findPackById(getNumber());
        // A null or empty getCustomAdvId() falls back to the flags as text; for example, flags 7
        // give the title "7". findPackById has to find the beacon, or this line throws
        // NullPointerException.
        String title = beacon.getCustomAdvId() != null && !beacon.getCustomAdvId().isEmpty() ? beacon.getCustomAdvId() : String.valueOf(beacon.getFlags()) ;
        this.getDialog().setTitle(title);
        return view;
	}

}
