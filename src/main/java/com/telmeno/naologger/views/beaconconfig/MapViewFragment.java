/*
 * Hosts a NaoMapView and tells the activity, which must implement NaoMapListener, when the map
 * fragment is ready. onCreateView inflates the layout, finds the map view and casts the activity
 * to the listener, calling MainController.restorePreviousState first when there is saved state.
 * onViewCreated calls onMapFragmentReady only when there is no saved state. refresh redraws the
 * map, so it needs onCreateView to have run.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.d.presenter.MainController;
import com.telmeno.naologger.views.NaoMapView;

public class MapViewFragment extends Fragment {
	public interface NaoMapListener {
		void onMapFragmentReady();
	}

	private NaoMapView mapView;
	private NaoMapListener listener;
	private View view;

	public NaoMapView getMapView() {
		return mapView;
	}

	public MapViewFragment() {
		// Required empty public constructor
	}

	public void refresh() {
		mapView.redraw();
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		listener.onMapFragmentReady();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (savedInstanceState != null) {
			MainController.restorePreviousState(getContext());
		}
		view = inflater.inflate(R.layout.map_view_fragment, container, false);
		mapView = (NaoMapView) view.findViewById(R.id.map_view);
		try {
			// The failed cast is rethrown with the activity's name in the message, so the missing
			// interface is named.
			listener = (NaoMapListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement NaoMapListener");
		}
		return view;
	}
}
