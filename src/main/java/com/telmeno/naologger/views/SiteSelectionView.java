/*
 * Activity that lists the positioning sites held by the site registry, sorted by name and
 * colour-coded by state, and hands a tapped site to the site selection presenter. onCreate starts
 * and binds the background service and initialises it off the UI thread, while onResume rebuilds
 * the whole list each time the activity returns to the foreground. The presenter then drives the
 * screen through public methods for progress dialogs, alerts, an API key picker and a connection
 * technology choice. Several of these post their work to the UI thread, so they can be called from
 * worker threads. The result returned by the main view decides whether this activity finishes.
 */
package com.telmeno.naologger.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.d.presenter.MainController;
import com.telmeno.d.presenter.NetworkLocationProvider;
import com.telmeno.d.presenter.SiteSelectionPresenter;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.UiHelper;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.NaoServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SiteSelectionView extends Activity {

    /**
     * Set by showDownloadProgress or showSelectingProgress; dismissProgress and
     * updateDownloadProgress do nothing while it is null.
     */
    ProgressDialog progressDialog;
    public LinearLayout siteListLayout;
    TextView titleView;
    private SiteSelectionPresenter siteController = null;
    /**
     * Elapsed-realtime millisecond stamp of the last accepted site tap, used to ignore taps that
     * come less than one second apart.
     */
    private long lastTapTime = 0;
    /**
     * False while the connection options are on screen, which makes onKeyDown skip super for every
     * key; setupView resets it to true.
     */
    boolean backEnabled = true;
    /**
     * Row views added by buildSiteList; setupView clears the list before each rebuild, so rows
     * from an earlier build do not pile up.
     */
    List<View> siteItemViews = new ArrayList<View>();


    /**
     * Runs on every onResume, so the layout, the presenter lookup and the site list are rebuilt
     * from scratch each time the activity comes back.
     */
    private void setupView() {

        // Allowing back by default
        backEnabled = true;
        setContentView(getLayoutResource());

        // init prefs
        PrefsStore.getInstance().init(this);

        // init site controller with site and service instances:
        siteController = SiteSelectionPresenter.getInstance(this);

        // populate existing sites
        titleView = (TextView) findViewById(R.id.title_site);
        titleView.setText(getString(R.string.site_selector));

        siteListLayout = (LinearLayout) findViewById(R.id.sites);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        SiteRegistry siteRegistry = SiteRegistry.getInstance();
        siteItemViews.clear();
        // titleView must already be assigned at this point, because buildSiteList writes the
        // empty-list message into it.
        View siteView = buildSiteList(inflater, siteRegistry.getSites());

        // The old contents are removed first, so siteListLayout ends up holding only the newly
        // built list view.
        siteListLayout.removeAllViews();
        siteListLayout.addView(siteView);


        // orient the UI to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Binds the service on the calling thread, then blocks a separate thread on waitForService so
     * the UI thread never waits for the service.
     */
    private void startServices() {
        // start nao-service and wait for it, then create controller
        NaoServiceController.startAndBind(getApplicationContext());

        new Thread(new Runnable() {
            public void run() {
                if (NaoServiceController.waitForService()) {
                    // A single-thread executor runs the init work in order: service init first,
                    // then the location provider receives the application context. Calling
                    // shutdown lets this queued task finish, after which the executor's thread
                    // ends.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new Runnable() {
                        public void run() {
                            if (NaoServiceController.getInstance() != null) {
                                NaoServiceController.getInstance().init(getApplicationContext());
                            }

                            if (NaoServiceController.getInstance() != null) {
                                NetworkLocationProvider networkLocationProvider = NetworkLocationProvider.getInstance();
                                networkLocationProvider.setContext(getApplicationContext());
                            }

                        }
                    });
                    executor.shutdown();
                } else {
                    // When the wait fails, nothing is initialised and only this error is logged.
                    Log.e(getClass().getSimpleName(), "startServices >> createNaoServiceController - error while waitForNaoServiceController");
                }
            }
        }).start();


    }

    /**
     * Inflates a fresh container and adds one clickable row per site. The caller's list is left
     * untouched because the sort works on a copy. An empty list produces the container with no
     * rows and switches the title to the empty-sites message.
     */
    public View buildSiteList(LayoutInflater inflater, List<PositioningConfig> sites) {

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.site_selection_list, null);

        // sort the sites by name no matter upper or lower case
        List<PositioningConfig> sortedSites = new ArrayList<PositioningConfig>(sites);
        Collections.sort(sortedSites, new Comparator<PositioningConfig>() {

            @Override
            public int compare(PositioningConfig o1, PositioningConfig o2) {
                // Case-insensitive ordering; for example, the names beta, Alpha and gamma appear
                // as Alpha, beta, gamma.
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        });

        if (sortedSites.isEmpty()) {
            titleView.setText(getString(R.string.site_empty));
        } else {
            for (final PositioningConfig site : sortedSites) {

                View siteItemLayout = inflater.inflate(R.layout.site_selection_list_item, null);

                // add click handler for each site.
                siteItemLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        // Debounce: with a tap accepted at 5000 ms, a tap at 5600 ms (600 is less
                        // than 1000) is dropped, while one at 6100 ms is accepted and becomes the
                        // new stamp. lastTapTime is shared by every row, so the one-second window
                        // also applies across different sites.
                        if (SystemClock.elapsedRealtime() - lastTapTime < 1000) {
                            return;
                        }
                        lastTapTime = SystemClock.elapsedRealtime();
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        siteController.prepareSession(site);
                    }
                });

                // setup display name
                TextView siteNameTextView = (TextView) siteItemLayout.findViewById(R.id.site_name);
                siteNameTextView.setText(site.getDisplayName());
                // The colour is chosen in order: red when the site is inactive; otherwise gray
                // when hasMultipleSites is false; otherwise blue when the top site is not indoor;
                // otherwise green.
                siteNameTextView.setTextColor(!site.isActive() ? Color.RED :
                        !site.hasMultipleSites() ? Color.GRAY :
                                !site.isTopSiteIndoor() ? Color.BLUE : Color.GREEN
                );

                linearLayout.addView(siteItemLayout);
                siteItemViews.add(siteItemLayout);

                // spacing
                TextView tv = new TextView(this);
                // A 1-pixel-high empty TextView follows every row as a thin separator.
                tv.setHeight(1);
                linearLayout.addView(tv);
            }
        }
        return linearLayout;
    }

    /**
     * Protected so a subclass can supply a different layout; that layout still needs the
     * title_site and sites ids that setupView looks up.
     */
    protected int getLayoutResource() {
        return R.layout.site_selection_activity;
    }

    /**
     * The checks run on the calling thread and the dismiss itself is posted to the UI thread, so a
     * worker thread can call this. Nothing happens while the activity is finishing or before any
     * progress dialog exists.
     */
    public void dismissProgress() {
        if (!isFinishing()) {
            if (progressDialog != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Passes the presenter's current mode as the ENVIRONMENT string extra and starts the main view
     * with request code 1; onActivityResult handles what it returns.
     */
    public void openMainView() {
        Intent intent = new Intent(this, MainView.class);
        intent.putExtra("ENVIRONMENT", siteController.getMode().toString());
        startActivityIfNeeded(intent, 1);
    }

    public void showDownloadError(String error) {
        UiHelper.showAlert(this, "Error downloading: " + error);
    }

    /**
     * Follows the same posting and skip rules as dismissProgress, and the value goes to
     * setProgress unchanged.
     */
    public void updateDownloadProgress(final int progress) {
        if (!isFinishing()) {
            if (progressDialog != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setProgress(progress);
                    }
                });
            }
        }
    }

    public void showNotAuthorized() {
        UiHelper.showAlert(this, getString(R.string.site_not_Authorized));
    }

    public void showNotStoredLocally() {
        UiHelper.showAlert(this, getString(R.string.site_not_stored_locally));
    }


    public void showNotReady() {
        UiHelper.showAlert(this, getString(R.string.site_not_ready));
    }

    /**
     * Builds a spinner whose entries read as the application name, a colon, the first half of its
     * production key, and two dots. Because of integer division, a 10-character key shows its
     * first 5 characters and a 9-character key its first 4; a null key shows nothing before the
     * dots. An empty array shows the not-ready alert instead of the dialog.
     */
    public void showApiKeyDialog(String[] apiKeys) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.siteselection_enable_geofencing_dialog, null);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.key_spinner);
        ArrayList<String> arrayListFromArray = new ArrayList<String>(Arrays.asList(apiKeys));
        String[] list = arrayListFromArray.toArray(new String[arrayListFromArray.size()]);
        if (list.length == 0) {
            showNotReady();
        } else {
            // Label-to-name map, so the OK handler can turn the chosen label back into the
            // application name. If two names produce the same label, only the later one is kept.
            // The spinner follows HashMap key order, not the order of the input array.
            Map<String, String> keyMap = new HashMap<String, String>();
            for (String name : list) {
                keyMap.put(name + ": " + (NaoApplication.findByName(name).getProductionKey() == null ? "" : NaoApplication.findByName(name).getProductionKey().substring(0, NaoApplication.findByName(name).getProductionKey().length() / 2)) + "..", name);
            }
            final HashMap<String, String> keyMapFinal = new HashMap<String, String>(keyMap);
            Set<String> keySet = keyMapFinal.keySet();
            String[] dropList = keySet.toArray(new String[keySet.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SiteSelectionView.this, android.R.layout.simple_spinner_item, dropList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select apiKey");
            builder.setView(dialogView);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selected = keyMapFinal.get(spinner.getSelectedItem());
                    siteController.selectApplication(selected);
                }
            });
            // Not cancelable, so back presses and outside taps do not dismiss it, and OK is the
            // only button.
            builder.setCancelable(false);
            showAlert(builder);
        }
    }

    /**
     * Creates and shows the dialog on the UI thread, and shows nothing if the activity is already
     * finishing.
     */
    public void showAlert(AlertDialog.Builder builder) {
        if (!isFinishing()) {
            final AlertDialog.Builder finalBuilder = builder;
            runOnUiThread(new Runnable() {
                public void run() {
                    finalBuilder.create().show();
                }
            });
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result code 2 keeps this activity open; any other result, including a cancelled one,
        // finishes it.
        switch (resultCode) {
            case 2:
                // Do nothing
                break;
            default:
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the earlier controller state when the activity is being recreated, detected
        // either by a saved bundle or by an is_recreated extra on the starting intent. The view is
        // built in onResume, not here.
        if (savedInstanceState != null || getIntent().hasExtra("is_recreated")) {
            MainController.restorePreviousState(this);
        }

        startServices();
    }


    @Override
    protected void onDestroy() {
        // Releases the service before the superclass teardown runs.
        NaoServiceController.releaseService();
        super.onDestroy();
    }

    /**
     * Returning false without calling super means no key at all is handled here while backEnabled
     * is false, not only back and home.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!backEnabled) {
            // return BACK or HOME is not supported
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setupView restores backEnabled and puts the site list back in place of any connection
        // options; any progress dialog still open is then dismissed.
        setupView();
        dismissProgress();
    }

    /**
     * The returned dialog is kept in progressDialog so that update and dismiss calls can reach it;
     * a later call replaces the reference.
     */
    public void showDownloadProgress() {
        progressDialog = UiHelper.showProgressDialog(this,
                getString(R.string.progress_dialog_downloading),
                getString(R.string.progress_dialog_wait), true);
    }

    /**
     * Title and message default to the wifi texts, so code 1 and any unlisted code show the wifi
     * confirmation.
     */
    public void showTechnologyDialog(final int technologyType) {
        String title = getString(R.string.technology_confirmation_wifi_title);
        String msg = getString(R.string.technology_confirmation_wifi);

        // 0: dual, 1: wifi, 2: bluetooth
        switch (technologyType) {
            case 0:
                title = getString(R.string.technology_confirmation_dual_title);
                msg = getString(R.string.technology_confirmation_dual);
                break;
            case 2:
                title = getString(R.string.technology_confirmation_ble_title);
                msg = getString(R.string.technology_confirmation_ble);
                break;
            case 1:
                break;
        }

        showAlert(new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(
                        R.string.allviews_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // applyOption runs first; the following cancel() also fires the
                                // OnCancelListener below, so confirming with OK disables
                                // siteListLayout as well.
                                siteController.applyOption(technologyType);
                                dialog.cancel();
                            }

                        }).setNegativeButton(R.string.allviews_cancel, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs on a back press and after OK's cancel() call, but not on the Cancel
                    // button, which only dismisses the dialog.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        siteListLayout.setEnabled(false);
                    }

                })
        );
    }

    /**
     * Replaces the site list with one image button per offered technology, in the order wifi,
     * bluetooth, dual, and turns off key handling through backEnabled until setupView runs again.
     * The top spacer is 50 px when all three are offered and 200 px otherwise, so for example wifi
     * plus bluetooth gets 200.
     */
    public void showConnectionOptions(boolean dual, boolean wifi, boolean ble) {
        backEnabled = false;
        int height = (dual && wifi && ble) ? 50 : 200;

        siteListLayout.removeAllViews();

        TextView spaceHolder = new TextView(this);
        spaceHolder.setHeight(height);
        siteListLayout.addView(spaceHolder);

        if (wifi) {
            ImageButton wifiButton = new ImageButton(this);
            wifiButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTechnologyDialog(1);
                }
            });
            wifiButton.setImageResource(R.drawable.use_wifi);
            wifiButton.setBackgroundColor(getResources().getColor(R.color.white));
            wifiButton.setPadding(0, 0, 0, 0);

            siteListLayout.addView(wifiButton);
        }

        if (ble) {
            ImageButton bleButton = new ImageButton(this);
            bleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTechnologyDialog(2);
                }
            });
            bleButton.setImageResource(R.drawable.use_ble);
            bleButton.setBackgroundColor(getResources().getColor(R.color.white));
            bleButton.setPadding(0, 0, 0, 0);

            siteListLayout.addView(bleButton);
        }

        if (dual) {
            ImageButton dualButton = new ImageButton(this);
            dualButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTechnologyDialog(0);
                }
            });
            dualButton.setImageResource(R.drawable.use_wifi_ble);
            dualButton.setBackgroundColor(getResources().getColor(R.color.white));
            dualButton.setPadding(0, 0, 0, 0);

            siteListLayout.addView(dualButton);
        }
        siteListLayout.invalidate();
    }


    /**
     * Stores the dialog in progressDialog like showDownloadProgress does, replacing any earlier
     * reference.
     */
    public void showSelectingProgress() {
        progressDialog = UiHelper.showProgressDialog(this,
                getString(R.string.progress_dialog_selecting_site),
                getString(R.string.progress_dialog_wait), false);
    }
}
