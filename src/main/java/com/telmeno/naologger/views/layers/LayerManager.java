/*
 * Builds and owns the ordered list of map overlays for one map view, thirteen of them from the
 * constructor. The LocationLayer, LocationOverlay and PathOverlay are also kept in fields, so the
 * getters can return them and addOverlay can use the LocationLayer as an insertion anchor. The has
 * and indexOf helpers scan the list by runtime type.
 */
package com.telmeno.naologger.views.layers;

import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.sdk.engine.BlueSpotSingleton;

import java.util.ArrayList;

/**
 * Keeps the map overlays in one list. The constructor fixes their order, and addOverlay inserts new
 * layers relative to entries already in the list.
 */
public class LayerManager {
	private ArrayList<MapOverlay> layers;
	private PathOverlay iconLayer;
    private LocationOverlay routeLayer;
    private LocationLayer serviceLayer;

	public LayerManager(MapRenderer renderer, NaoMapView mapView) {
        layers = new ArrayList<>();
        serviceLayer = new LocationLayer(renderer, mapView, NaoServiceController.getInstance());
        routeLayer = new LocationOverlay(renderer, mapView);
        iconLayer = new PathOverlay(mapView);

        layers.add(new FloorPlanLayer(renderer, mapView));
		layers.add(new PictureLayer(renderer, mapView));
		layers.add(new ZoneLayer(mapView));
        layers.add(new RouteOverlay(renderer, mapView));
        layers.add(iconLayer);
        layers.add(new MarkerLayer(renderer, mapView));
        layers.add(new RouteSegmentOverlay(renderer, mapView));
        layers.add(new HighlightLayer(renderer, mapView));
        layers.add(new TrailOverlay(renderer, mapView));
        layers.add(serviceLayer);
        layers.add(routeLayer);
        layers.add(new DeltaOverlay(renderer, mapView, BlueSpotSingleton.getInstance()));
        layers.add(new TrailLayer(renderer, mapView));
	}

    /**
     * With preload false the layer is appended after all others. With preload true it goes just
     * before the LocationLayer. The exceptions are a BeaconLayer, which goes right after the first
     * NearestNaoOverlay, and a NearestNaoOverlay, which takes the first BeaconLayer's index and
     * pushes it one place later. In both cases the NearestNaoOverlay ends up ahead of the
     * BeaconLayer.
     */
    public void addOverlay(MapOverlay newLayer, boolean preload) {
        if(preload) {
            int index = layers.indexOf(serviceLayer);
            if(newLayer instanceof BeaconLayer && hasPathLayer()) {
                index = indexOfPathLayer() + 1;
            }else if(newLayer instanceof NearestNaoOverlay && hasTargetLayer()) {
                index = indexOfTargetLayer();
            }
            layers.add(index,newLayer);
        }else{
            layers.add(newLayer);
        }
    }

    /**
     * Returns the index of the first BeaconLayer in the list, or -1 when there is none.
     */
    public int indexOfTargetLayer() {
        for(MapOverlay layer : layers) {
            if(layer instanceof BeaconLayer) {
                return layers.indexOf(layer);
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first NearestNaoOverlay in the list, or -1 when there is none.
     */
    public int indexOfPathLayer() {
        for(MapOverlay layer : layers) {
            if(layer instanceof NearestNaoOverlay) {
                return layers.indexOf(layer);
            }
        }
        return -1;
    }

    /**
     * Returns the field itself, so anything the caller adds or removes changes this manager's
     * list.
     */
    public ArrayList<MapOverlay> getOverlays() {
        return layers;
    }

    public PathOverlay getMarkerLayer() {
		return iconLayer;
	}

    public LocationOverlay getLocationLayer() {
        return routeLayer;
    }

    public boolean hasTargetLayer() {
        for(MapOverlay layer : layers) {
            if(layer instanceof BeaconLayer) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPathLayer() {
        for(MapOverlay layer : layers) {
            if(layer instanceof NearestNaoOverlay) {
                return true;
            }
        }
        return false;
    }

}
