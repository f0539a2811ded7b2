/*
 * Drives the control strip over the map screen: a search box with a name/id switch, five action
 * buttons, and two counters, all backed by a TrackableController that it registers with on
 * construction. attach must run before anything else, because it looks up every widget, wires the
 * listeners, and leaves buttons, search and panels switched off. updateButtons works out which
 * buttons fit the controller's current trackable and stores the answer in the show* flags. refresh
 * then applies those flags, clearing them all outside tracking mode, and recomputes the counter
 * panels. The confirmation dialogs pass the user's choice on to the controller, and the search box
 * sends queries to selectByName or selectByCode depending on the switch.
 */
package com.telmeno.naologger.views.panel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.TrackableController;
import com.telmeno.naologger.views.adapters.StringFilterAdapter;
import com.telmeno.d.presenter.MainController.MainView2;

import java.util.ArrayList;

public class TrackableMainView extends BasePanel<MainView2> {
    private AutoCompleteTextView searchBox;
    private ImageButton watchButton;
    private ImageButton clearAttachedButton;
    private ImageButton attachButton;
    private ImageButton logButton;
    private ImageButton hideButton;
    private TextView attachedCount;
    private TextView watchedCount;
    private Switch labelSwitch;
    private LinearLayout attachedLayout;
    private LinearLayout watchedLayout;
    private TrackableController controller;
    /**
     * The five show* flags are written by updateButtons and resetButtonStates, and refresh turns
     * them into button visibility.
     */
    private boolean showWatchButton;
    private boolean showAttachButton;
    private boolean showClearButton;
    private boolean showLogButton;
    private boolean showHideButton;
    /**
     * Controls whether refresh shows the search box and the label switch.
     */
    private boolean searchEnabled;
    /**
     * Recomputed from the controller's mode in updateVisibility, so showPanels and hidePanels only
     * last until the next refresh.
     */
    private boolean panelsVisible;
    /**
     * Placeholder texts are shown in grey, and the search box treats them as empty when it gains
     * focus.
     */
    public String trackingIdHint = "tracking ID?";
    public String nameHint = "name?";

    /**
     * True searches and suggests by name (labels, SSID, selectByName). False uses ids (beacon ids,
     * model, selectByCode).
     */
    private boolean searchByName = true;


    public TrackableMainView(TrackableController eventController) {
        this.controller = eventController;
        controller.setControlPanel(this);
    }

    private void updateCounts() {
        // The attached counter shows logging over selected, and the watched counter shows selected
        // over all. With 2 logging, 5 selected and 12 trackables, they read "2 / 5" and "5 / 12".
        attachedCount.setText(controller.getLoggingIds().size() + " / " + controller.getSelectedIds().size());
        watchedCount.setText(controller.getSelectedIds().size() + " / " + controller.getTrackables().size());

    }
    private void updateVisibility() {
        updateCounts();
        // Panels appear in tracking mode, or in display mode once at least one trackable is
        // logging.
        panelsVisible = controller.isTrackingMode() || (controller.isDisplayMode() && controller.hasLoggingTrackables());
        setVisible(attachedLayout, panelsVisible);
        setVisible(watchedLayout, panelsVisible);
    }

    public void confirmHideAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getHostActivity());
        builder.setMessage("Do you want to stop debugging and hide all trackables");
        // Confirming saves and refreshes through the controller. The dialog is shown only when a
        // host activity exists.
        builder.setPositiveButton(R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.saveAndRefresh();
            }
        });
        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        showDialog(alertDialog);
    }

    /**
     * Turns every button flag off, so the next refresh hides all five buttons.
     */
    public void resetButtonStates() {
        showWatchButton = false;
        showLogButton = false;
        showHideButton = false;
        showAttachButton = false;
        showClearButton = false;
    }
    public void pauseView() {
        view.showMapPage();
    }


    public void hidePanels() {
        // Only the field changes here. The next updateVisibility overwrites it from the
        // controller.
        panelsVisible = false;
    }

    public void disableSearch() {

        // The refresh that follows hides both the search box and the label switch.
        searchEnabled = false;
        refresh();
    }

    public void suspendView() {
        view.hideMap();
    }

    public void showPanels() {
        panelsVisible = true;
    }

    public void enableSearch() {
        searchEnabled = true;
        // Enabling search also hides the mode spinner, and the refresh then shows the search box
        // and switch.
        view.hideModeSpinner();
        refresh();

    }

    public void confirmStartDebugging() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getHostActivity());
        builder.setMessage("Do you want to start debugging and show all available trackables?");
        builder.setPositiveButton(R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.refreshSelection();
            }
        });
        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The dialog is shown only when the host view and its activity are both present.
        if (hasActivity())
            getView().showAlertDialog(alertDialog, 0, 68);
    }

    public void confirmRecordTrackable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getHostActivity());
        builder.setMessage("This trackable is not currently recorded. Do you want to start recording and show it?");
        builder.setPositiveButton(R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.selectCurrent(); // records and shows it: selected, logging started, live feed on
            }
        });
        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining also clears the controller's current trackable.
                controller.setCurrentTrackable(null);
            }
        });
        AlertDialog alertDialog = builder.create();
        if (hasActivity())
            getView().showAlertDialog(alertDialog, 0, 68);
    }

    public void confirmClearAttached() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getHostActivity());
        builder.setMessage("Do you want to clear the list of attached trackables");
        builder.setPositiveButton(R.string.allviews_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.clearAll();
            }
        });
        builder.setNegativeButton(R.string.allviews_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        showDialog(alertDialog);

    }
    @Override
    public void attach(MainView2 mainView, Context context) {
        super.attach(mainView, context);

        // Every lookup goes through view.getRootView(), so this method must run before any method
        // that reads these widget fields.
        searchBox = view.getRootView().findViewById(R.id.main_view_trackableSearchBox);
        watchButton = (ImageButton) view.getRootView().findViewById(R.id.trackable_watch_button);
        attachButton = (ImageButton) view.getRootView().findViewById(R.id.trackable_attach_button);
        clearAttachedButton = (ImageButton) view.getRootView().findViewById(R.id.trackable_clear_attached_button);
        labelSwitch = view.getRootView().findViewById(R.id.main_view_label_switch);
        logButton = (ImageButton) view.getRootView().findViewById(R.id.trackable_log_button);
        hideButton = (ImageButton) view.getRootView().findViewById(R.id.trackable_hide_button);
        ImageView logoAttachedLayer = (ImageView) view.getRootView().findViewById(R.id.trackable_logo_attached);
        attachedCount = (TextView) view.getRootView().findViewById(R.id.nb_attached);
        ImageView logoWatchedLayer = (ImageView) view.getRootView().findViewById(R.id.trackable_logo_watched);
        watchedCount = (TextView) view.getRootView().findViewById(R.id.nb_watched);
        attachedLayout = (LinearLayout) view.getRootView().findViewById(R.id.trackable_attached);
        watchedLayout = (LinearLayout) view.getRootView().findViewById(R.id.trackable_watched);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.startLoggingCurrent();
            }
        });
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.addLoggingTrackable();
                updateButtons();
            }
        });
        attachButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                controller.refreshLoggingSet();
                return false;
            }
        });
        clearAttachedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.removeLoggingTrackable();
                updateButtons();
            }
        });
        clearAttachedButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmClearAttached();
                // Returning true consumes the long press, so clearing the whole list is asked for
                // without also running the single remove on tap.
                return true;
            }
        });
        labelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching mode rewrites the box text to fit the new mode, and clearing focus
                // triggers the focus listener, which hides the keyboard.
                searchByName = isChecked;
                refreshSearchText();
                clearSearchFocus();
            }
        });
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.unselectCurrent();
            }
        });
        // Setup finishes in a fixed order: listeners first, then all flags off, then
        // disableSearch, whose refresh hides the buttons and search, then panels off.
        setupSearchBox();

        resetButtonStates();
        disableSearch();
        hidePanels();
        attachedCount.setTextColor(Color.DKGRAY);

    }

    public void setupSearchBox() {
        // The custom action id KEYCODE_ENTER set here is one of the ids the editor-action listener
        // below accepts.
        searchBox.setImeActionLabel("Find", KeyEvent.KEYCODE_ENTER);
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    updateAdapter();
                    searchBox.setCursorVisible(true);
                    // A placeholder or empty text is cleared on focus, so typing does not append
                    // to the hint. Suggestions are also rebuilt on every focus.
                    if (searchBox.getText().toString().equals(trackingIdHint) || searchBox.getText().toString().equals(nameHint) || searchBox.getText().toString().isEmpty()) {
                        searchBox.setText("");
                    }
                } else {
                    // Here view is the focused widget passed to the listener, not the panel's host
                    // view. Its window token is used to close the keyboard.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    searchBox.setCursorVisible(false);
                }
            }
        });
        searchBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the search box asks whether to start debugging. Returning false
                // leaves the press unconsumed.
                confirmStartDebugging();
                return false;
            }
        });
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked suggestion's text is used directly as the query.
                String qr = (String) ((TextView) view).getText();
                search(qr);
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or {@link EditorInfo#IME_NULL} if being called due to the enter key being
                // pressed.
                if (actionId == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    search(searchBox.getText().toString());
                    return true;
                }
                // Return true if you have consumed the action, else false.
                return false;
            }
        });

    }


    public boolean hasActivity() {
        return getView() != null && getView().getHostActivity() != null;
    }

    public void search(String qr) {
        // Queries go to the controller by the mode chosen with the label switch.
        if (searchByName) {
            controller.selectByName(qr);
        } else {
            controller.selectByCode(qr);

        }
    }

    public void refreshOverlay() {
        view.getMapView().invalidate();
    }

    public void showDialog(AlertDialog alertDialog) {
        if (hasActivity()) {
            getView().showDialog(alertDialog);
        }
    }

    public void dismissView() {
        view.resetUi();
    }

    /**
     * Tracking's entry: the search box back to its mode's placeholder and offered (the entry's
     * refresh shows it). Unlike enableSearch, the mode list keeps its place.
     */
    public void clearFilters() {
        searchBox.setText(searchByName ? nameHint : trackingIdHint);
        searchBox.setTextColor(Color.GRAY);
        searchEnabled = true;
    }

    public void refreshSearchText() {
        // With a current trackable, the box shows its SSID or model in black, otherwise the mode's
        // placeholder in grey. enableSearch then refreshes the strip.
        if (controller.getCurrentTrackable() != null) {
            String text = searchByName ? controller.getCurrentTrackable().getSsid() : controller.getCurrentTrackable().getModel();
            searchBox.setText(text);
            searchBox.setTextColor(Color.BLACK);
        } else {
            searchBox.setText(searchByName ? nameHint : trackingIdHint);
            searchBox.setTextColor(Color.GRAY);
        }
        enableSearch();
    }

    public void setStatus(String status) {
        if (getView() != null) {
            getView().showNotice(status);
        }
    }


    public void updateAdapter() {
        ArrayList<String> strings;
        if (searchByName) {
            // Suggestions come from the controller's repository and follow the current search
            // mode.
            strings = controller.getRepository().getBeaconLabels();
        } else {
            strings = controller.getRepository().getBeaconIds();
        }
        StringFilterAdapter stringFilterAdapter = createListAdapter(context, strings);
        searchBox.setAdapter(stringFilterAdapter);

    }

    public void updateButtons() {
        // The choice goes by the current trackable. If it is not logging and enabled, hide and
        // attach are shown; if it is not logging and disabled, log is shown; if it is logging,
        // clear is shown. With no current trackable, only watch is shown.
        resetButtonStates();
        if (controller.getCurrentTrackable() != null) {
            if (!controller.isTrackableLogging(controller.getCurrentTrackable())) {
                if (controller.getCurrentTrackable().getEnabled()) {
                    showHideButton = true;
                    showAttachButton = true;
                } else {
                    showLogButton = true;
                }
            } else {
                showClearButton = true;
            }
        } else {
            showWatchButton = true;

        }
        refresh();
    }

    @Override
    public void refresh() {
        // Outside tracking mode every button flag is cleared, so all buttons are hidden whatever
        // updateButtons chose.
        if (!controller.isTrackingMode()) {
            resetButtonStates();
        }

        setVisible(watchButton, showWatchButton);
        setVisible(attachButton, showAttachButton);
        setVisible(clearAttachedButton, showClearButton);
        setVisible(logButton, showLogButton);
        setVisible(hideButton, showHideButton);


        setVisible(searchBox, searchEnabled);
        setVisible(labelSwitch, searchEnabled);
        // Updates the counters and recomputes panel visibility after the buttons are set.
        updateVisibility();
        // Invalidates the map view so its overlay redraws with the new state.
        refreshOverlay();
    }

    public void clearSearchFocus() {
        // Losing focus runs the focus listener, which hides the keyboard and the cursor.
        searchBox.clearFocus();
    }

}
