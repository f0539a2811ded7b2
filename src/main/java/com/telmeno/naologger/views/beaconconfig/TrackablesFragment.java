/*
 * Lists trackables in a RecyclerView and forwards search text to a BeaconEmulatorView presenter.
 * It also implements EmulatorCallbacks for refreshing a row or the whole list, setting the query,
 * showing toasts and returning to the map. onCreateView builds the list and search box through
 * setupViews. Then, if setHost was called, it attaches this fragment and its context to the
 * TrackableListPresenter. onStart starts the presenter.
 */
package com.telmeno.naologger.views.beaconconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.d.contract.BeaconEmulatorView;
import com.telmeno.d.contract.EmulatorCallbacks;
import com.telmeno.d.presenter.MainController;
import com.telmeno.storage.ToastCompat;
import com.telmeno.naologger.views.adapters.TrackableAdapter;
import com.telmeno.naologger.views.panel.TrackableListPresenter;

/**
 * Lists trackables and passes search input to the list presenter. setPresenter must be called
 * before the view is created and before onStart.
 */
public class TrackablesFragment extends Fragment implements EmulatorCallbacks {
	
	private View view;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private TrackableAdapter adapter;
	private TrackableListPresenter host;
	private BeaconEmulatorView presenter;
	private SearchView searchView; 
	
	public TrackablesFragment() { }
	
    private void setupViews(View rootView) {
    	
        recyclerView = (RecyclerView) rootView.findViewById(R.id.trackables_recycler_view);
        // Fixed size lets the RecyclerView skip a full relayout of itself when only the adapter's
        // items change.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The adapter receives the presenter at this point, so a presenter set later is not seen
        // by the adapter.
        adapter = new TrackableAdapter(presenter);
        recyclerView.setAdapter(adapter);
        
        searchView = (SearchView) rootView.findViewById(R.id.trackable_search_view);
        // Expanded but not focusable, with focus cleared, so the search field shows without
        // grabbing focus or raising the keyboard when the list opens.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				presenter.onSearchTextSubmitted(query);
				// Returning false leaves SearchView's default handling in place after the
				// presenter is told.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				presenter.onSearchTextChanged(query);
				return false;
			}
		}); 
    }

    @Override
    public void onStart() {
    	super.onStart();
    	presenter.start();
    }
    
    public void setHost(TrackableListPresenter host) {
    	this.host = host;
    }
    
	@Override
	public void setSearchQuery(String query) {
		// Passing true submits the query, so onSearchTextSubmitted runs as well as the text-change path.
		searchView.setQuery(query, true);
	}

	@Override
	public void refreshRow(int id) {
		// The id is used directly as the adapter position of the row to rebind.
		adapter.notifyItemChanged(id);
	}

	@Override
	public void setPresenter(BeaconEmulatorView presenter) {
		this.presenter = presenter;	
	}

	/**
	 * The cast requires the activity to implement MainController.MainView2, otherwise it throws
	 * ClassCastException.
	 */
	@Override
	public void showMap() {
		((MainController.MainView2) getActivity()).resetUi();
	}

	@Override
	public void showToast(String id) {
		ToastCompat.showCompatToast(getContext(), id, Toast.LENGTH_SHORT);
	}

	@Override
	public void refreshList() {
		// Calls arriving before onCreateView has built the adapter are ignored rather than
		// failing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
   		view = inflater.inflate(R.layout.trackables_list_view, container, false);
 		setupViews(view);
    	// Without a host the fragment is never attached, although the views are still built.
    	if (host != null) { 
    		host.attach(this, this.getContext());
    	}
 		return view;
	}

}
