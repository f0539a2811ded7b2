/*
 * Builds Paho MQTT connect options from a broker URI. Every scheme gets the same clean session,
 * timeout, keep-alive, automatic reconnect and MQTT 3.1 settings. ssl and wss URIs also get an SSL
 * socket factory from MqttHelper, unless the URI text contains X-Amz- parameters.
 */
package com.telmeno.storage;

import android.content.Context;

import com.telmeno.helpers.MqttHelper;

import java.net.URI;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttOptionsFactory {
    public static MqttConnectOptions buildConnectOptions(Context context, String loc, String auth, String token) throws Exception {
        URI parsedUri = URI.create(loc);

        MqttConnectOptions options = new MqttConnectOptions();

        // A URI with no scheme makes getScheme() return null, and a switch on a null String throws
        // NullPointerException; a malformed loc already fails in URI.create.
        switch(parsedUri.getScheme()) {
            case "ssl":
            case "wss":
                options.setCleanSession(true);
                // Paho reads both the connection timeout and the keep-alive interval in seconds.
                options.setConnectionTimeout(30);
                options.setKeepAliveInterval(30);
                options.setAutomaticReconnect(true);
                options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);

                // URLs carrying X-Amz- parameters keep the default socket factory
                if (!loc.contains("X-Amz-"))
                    options.setSocketFactory(MqttHelper.createSslSocketFactory(context));

                break;
            default:
                options.setCleanSession(true);
                options.setConnectionTimeout(30);
                options.setKeepAliveInterval(30);
                options.setAutomaticReconnect(true);
                options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);

                break;
        }

        return options;
    }
}
