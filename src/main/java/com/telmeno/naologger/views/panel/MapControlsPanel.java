/*
 * Wires the map overlay controls (floor stepping, zoom, orientation, heading lock, map lock and
 * itinerary) to a NaoMapController and mirrors them in shared NaoSettings flags. attach looks up
 * every view and sets the listeners, then resetState hides the lock group; callers must attach
 * before any show, hide or setter method, since those touch the looked-up views directly. The lock
 * toggle and NaoSettings.mapLocked stay in step both ways: refresh copies the flag into the
 * toggle, and the toggle's listener writes real changes back. Floor-button visibility is also held
 * in two fields, so hiding and reshowing the floor group keeps each button's state.
 */
package com.telmeno.naologger.views.panel;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.d.presenter.MainController;
import com.telmeno.d.presenter.NaoMapController;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.beacon.install.RouteSketch;
import com.telmeno.naologger.views.NaoSettings;

public class MapControlsPanel extends BasePanel<MainController.MainView2> {

    private ImageButton orientationButton;

    private ImageButton headingLockButton;
    private ToggleButton lockButton;

    private ToggleButton itineraryButton;

    private ImageButton nextFloorButton;
    private ImageButton prevFloorButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton zoomExtentButton;

    private TextView floorLabel;
    private TextView debugLabel;

    private NaoMapController callback;

    // Remembered so that showFloorControls restores the last state of each floor button
    private int nextFloorVisibility = View.VISIBLE;
    private int prevFloorVisibility = View.VISIBLE;

    public MapControlsPanel(NaoMapController callback) {
        this.callback = callback;
    }

    /**
     * Records VISIBLE as well as showing the button now, so a later showFloorControls keeps it
     * shown.
     */
    public void showNextFloor() {
        nextFloorVisibility = View.VISIBLE;
        nextFloorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the floor group through hideFloorControls, which leaves the remembered floor-button
     * states intact, along with the orientation and zoom buttons; heading lock, map lock and
     * itinerary are not touched.
     */
    public void hideMapControls() {
        hideFloorControls();
        orientationButton.setVisibility(View.INVISIBLE);
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setVisibility(View.INVISIBLE);
        zoomExtentButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Changes only the live visibility, not nextFloorVisibility or prevFloorVisibility, so
     * showFloorControls can restore each button as it was.
     */
    public void hideFloorControls() {
        floorLabel.setVisibility(View.INVISIBLE);
        nextFloorButton.setVisibility(View.INVISIBLE);
        prevFloorButton.setVisibility(View.INVISIBLE);
    }

    public void hideHeadingLock() {
        headingLockButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void attach(MainController.MainView2 v, Context ctx) {
        super.attach(v, ctx);

        // Lookups go through the root view, so these controls can sit anywhere in the window's
        // hierarchy rather than only under this panel's view.
        floorLabel = (TextView)view.getRootView().findViewById(R.id.map_floor_label);
        debugLabel = (TextView)view.getRootView().findViewById(R.id.debug_enabled);

        nextFloorButton = (ImageButton)view.getRootView().findViewById(R.id.map_next_floor_button);
        prevFloorButton = (ImageButton)view.getRootView().findViewById(R.id.map_prev_floor_button);
        zoomInButton = (ImageButton)view.getRootView().findViewById(R.id.map_zoom_in_button);
        zoomOutButton = (ImageButton)view.getRootView().findViewById(R.id.map_zoom_out_button);
        zoomExtentButton = (ImageButton)view.getRootView().findViewById(R.id.map_zoom_extent_button);

        orientationButton = (ImageButton) view.getRootView().findViewById(R.id.naomap_orientation_button);
        headingLockButton = (ImageButton) view.getRootView().findViewById(R.id.naomap_heading_lock_button);
        lockButton = (ToggleButton)view.getRootView().findViewById(R.id.naomap_lock_button);
        itineraryButton = (ToggleButton)view.getRootView().findViewById(R.id.naomap_itinerary_button);

        nextFloorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.nextFix();
                // After stepping, a locked map also has its overlay hidden; an unlocked map leaves
                // the overlay as it was.
                if (NaoSettings.getInstance().mapLocked)
                    callback.setOverlayVisible(false);
            }
        });

        prevFloorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.previousFix();
                if (NaoSettings.getInstance().mapLocked)
                    callback.setOverlayVisible(false);
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.zoomIn();
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.zoomOut();
            }
        });

        zoomExtentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.centerOnFix();
            }
        });

        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clearMapFlags();
            }
        });

        headingLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaoSettings.getInstance().followHeading = true;
                NaoSettings.getInstance().headingChanged = true;

                // Following the heading also locks the map: if it is not locked yet,
                // setLockChecked fires the lock listener, which sets mapLocked and clears the
                // editor selection.
                if (!NaoSettings.getInstance().mapLocked)
                    setLockChecked(true);

                // Swaps the heading lock button for the orientation button.
                hideHeadingLock();
                showOrientation();
            }
        });

        lockButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The guard makes the listener do nothing when the toggle only mirrors the stored
                // flag, as when refresh calls setChecked; only a real change clears the selection
                // or stops heading-follow.
                if (NaoSettings.getInstance().mapLocked != isChecked) {
                    NaoSettings.getInstance().mapLocked = isChecked;

                    if (isChecked) {
                        MapEditor.getInstance().clearSelection();
                    } else {
                        // Unlocking also drops heading-follow, so a later heading lock press has
                        // to lock the map again.
                        NaoSettings.getInstance().followHeading = false;
                    }
                }
            }
        });

        itineraryButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both directions start from a reset sketch: unchecking leaves it empty and marks
                // it ready, while checking seeds it with the current screen centre as the start
                // point; in either case the map is then paused.
                if (!isChecked) {
                    RouteSketch.getInstance().reset();
                    RouteSketch.getInstance().markReady();

                } else {
                    GeoPoint start = callback.getScreenCenter();
                    RouteSketch.getInstance().reset();
                    RouteSketch.getInstance().addStartPoint(start);
                }

                callback.pauseMap();
            }
        });

        // Ends attach by clearing showMapLock, which through refresh hides the lock, itinerary and
        // heading-lock buttons until a caller raises the flag and refreshes.
        resetState();
    }

    /**
     * A nonzero angle shows the orientation button, hides heading lock and rotates the button from
     * oldOrientation to orientation about its centre; for example, 30 to 45 on a 48x48 button
     * pivots at (24, 24). Duration 0 with fillAfter makes the turn immediate and keeps it after
     * the animation ends. An angle of exactly 0 clears the rotation, hides the button and shows
     * heading lock only when a fix is available.
     */
    public void rotateOrientation(float oldOrientation, float orientation) {
        if (orientation != 0) {
            orientationButton.setVisibility(View.VISIBLE);
            headingLockButton.setVisibility(View.INVISIBLE);

            RotateAnimation rotateAnimation = new RotateAnimation(oldOrientation, orientation,
                    orientationButton.getWidth()/2, orientationButton.getHeight()/2);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(0);
            orientationButton.startAnimation(rotateAnimation);
        } else {
            orientationButton.clearAnimation();
            orientationButton.setVisibility(View.INVISIBLE);
            if (NaoSettings.getInstance().fixAvailable) {
                headingLockButton.setVisibility(View.VISIBLE);
                // headingChanged is raised only when the heading lock button is actually offered.
                NaoSettings.getInstance().headingChanged = true;
            }
        }
        orientationButton.invalidate();
    }

    /**
     * Context.getDrawable exists only from API level 21, hence the target annotation. Names match
     * case-insensitively, so "indoor" picks the indoor drawable; any other name leaves the
     * background unchanged.
     */
    @TargetApi(21)
    public void setLockBackground(String locatorName) {
        if (locatorName.equalsIgnoreCase("INDOOR"))
            lockButton.setBackgroundDrawable(context.getDrawable(R.drawable.lock_button_indoor));
        else if (locatorName.equalsIgnoreCase("OUTDOOR_ON_GRAPH"))
            lockButton.setBackgroundDrawable(context.getDrawable(R.drawable.lock_button_outdoor_on_graph));
        else if (locatorName.equalsIgnoreCase("OUTDOOR"))
            lockButton.setBackgroundDrawable(context.getDrawable(R.drawable.lock_button_outdoor));
    }

    /**
     * Reverses hideMapControls, except that the floor buttons come back in their remembered states
     * rather than forced visible.
     */
    public void showMapControls() {
        showFloorControls();
        orientationButton.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
        zoomExtentButton.setVisibility(View.VISIBLE);
    }

    public void showFloorControls() {
        floorLabel.setVisibility(View.VISIBLE);
        nextFloorButton.setVisibility(nextFloorVisibility);
        prevFloorButton.setVisibility(prevFloorVisibility);
    }

    public void showOrientation() {
        orientationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden label takes no layout space.
     */
    public void setDebugVisible(boolean visible) {
        debugLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refresh() {
        // The lock group appears only when showMapLock and fixAvailable are both set; otherwise
        // the lock, itinerary and heading-lock buttons are all removed from layout with GONE.
        if (NaoSettings.getInstance().showMapLock && NaoSettings.getInstance().fixAvailable) {
            lockButton.setVisibility(View.VISIBLE);

            if (NaoSettings.getInstance().showItinerary)
                itineraryButton.setVisibility(View.VISIBLE);
            else
                itineraryButton.setVisibility(View.GONE);


            // Pushes the stored flag into the toggle; the listener's equality guard keeps this
            // from rerunning the lock side effects.
            if (NaoSettings.getInstance().mapLocked)
                lockButton.setChecked(true);
            else
                lockButton.setChecked(false);
        } else {
            lockButton.setVisibility(View.GONE);
            itineraryButton.setVisibility(View.GONE);
            headingLockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through the toggle, so a real change runs the lock listener and updates mapLocked.
     */
    public void setLockChecked(boolean checked) {
        lockButton.setChecked(checked);
    }

    public void resetState() {
        NaoSettings.getInstance().showMapLock = false;
        refresh();
    }

    /**
     * Remembered as INVISIBLE, so the button stays hidden after the floor group is hidden and
     * shown again.
     */
    public void hidePrevFloor() {
        prevFloorVisibility = View.INVISIBLE;
        prevFloorButton.setVisibility(View.INVISIBLE);
    }

    public void hideNextFloor() {
        nextFloorVisibility = View.INVISIBLE;
        nextFloorButton.setVisibility(View.INVISIBLE);
    }

    public void setFloorLabel(String floortText) {
        floorLabel.setText(floortText);
    }

    public void showPrevFloor() {
        prevFloorVisibility = View.VISIBLE;
        prevFloorButton.setVisibility(View.VISIBLE);
    }
}
