/*
 * Publishes a key's fixes to an MQTT topic. onStart runs the engine, reads url and topic from the
 * app.json in the ".nao" folder, then connects the context's broker. The engine listener sends
 * only while topic is set, and onStop disconnects and clears both. Parse, encoding and
 * connection-loss failures reach the listener through reportError.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.managers.NaoContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;

import java.io.IOException;

import stub.engine.PositioningEngine;

/**
 * The tracking service of an API key: each fix of the engine is published over MQTT, as a
 * MessagePack map, to the server and topic of the "tracking" entry of the key's app.json
 * ({"url", "topic"}). Only errors reach the listener.
 */
public class NAOTrackingHandle extends NAOServiceHandle {

    private final NAOTrackingListener listener;
    private String url = null;
    private String topic = null;

    public NAOTrackingHandle(Context context, Class serviceClass, String apiKey, NAOTrackingListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.listener = listener;
        this.engineListener = new PositioningEngine.Listener() {
            @Override
            public void onFix(LocationFix fix) {
                // topic is null until onStart has parsed app.json, after a failed parse and after
                // onStop, so fixes in those windows are dropped.
                if (topic != null) {
                    try {
                        naoContext.mqttBroker.send(apiKey, topic, pack(fix));
                    } catch (IOException e) {
                        reportError("Cannot encode the position: " + e.getMessage());
                    }
                }
            }
        };
    }

    private byte[] pack(LocationFix fix) throws IOException {
        BufferPacker packer = new MessagePack().createBufferPacker();
        // The header declares six entries, matching the six key/value pairs written below; adding
        // a field means raising this count.
        packer.writeMapBegin(6);
        packer.write("identifier").write(NAOServicesConfig.getIdentifier(context));
        packer.write("time").write(fix.getTime());
        packer.write("lon").write(fix.getLongitude());
        packer.write("lat").write(fix.getLatitude());
        packer.write("alt").write(fix.getAltitude());
        packer.write("accuracy").write(fix.getAccuracy());
        packer.writeMapEnd();
        return packer.toByteArray();
    }

    @Override
    protected void onStart(NaoContext ctx) {
        // The engine starts before app.json is read, so fixes that arrive first find topic null
        // and are not sent.
        super.onStart(ctx);
        try {
            String text = INAOServiceManager.getAppJsonStringFromRootPath(context.getExternalFilesDir(".nao").getAbsolutePath(), apiKey);
            // A missing app.json (null text) and one without a "tracking" object both end in the
            // error below, and the broker is never connected.
            JSONObject tracking = text == null ? null : new JSONObject(text).optJSONObject("tracking");
            if (tracking == null) {
                reportError("No tracking server in the app.json of " + apiKey);
                return;
            }
            // getString throws JSONException when the key is absent, which the catch below
            // reports.
            url = tracking.getString("url");
            topic = tracking.getString("topic");
        } catch (JSONException e) {
            reportError("Broken app.json of " + apiKey + ": " + e.getMessage());
            return;
        }
        // Only the "connectionLost" event is reported; any other event is ignored.
        ctx.mqttBroker.setCallback(event -> {
            if ("connectionLost".equals(event)) {
                reportError("Tracking connection lost");
            }
        });
        ctx.mqttBroker.connect(url, "", "");
    }

    @Override
    protected void onStop(NaoContext ctx) {
        super.onStop(ctx);
        // url is null when onStart returned before reading it, so no disconnect is attempted.
        if (url != null) {
            ctx.mqttBroker.disconnect(url);
        }
        // Clearing topic makes any later fix from the engine a no-op.
        url = null;
        topic = null;
    }

    @Override
    protected void reportError(String message) {
        post(() -> listener.onError(NAOERRORCODE.GENERIC_ERROR, message));
    }
}
