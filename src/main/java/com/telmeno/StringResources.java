package com.telmeno;

import com.ale.omniaccess.stellarlbs.installer.R;

/**
 * String resource ids used by code that reads them through context.getString. The sensor labels
 * are the keys of SensorProxyManager's state map, which MainView reads back with the same ids.
 */
public class StringResources {
    public static final int notificationChannelId = R.string.channel_id;
    public static final int notificationChannelName = R.string.channel_name;
    public static final int notificationChannelDescription = R.string.channel_description;
    public static final int notificationLabel = R.string.notification_label;

    public static final int LOCOS_LABEL = R.string.sensor_os_location;
    public static final int WIFI_LABEL = R.string.sensor_wifi;
    public static final int WIFI_CELLID_LABEL = R.string.sensor_wifi_cell_id;
    public static final int BLE_LABEL = R.string.sensor_ble;
    public static final int MEMS_LABEL = R.string.sensor_mems;
    public static final int MAGNETO_LABEL = R.string.sensor_mems_compass;
    public static final int MAGNETO_GYRO_LABEL = R.string.sensor_mems_gyroscope;
}
