/*
 * Shows scan counters for BLE beacons, filtered beacons and Wi-Fi access points, plus logos for
 * the active scan types. Each count setter checks the current site from SiteRegistry: when that
 * radio is disabled for the site the label is blanked, otherwise it shows the number, red for zero
 * and gray otherwise. attach must run first, since every setter uses the looked-up views.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.d.presenter.MainController;
import com.telmeno.beacon.install.SiteRegistry;

public class SignalCountsPanel extends BasePanel<MainController.MainView2> {

    private TextView bluespotsLabel;
    private TextView filteredBluespotsLabel;
    private TextView apsLabel;

    private ImageView wifiLogo;
    private ImageView bleLogo;

    /**
     * Shown in parentheses: 3 becomes "(3)" in gray and 0 becomes "(0)" in red, gated by the
     * site's BLE flag like the main beacon count.
     */
    public void setFilteredBluespotCount(int count) {
        if (SiteRegistry.getInstance().getCurrentSite().isBleEnabled()) {
            filteredBluespotsLabel.setText("(" + count  + ")");

            if (count == 0) {
                filteredBluespotsLabel.setTextColor(Color.RED);
            } else {
                filteredBluespotsLabel.setTextColor(Color.GRAY);
            }

        } else {
            filteredBluespotsLabel.setText("");
        }
    }

    /**
     * Restores only the BLE logo and the two count labels; the Wi-Fi logo and the filtered label,
     * which hideCounters also hides, are left as they are.
     */
    public void showCounters() {
        bleLogo.setVisibility(ImageView.VISIBLE);
        bluespotsLabel.setVisibility(ImageView.VISIBLE);
        apsLabel.setVisibility(ImageView.VISIBLE);
    }

    @Override
    public void refresh() {

    }

    public void initViews() {

    }

    public void hideCounters() {
        bleLogo.setVisibility(ImageView.INVISIBLE);
        bluespotsLabel.setVisibility(TextView.INVISIBLE);
        apsLabel.setVisibility(TextView.INVISIBLE);

        wifiLogo.setVisibility(ImageView.INVISIBLE);
        filteredBluespotsLabel.setVisibility(TextView.INVISIBLE);
    }

    @Override
    public void attach(MainController.MainView2 v, Context ctx) {
        super.attach(v, ctx);

        filteredBluespotsLabel = (TextView) view.getRootView().findViewById(R.id.nb_filtered_bluespots_label);

        bluespotsLabel = (TextView) view.getRootView().findViewById(R.id.nb_bluespots_label);
        // The count labels are forced visible on attach, while the logos keep their layout
        // visibility until setSignalLogos or hideCounters changes it.
        bluespotsLabel.setVisibility(View.VISIBLE);

        apsLabel = (TextView) view.getRootView().findViewById(R.id.nb_aps_label);
        apsLabel.setVisibility(View.VISIBLE);

        wifiLogo = (ImageView) view.getRootView().findViewById(R.id.wifi_logo);
        bleLogo = (ImageView) view.getRootView().findViewById(R.id.ble_logo);

        initViews();
    }

    /**
     * Both flags true shows both logos; scanBluetooth false shows only Wi-Fi, even when scanWifi
     * is also false; only Bluetooth true with Wi-Fi false shows BLE alone. GONE frees the space of
     * the unused logo. Counts are then reset to 0, which shows red zeros for radios enabled on the
     * site.
     */
    public void setSignalLogos(boolean scanBluetooth, boolean scanWifi) {
        if (scanBluetooth && scanWifi) {
            wifiLogo.setVisibility(ImageView.VISIBLE);
            bleLogo.setVisibility(ImageView.VISIBLE);
        } else if (!scanBluetooth) {
            wifiLogo.setVisibility(ImageView.VISIBLE);
            bleLogo.setVisibility(ImageView.GONE);
        } else {
            wifiLogo.setVisibility(ImageView.GONE);
            bleLogo.setVisibility(ImageView.VISIBLE);
        }
        setApCount(0);
        setBluespotCount(0);
    }

    public void setFilteredVisible(boolean visible) {
        super.setVisible(filteredBluespotsLabel, visible);
    }

    public void setApCount(int count) {
        if (SiteRegistry.getInstance().getCurrentSite().isWifiEnabled()) {
            apsLabel.setText("" + count);

            if (count == 0) {
                apsLabel.setTextColor(Color.RED);
            } else {
                apsLabel.setTextColor(Color.GRAY);
            }
        } else {
            apsLabel.setText("");
        }
    }

    public void setBluespotCount(int count) {
        if (SiteRegistry.getInstance().getCurrentSite().isBleEnabled()) {
            bluespotsLabel.setText("" + count);

            if (count == 0) {
                bluespotsLabel.setTextColor(Color.RED);
            } else {
                bluespotsLabel.setTextColor(Color.GRAY);
            }
        } else {
            bluespotsLabel.setText("");
        }
    }
}
