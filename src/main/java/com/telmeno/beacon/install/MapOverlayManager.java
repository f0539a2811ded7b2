/*
 * Holds the geofence zones of one floor for a map overlay and decides which to show. loadGeofences
 * keys the zones by region id and rebuilds one category state per distinct name. It then copies
 * the active category names into hiddenCategories. loadAlerts stores the region ids of alert
 * polygons from the service controller. getVisibleItems combines the display mode, that category
 * set and the alert ids to pick the zones to draw. Listeners are told of zone selections through
 * selectZone, and category counts arrive through onCountsChanged.
 */
package com.telmeno.beacon.install;

import com.telmeno.beacon.GeofenceZone;
import com.telmeno.beacon.UpdateStatus;
import com.telmeno.d.d.bluespot.FloorGraph;
import com.telmeno.d.presenter.ModeController;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.NaoMapView;
import com.telmeno.naologger.views.layers.NearestNaoOverlay;
import com.telmeno.naosdk.api.CGeofencePolygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapOverlayManager implements TrackableController.CountsListener {
   /**
    * Defaults to CATEGORIES_ONLY, so until a category is active no zone is visible.
    */
   public DisplayMode displayMode = DisplayMode.CATEGORIES_ONLY;
   private List<OverlayItemListener> listeners;
   private Set<String> hiddenCategories;
   private NearestNaoOverlay overlay;
   private List<UpdateStatus> categoryStates;
   private ModeController zone;

   /**
    * Empty until the first onCountsChanged call, after which it is the caller's map itself.
    */
   private Map<String, Integer> categoryCounts = new HashMap<>();



   private Map<Integer, GeofenceZone> itemsById;
   private NaoServiceController serviceController;
   private List<Integer> alertIds;

   public MapOverlayManager(NaoMapView mapView, ModeController zone, NaoServiceController serviceController) {
      this.listeners = new ArrayList<>();
      this.alertIds = new ArrayList<>();
      this.hiddenCategories = new HashSet<>();
      this.itemsById = new HashMap<>();
      this.categoryStates = new ArrayList<>();
      this.zone = zone;
      this.serviceController = serviceController;
      // The overlay is created with this manager and registered with the view's overlay factory.
      this.overlay = new NearestNaoOverlay(mapView, this);
      mapView.getOverlayFactory().addOverlay(overlay, true);
   }


   @Override
   public void onCountsChanged(Map<String, Integer> counts) {
      this.categoryCounts = counts;
   }

   public static enum DisplayMode {
      CATEGORIES_AND_WITHOUT_ALERTS,
      CATEGORIES_ONLY,
      CATEGORIES_AND_ALERTS,
      ALL;
   }

   public void addListener(OverlayItemListener listener) {
      listeners.add(listener);
   }
   /**
    * These are the messages of active category states, matched case-insensitively, as in
    * loadGeofences.
    */
   public Set<String> getSelectedCategoryNames() {
      Set<String> selected = new HashSet<>();
      for (UpdateStatus state : categoryStates) {
         if (state.isActive()) {
            selected.add(state.getMessage());
         }
      }
      return selected;
   }

   public List<UpdateStatus> getCategoryStates() {
      return categoryStates;
   }

   public Map<String, Integer> getCategoryCounts() {
      return categoryCounts;
   }

   public Map<Integer, GeofenceZone> getItems() {
      return itemsById;
   }

   public List<GeofenceZone> getVisibleItems()
   {
      // A set, so an item added twice through the fall-through cases below appears once.
      Set<GeofenceZone> filtered = new HashSet<>();

      List<GeofenceZone> items = new ArrayList<>(itemsById.values());
      Collections.sort(items, new GeofenceZone.ZoneComparator());

      // Only this path returns items in comparator order; the filtered paths return them from a
      // HashSet, in no set order.
      if(displayMode == DisplayMode.ALL ) {
         return items;
      }

      for (GeofenceZone oi : items) {
         switch (displayMode) {
            case CATEGORIES_AND_WITHOUT_ALERTS:
               // Skips an item only when it is an alert and its category is not in the set;
               // everything else is added.
               if(!containsIgnoreCase(hiddenCategories, oi.getCategory()) && alertIds.contains(oi.getRegionId()))
                  continue;
               filtered.add(oi);
               break;
            case CATEGORIES_AND_ALERTS:
               // alert items are always shown, then the category filter applies
               if(alertIds.contains(oi.getRegionId()))
                  filtered.add(oi);

            // CATEGORIES_AND_ALERTS falls into this case without a break. Only items whose
            // category is in the set reach the add under ALL. Example: an alert item in an
            // inactive category is added once above and skipped here; an active non-alert item is
            // added only here.
            case CATEGORIES_ONLY:
               if(!containsIgnoreCase(hiddenCategories, oi.getCategory()))
                  continue;
            case ALL:
               filtered.add(oi);
               break;
            default:
               break;
         }
      }

      return new ArrayList<>(filtered);
   }
   public ModeController getZone() {
      return zone;

   }

   public boolean isDemo() {
      // Compares case-insensitively, so "demo" or "EVALUATION" also count.
      String activeMode = zone.getActiveModeName();
      if(activeMode.equalsIgnoreCase("Demo") || activeMode.equalsIgnoreCase("Evaluation"))
         return true;
      return false;
   }


   /**
    * The index is an item key from loadGeofences, not a list position; unknown keys are ignored.
    */
   public void showItem(int index) {
      // The key is looked up in the map, so an unknown key leaves every item unchanged.
      if(itemsById != null && !itemsById.isEmpty() && itemsById.get(index) != null) {
         GeofenceZone item = itemsById.get(index);
         item.setSelected(true);
      }
   }

   public void hideItem(int index) {
      if(itemsById != null && !itemsById.isEmpty() && itemsById.get(index) != null) {
         GeofenceZone item = itemsById.get(index);
         item.setSelected(false);
      }

   }

   public void selectZone(GeofenceZone oi) {
      // Listeners are called in registration order; the item's own selection flag is not changed
      // here.
      for (OverlayItemListener l : listeners) {
         l.onItemUpdated(oi);
      }
   }

   public void hideAll() {

      // Clears the selection flag on every loaded item.
      for (GeofenceZone oi : itemsById.values()) {
         oi.setSelected(false);
      }
   }

   public void setHiddenCategories(Set<String> hiddenCategories) {
      // The given set is stored, not copied, so later changes to it change filtering.
      this.hiddenCategories = hiddenCategories;

   }

   public void setDisplayMode(DisplayMode displayMode) {
      this.displayMode = displayMode;

   }

   /**
    * Items are keyed by getRegionId(), so a later zone with the same key replaces an earlier one.
    */
   public void loadGeofences(FloorGraph g, boolean showAll) {

      // Items from the previous floor are dropped, while categoryStates is still read below to
      // carry over active flags.
      itemsById.clear();

      List<UpdateStatus> statuses = new ArrayList<UpdateStatus>();

      for (GeofenceZone zone : g.getChildren()) {
         itemsById.put(zone.getRegionId(), zone);

         String raw = zone.getCategory();

         UpdateStatus status  = new UpdateStatus();
         status.setMessage(raw);
         status.setActive(false);

         // keep the previous state of a category that was already known
         for(UpdateStatus s : categoryStates) {
            // When several old states match case-insensitively, the last one decides the flag.
            if (s.getMessage().equalsIgnoreCase(raw)) {
               status.setActive(s.isActive());
            }
         }

         // Names are deduplicated case-insensitively and the first spelling is kept. For example,
         // zones tagged "Food" and then "food" give one state named "Food".
         boolean exists = false;
         for(UpdateStatus s : statuses) {
            if(s.getMessage().equalsIgnoreCase(raw)){
               exists =true;
            }
         }
         if(!exists){
            statuses.add(status);
         }
      }
      // The list is refilled in place, so references returned earlier by getCategoryStates see the
      // new states.
      categoryStates.clear();
      categoryStates.addAll(statuses);
      // New categories start inactive. For example, with "Food" active before and a floor holding
      // Food and Shops zones, the set becomes {Food}.
      refreshHiddenCategories();
   }

   public void refreshHiddenCategories()
   {
      setHiddenCategories(getSelectedCategoryNames());
   }

   private static boolean containsIgnoreCase(Set<String> names, String value) {
      for (String name : names) {
         // Case-insensitive linear scan; a null name matches only a null value.
         if (name == null ? value == null : name.equalsIgnoreCase(value)) {
            return true;
         }
      }
      return false;
   }

   public void loadAlerts(String activeModeId) {
      List<CGeofencePolygon> results = serviceController.getGeofencePolygons(activeModeId);
      // A new list is built and swapped in, so a null result from the service clears all alerts.
      List<Integer>  alertIds = new ArrayList<>();
      if(results != null) {
         for (CGeofencePolygon polygon : results) {
            // Polygons with fewer than two vertices are skipped.
            if(polygon.getVertices().size() > 1) {
               GeofenceZone gp = new GeofenceZone(polygon);
               // The area is computed on each polygon before its region id is recorded.
               gp.getPolygon().computeArea();
               alertIds.add(gp.getRegionId());
            }
         }
      }
      this.alertIds = alertIds;
   }
}
