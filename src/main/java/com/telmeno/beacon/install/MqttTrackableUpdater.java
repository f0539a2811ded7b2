/*
 * Receives trackable positions over MQTT and hands them to a listener on the main thread. connect
 * builds a Paho async client and connects it on AsyncTask's executor; each completed connection
 * subscribes to the topic of the site captured at construction, and incoming payloads are only
 * queued. A fixed-rate PeriodicUpdate, begun by start, drains the queue through drainMessages into
 * the shared trackables map and posts that map to the UpdateListener; a lost connection does the
 * same at once. Retries are requested from the TrackableController host, whose pending-refresh
 * state also affects connect, start and disconnect.
 */
package com.telmeno.beacon.install;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.concurrent.ThreadPools;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.MqttOptionsFactory;
import com.telmeno.helpers.Log;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;

public class MqttTrackableUpdater {
    private final TrackableController host;
    private final int intervalSeconds;
    private final PositioningConfig settings;
    private final Runnable updateTask = new PeriodicUpdate();
    private final UpdateListener listener;
    /**
     * Filled by messageArrived on Paho's callback thread and emptied by drainMessages on the
     * scheduler or callback thread; a concurrent queue lets both sides work without a lock.
     */
    private final Queue<byte[]> pendingPayloads = new ConcurrentLinkedQueue<>();
    private final MessagePack messagePack = new MessagePack();
    /**
     * The listener is handed this same map, so every read and the replace in drainMessages lock on
     * the map object itself.
     */
    private final Map<Integer, WifiScanRecord> trackables = Collections.synchronizedMap(new HashMap<>());
    private MqttAsyncClient mqttClient;
    public String connectedTopic;
    private ScheduledFuture<?> scheduledTask;
    /**
     * True from the moment connect hands off to the background until connectClient's success,
     * failure or exception path clears it; while true a further connect call returns at once.
     */
    private boolean connecting = false;
    
    public MqttTrackableUpdater(TrackableController host, int interval, UpdateListener listener) {
        this.host = host;
        this.settings = SiteRegistry.getInstance().getCurrentSite();
        this.intervalSeconds = interval;
        this.listener = listener;
    }
    
    /**
     * Runs on AsyncTask's executor. Success resets the host's retry delay and records the topic; a
     * failure callback or a thrown exception clears connecting and asks the host to schedule a
     * retry, so any repeated attempt comes from the host.
     */
    private void connectClient(Context context, String topic) {
        try {
            MqttConnectOptions options = MqttOptionsFactory.buildConnectOptions(context, topic, "", "");
            mqttClient.connect(options, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    host.resetRetryDelay();
                    connectedTopic = topic;
                    connecting = false;
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exc) {
                    connecting = false;
                    host.scheduleRetry();
                }
            });
        } catch (Exception x) {
            Log.alwaysError("TrackableUpdater", "connect >> " + x.getMessage());
            x.printStackTrace();
            connecting = false;
            host.scheduleRetry();
        }
    }
    
    /**
     * Disconnects only a connected client; with no connected client it instead cancels a refresh
     * the host still has pending, so stopping also drops that pending refresh.
     */
    private void disconnectClient() {
        try {
            if(mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
            } else if(host.hasPendingRefresh()) {
                host.cancelPending();
            }
        } catch (MqttException x) {
            Log.alwaysError("TrackableUpdater", "MqttDisconnect >> " + x.getMessage());
            x.printStackTrace();
        }
    }
    
    private void subscribe() {
        try {
            if(mqttClient != null)
            mqttClient.subscribe(settings.getServerInfo().getTopic(), 0);
        } catch (MqttException x) {
            Log.alwaysError("TrackableUpdater", "subscribe >> " + x.getMessage());
            x.printStackTrace();
        }
    }

    private void unsubscribe() {
        try {
            if(mqttClient != null)
            mqttClient.unsubscribe(settings.getServerInfo().getTopic());
        } catch (MqttException x) {
            x.printStackTrace();
        }
    }

    void connect(final Context context, final String topic){
        android.util.Log.d("TrackableUpdater", "MqttConnect >> " + topic);
        try {
            if(null==topic || topic.isEmpty()){
                return;
            }
            // && binds tighter than ||, so this returns when a client is connected or connecting,
            // and also whenever the host has a pending refresh, even with no client created yet.
            if(mqttClient != null && (mqttClient.isConnected()  || connecting) || host.hasPendingRefresh()){
                return;
            }
            if(mqttClient != null) {
                try {
                    mqttClient.close();
                } catch (MqttException x) {
                    x.printStackTrace();
                }
            }
            // Paho reads the first argument as the server URI, so topic must be a broker address;
            // the client id is the label in ConnectionConfigHolder's config, and with no config
            // set the call throws, the catch below logs it and no connection starts.
            mqttClient = new MqttAsyncClient(topic, ConnectionConfigHolder.getInstance().getConfig().getLabel(), new MemoryPersistence());
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverUri) {
                    android.util.Log.d("TrackableUpdater", "connectComplete >> " + reconnect + " " + serverUri);
                    subscribeAsync();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.restricted("TrackableUpdater", "connectionLost >> " + cause);
                    // The host schedules the retry, then queued payloads are decoded at once and
                    // the listener is notified on the main thread, without waiting for the
                    // periodic task, which drains only while the host has a selection.
                    host.scheduleRetry();
                    drainMessages();
                    new Handler(Looper.getMainLooper()).post(()->notifyTrackables());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    pendingPayloads.add(message.getPayload());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Log.restricted("TrackableUpdater", "deliveryComplete ...");
                }

                private void notifyTrackables() {
                    synchronized (trackables) {
                        listener.onTrackablesUpdated(trackables);
                    }
                }
            });
            if(mqttClient != null) {
                // Set before the hand-off so a second connect call made before connectClient runs
                // sees it and returns.
                connecting = true;
                AsyncTask.execute(()-> connectClient(context, topic));
            }
        } catch (Exception e) {
            android.util.Log.e("TrackableUpdater", "MqttConnect exc: "+ e.getMessage());
            e.printStackTrace();
        }
    }

    void disconnectAsync() {
        try {
            AsyncTask.execute(() -> disconnectClient());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
    public void start() {
        if(mqttClient == null || (!mqttClient.isConnected() && !host.hasPendingRefresh())) {
            host.fetchInfo();
        }
        // A new timer is made only if none exists or the last was cancelled, so repeated start
        // calls do not stack timers; the first run is immediate, and an intervalSeconds of 0 or
        // less makes scheduleAtFixedRate throw IllegalArgumentException.
        if(scheduledTask == null || scheduledTask.isCancelled()) {
            scheduledTask = ThreadPools.getInstance().getScheduledPool().scheduleAtFixedRate(updateTask, 0, intervalSeconds, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if(scheduledTask != null)
            scheduledTask.cancel(true);
        // AsyncTask.execute uses one serial executor, so unsubscribe runs before disconnect;
        // clearing the queue right away drops payloads not yet drained.
        unsubscribeAsync();
        disconnectAsync();
        pendingPayloads.clear();
    }

    void subscribeAsync() {
        try {
            AsyncTask.execute(() -> subscribe());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
    
    void unsubscribeAsync() {
        try {
            AsyncTask.execute(() -> unsubscribe());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Replaces the map's contents, so an empty queue yields an empty map. Each payload is used as-is if
     * it is UTF-8 JSON, otherwise decoded as MessagePack. A payload that fails is logged and
     * skipped, and the rest are still processed.
     */
    public synchronized void drainMessages() {
        Map<Integer, WifiScanRecord> decoded = new HashMap<>();
        for (byte[] message = pendingPayloads.poll(); message != null; message = pendingPayloads.poll()) {
            try {
                String json;
                if (JsonHelper.isValidJson(new String(message, "UTF-8"))) {
                    json = new String(message, "UTF-8");
                } else {
                    // not JSON: decode the payload as MessagePack
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(message);
                    Value value = messagePack.read(byteArrayInputStream);
                    json = value.toString();
                }
                android.util.Log.d("TrackableUpdater", "update >> " + json);
                // Later payloads win on equal keys: if two payloads both hold key 5, the record
                // from the second one stays.
                decoded.putAll(JsonHelper.parseTagLocations(json, host));
            } catch (Exception x){
                x.printStackTrace();
            }
        }
        // Building into a local map first keeps the lock to this clear and putAll, so readers
        // holding the lock never see a half-filled map.
        synchronized (trackables) {
            trackables.clear();
            trackables.putAll(decoded);
        }
    }

    /**
     * Called on the main thread with the shared map itself, not a copy, while the caller holds the
     * map's lock.
     */
    interface UpdateListener {
        void onTrackablesUpdated(Map<Integer, WifiScanRecord> trackables);
    }

    private class PeriodicUpdate implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void run() {
            // Drains only when the host has a selection and payloads are waiting; with an empty
            // queue the map keeps its last contents and no notification is sent, whereas
            // drainMessages on an empty queue would clear it.
            if (host.hasSelected()) {
                if(pendingPayloads.size() > 0) {
                    drainMessages();
                    handler.post(() -> notifyListener());
                }
            }
        }

        private void notifyListener() {
            synchronized (trackables) {
                listener.onTrackablesUpdated(trackables);
            }
        }

    }
}
