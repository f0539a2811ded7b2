/*
 * Drives the map view for the current floor and follows positions from a LocationDispatcher it
 * subscribes to on construction. A floor change runs setFix, setFixAnimated, applyFix, then
 * loadMapAsync, which loads map files on the IO pool. The main executor then calls onMapReady to
 * refresh the view, label and floor buttons, center on first load and run any pending task. loaded
 * stays false during a load, so applyFix ignores other floors until the load ends. setMapControls
 * must be called before refreshView or any overlay call.
 */
package com.telmeno.d.presenter;

import android.os.Handler;
import android.os.Looper;

import com.telmeno.beacon.Building;
import com.telmeno.beacon.Edge;
import com.telmeno.beacon.FloorNode;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.Vertex;
import com.telmeno.d.d.bluespot.ProjectedNode;
import com.telmeno.d.d.bluespot.WorldFileMapLayer;
import com.telmeno.concurrent.ThreadPools;
import com.telmeno.beacon.install.MapController;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.storage.FileUtils;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.panel.MapControlsPanel;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.ArrayList;

public class NaoMapController implements LocationListener2
{
	private FloorNode currentFix = null;
	private NaoMapView mapView;
	private MapControlsPanel overlay;
	private MapEditor model;
	private LocationDispatcher locator;
	private MainController.MainView2 host;
	private boolean loaded = false;
	/**
	 * When true, the next onMapReady centers the view.
	 */
	private boolean firstLoad = true;
	private boolean cameraLocked = false;
	private Runnable whenLoaded;
	
	public NaoMapController(MainController.MainView2 host, MapEditor model, LocationDispatcher locator)
	{
		this.host = host;
		mapView = host.getMapView();
		mapView.setNaoMapController(this);
		this.model = model;
		model.setHost(this);
		
		// listen for locations
		this.locator = locator;
		locator.addListener(this);
	}

	private void applyFix(FloorNode fix)
	{
		// A floor is taken when the previous load is done or none exists yet. One arriving
		// mid-load is dropped, not queued.
		if (fix != null && (loaded || getCurrentFloor() == null))
		{
			currentFix = fix;
			loaded = false;
			loadMapAsync();
		}
	}

	private void updateFixLabel()
	{
		overlay.setFloorLabel(currentFix.getFloorLevel() + "");
	}
	
	public void nextFix()
	{
		selectFix(true);
	}

	public void pauseMap()
	{
		mapView.redraw();
	}

	public void clearMapFlags()
	{
		NaoSettings.getInstance().rotationEnabled = false;
		mapView.resetRotation();
		NaoSettings.getInstance().compassEnabled = false;
	}
	
	public void moveOverlay(float deltaX, float deltaY)
	{
		overlay.rotateOrientation(deltaX, deltaY);
	}
	
	public void setCameraLocked(boolean lock)
	{
		cameraLocked = lock;
	}
	
	public void setMapControls(MapControlsPanel overlay)
	{
		this.overlay = overlay;
	}
	
	public void setStatusText(String text)
	{
		if (!"Learning".equals(host.getCurrentModeName()))
		{
			overlay.setLockBackground(text);
		}
	}
	
	public void stopSelection()
	{
		overlay.showMapControls();
	}

	public void hideOverlay()
	{
		setOverlayVisible(false);
	}

	public void notifyFixChanged()
	{
		model.loadFloor(currentFix);
	}

	public void centerOnFix()
	{
		mapView.resetZoom();
	}
	
	public void zoomIn()
	{
		mapView.zoomIn();
	}
	
	public void zoomOut()
	{
		mapView.zoomOut();
	}
	
	@Override
	public void onLocationChanged(PositionFix mFix)
	{
		if (mFix != null && NaoSettings.getInstance().followLocation)
		{
			final GeoPoint point = new GeoPoint(mFix.getLongitude(), mFix.getLatitude(), mFix.getAltitude());
			// Floors are compared by reference, and only a different nearest floor starts a load.
			// The fix is passed to the map view afterwards even when it is null or following is
			// off.
			if(getCurrentFloor() != point.findNearest())
			{
				setFix(point.findNearest());
			}
		}
		
		mapView.dispatchTap(mFix);
	}
	
	public void setFix(FloorNode fix)
	{
		setFixAnimated(fix, false);
	}
	
	public void setFixAnimated(final FloorNode fix, boolean animate)
	{
		if (currentFix != fix)
		{
			// Once an animated call sets firstLoad, it stays true until onMapReady clears it.
			firstLoad = firstLoad || animate;
			applyFix(fix);
		}
	}
	
	public void setOverlayVisible(boolean visible)
	{
		overlay.setLockChecked(visible);
	}
	
	public void refreshView()
	{
		updateFixButtons();
		mapView.updateLocation(currentFix);
		notifyFixChanged();
		updateFixLabel();
	}
	
	public void updateButtons(boolean m, boolean p)
	{
		if (m)
		{
			overlay.showPrevFloor();
		}
		else
		{
			overlay.hidePrevFloor();
		}
		if (p)
		{
			overlay.showNextFloor();
		}
		else
		{
			overlay.hideNextFloor();
		}
	}
	
	/**
	 * With a node selected, previous shows if any neighbor is lower by more than
	 * GeoPoint.TOLERANCE, and next shows if any is higher. With nothing selected both show; with
	 * only an edge selected both hide.
	 */
	public void updateMarkers()
	{
		boolean pHigh = false;
		boolean pLow = false;
		
		Vertex node = getModel().getSelectedNode();
		Edge selectedEdge = getModel().getSelectedEdge();
		
		if (node != null)
		{
			for (Vertex n : node.getNeighbors())
			{
				double dif = n.getPosition().getAltitude() - node.getPosition().getAltitude();
				if (dif > GeoPoint.TOLERANCE)
				{
					pHigh = true;
				}
				else if (dif < -GeoPoint.TOLERANCE)
				{
					pLow = true;
				}
			}
		}
		else if (selectedEdge == null)
		{
			pLow = true;
			pHigh = true;
		}
		updateButtons(pLow, pHigh);
	}
	
	/**
	 * Hides next at the building's top level and previous at its bottom level, so a one-level
	 * building hides both.
	 */
	public void updateFixButtons()
	{
		Building b = currentFix.getBuilding();
		
		if (currentFix.getFloorLevel() == b.getMaxFloorLevel())
		{
			overlay.hideNextFloor();
		}
		else
		{
			overlay.showNextFloor();
		}
		
		if (currentFix.getFloorLevel() == b.getMinFloorLevel())
		{
			overlay.hidePrevFloor();
		}
		else
		{
			overlay.showPrevFloor();
		}
	}
	
	public FloorNode getCurrentFloor()
	{
		return currentFix;
	}

	public TNAOFIXSTATUS getFixStatus()
	{
		return locator.getFixStatus();
	}
	
	public String getMode()
	{
		return host.getCurrentModeName();
	}

	public MapEditor getModel()
	{
		return model;
	}

	public MapControlsPanel getOverlay()
	{
		return overlay;
	}

	public GeoPoint getScreenCenter()
	{
		return mapView.getScreenCenterLLAPoint();
	}
	
	public NaoMapView getMapView()
	{
		return mapView;
	}

	public void resetView()
	{
		overlay.hideNextFloor();
		overlay.hidePrevFloor();
	}
	
	public void startSelection()
	{
		overlay.hideMapControls();
	}

	public boolean isMoving()
	{
		return cameraLocked;
	}

	public void loadMapAsync()
	{
		ThreadPools.getInstance().getIoExecutor().submit(new Runnable()
		{
			@Override
			public void run()
			{

				// The loading status is posted with a 500 ms delay so quick loads never show it;
				// the main-thread step removes it if it is still pending.
				final Handler openingHandler = new Handler(Looper.getMainLooper());
				openingHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						host.updateStatus("Loading map", "Please wait...", false, false);
					}
				}, 500);

				// currentFix is read on the IO thread. The world file loads only if its local copy
				// exists, and sortEntries runs only when hasEntries is false and existsLocally is
				// true.
				final WorldFileMapLayer worldLink = currentFix.getIndoorLink();
				if(worldLink != null)
				{
					if(FileUtils.fileExists(worldLink.getWorldFile().getLocalPath()))
					{
						worldLink.getWorldFile().load();
					}
				}

				final ProjectedNode outdoor = currentFix.getOutdoorLink();
				if(outdoor != null)
				{
					if(!outdoor.hasEntries() && outdoor.existsLocally())
					{
						outdoor.sortEntries();
					}
				}

				ThreadPools.getInstance().getMainExecutor().execute(new Runnable()
				{
					@Override
					public void run()
					{

						openingHandler.removeCallbacksAndMessages(null);

						onMapReady();
						host.hideLoading();
					}
				});
			}
		});
	}

	public boolean isLoaded()
	{
		return loaded;
	}
	
	public void previousFix()
	{
		selectFix(false);
	}
	
	/**
	 * loaded is set before the pending task runs, so a task that calls runWhenLoaded runs at once.
	 * whenLoaded is cleared first so the task runs once.
	 */
	public void onMapReady()
	{
		refreshView();

		if (firstLoad)
		{
			centerOnFix();
		}

		firstLoad = false;
		loaded = true;
		if (whenLoaded != null)
		{
			Runnable task = whenLoaded;
			whenLoaded = null;
			task.run();
		}
	}

	/**
	 * Runs task once a floor is loaded (its projection set): at once if one is.
	 */
	public void runWhenLoaded(Runnable task)
	{
		// Only one task waits at a time, and a second call before loading ends replaces the first.
		if (loaded)
			task.run();
		else
			whenLoaded = task;
	}
	
	/**
	 * Prefers the region of the first higher or lower graph neighbor of the selected node, found
	 * by its cell id, and otherwise the floor above or below currentFix. Nothing changes if
	 * neither exists.
	 */
	public void selectFix(boolean higher)
	{
		FloorNode newFix = null;
		Vertex node = getModel().getSelectedNode();

		if (node != null)
		{
			ArrayList<Vertex> edgeNodes;
			if (higher)
			{
				edgeNodes = node.getHigherNeighbors();
			}
			else
			{
				edgeNodes = node.getLowerNeighbors();
			}
			if (edgeNodes.size() > 0)
			{
				newFix = MapController.getInstance().findRegionById(edgeNodes.get(0).getCellId());
			}
		}

		if (newFix == null)
		{
			if (higher)
			{
				newFix = currentFix.findNodeAbove();
			}
			else
			{
				newFix = currentFix.findNodeBelow();
			}
		}

		if (newFix != null)
		{
			setFix(newFix);
		}
	}
}
