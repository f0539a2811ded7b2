/*
 * Wraps a Paho MqttAsyncClient behind IMqttBroker by turning connect, send and disconnect requests
 * into numbered Handler messages (1 send, 2 connect, 3 disconnect, 4 connection complete, 5
 * connection lost, 6 reconnect), so client setup, publishing and teardown run one at a time on the
 * handler's thread. init must run first, because it stores the context and creates the handler;
 * before it, send, connect and disconnect do nothing. Blocking client calls run on AsyncTask's
 * executor. Paho callbacks post 4 and 5 back through the handler, which forward state to the
 * IMqttCallback from setCallback, and delivery intervals are gathered and logged as statistics.
 */
package com.telmeno.messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.MqttHelper;
import com.telmeno.naosdk.api.IMqttBroker;
import com.telmeno.naosdk.api.IMqttCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.msgpack.MessagePack;

public class MqttBroker extends IMqttBroker {
    private MqttAsyncClient client = null;
    private Context context;
    private IMqttCallback connectionCallback;
    private long lastDeliveryTime = 0;
    private int connectAttempts = 0;
    /**
     * Static, so each init replaces it and queued messages reach only the most recently
     * initialised broker.
     */
    protected static BrokerHandler handler;

    /**
     * Milliseconds between consecutive deliveryComplete callbacks; emptied whenever logStatistics
     * runs.
     */
    List<Integer> measurements = new ArrayList<>();
    int maxMeasurements = 60;

    public void init(Context context) {
        this.context = context;
        handler = new BrokerHandler(this);
    }

    @Override
    public boolean send(String mSessionId, String topic, byte[] msg) {

        // Publishing happens later in publishMessage on the handler thread, and sends are dropped
        // while a disconnect is queued.
        if (handler != null) {
            // 3: disconnect pending
            if (!handler.hasMessages(3)) {
                Message message = new Message();
                // 1: ready to send
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("TOPIC", topic);
                bundle.putByteArray("MSG", msg);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
        // Returns false in every case, so the result does not report whether the message was
        // queued or published.
        return false;
    }

    @Override
    public void setCallback(IMqttCallback aConnectionCallback) {
        this.connectionCallback = aConnectionCallback;
    }

    @Override
    public void subsrcibe(String mSessionId, String topic) {
        try {
            Log.logDebugLine(context, "MqttBroker subsrcibe >> " + topic);
            if (client != null) {

                final String finalTopic = topic;

                // Subscribe bypasses the handler queue and runs on AsyncTask's executor with QoS
                // 0; the client field is read when the task runs, and with no client nothing is
                // scheduled.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            client.subscribe(finalTopic, 0);
                        } catch (MqttException e) {
                            Log.alwaysError("MqttBroker", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsubsrcibe(String mSessionId, String topic) {
        try {
            Log.logDebugLine(context, "MqttBroker unsubsrcibe >> " + topic);
            if (client != null) {

                final String finalTopic = topic;

                AsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            client.unsubscribe(finalTopic);
                        } catch (MqttException e) {
                            Log.alwaysError("MqttBroker", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connect(String url, String user, String pwd) {

        // 2: connect
        Log.restricted("MqttBroker", "connect >> handler nonNull: " + (handler != null) + ", hasConnect: " + (handler != null && handler.hasMessages(2)) + ", for url: " + url);

        if (handler != null) {
            // Only one connect request waits in the queue; a second call while one is pending is
            // dropped together with its URL and credentials.
            if (!handler.hasMessages(2)) {
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("URL", url);
                bundle.putString("USER", user);
                bundle.putString("PWD", pwd);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

    }

    @Override
    public void disconnect(String s) {
        Log.alwaysWarn("MqttBroker", "disconnect");
        // 2: connect, 1: ready to send, 3: disconnect
        if (handler != null) {
            // Pending connects and sends are removed so they cannot run after the teardown; at
            // most one disconnect is queued.
            handler.removeMessages(2);
            handler.removeMessages(1);
            if (!handler.hasMessages(3)) {
                handler.sendEmptyMessage(3);
            }
        }

    }

    @Override
    public boolean isConnected(String url) {
        // The url argument is ignored; the state comes from the current client only.
        return client != null && client.isConnected();
    }

    /**
     * Runs on Paho's threads; connection events are posted to the handler instead of touching
     * broker state here.
     */
    public class MyMqttCallback implements MqttCallbackExtended {

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            //noop
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // connectionCallback is dereferenced without a check, so setCallback must be called
            // before any delivery completes.
            connectionCallback.onConnectionChanged("deliveryComplete");
            android.util.Log.d("MqttBroker", "deliveryComplete");
            // Shares the broker's lock with logStatistics and disconnectClient. The first delivery
            // only sets lastDeliveryTime; later ones record the gap, so deliveries at 0, 1000 and
            // 2500 ms give samples [1000, 1500].
            synchronized (MqttBroker.this) {
            long curTime = System.currentTimeMillis();
            if (lastDeliveryTime == 0) {
                lastDeliveryTime = curTime;
            } else {
                measurements.add((int) (curTime - lastDeliveryTime));
            }
            // The gap is recorded before this check, so a delivery at 140000 ms after one at 10000
            // ms logs "since 130000ms" with 130000 in the list. Otherwise the 61st sample triggers
            // the count report; either report clears the samples.
            if (lastDeliveryTime != 0 && curTime > lastDeliveryTime + 2 * 60 * 1000) {
                logStatistics("No Mqtt delivery completed since " + (curTime - lastDeliveryTime) + "ms");
            } else if (measurements.size() > maxMeasurements) {
                logStatistics("More than " + maxMeasurements + " Mqtt delivery completed");
            }
            lastDeliveryTime = curTime;
            }

        }

        @Override
        public void connectComplete(boolean reconnect, String serverUri) {
            try {
                if (handler != null) {
                    // 2: connect, 4: connection complete
                    handler.removeMessages(2);
                    Message message = new Message();
                    message.what = 4;
                    handler.sendMessage(message);
                }
            } catch (Exception elab) {
                elab.printStackTrace();
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            try {
                if (handler != null) {
                    // Also reached with a null cause when a connect attempt fails, so the callback
                    // sees "connectionLost" either way.
                    Message message = new Message();
                    // 5: connection lost
                    message.what = 5;
                    handler.sendMessage(message);
                }

            } catch (Exception e) {

                Log.alwaysError("MqttBroker", "MQttConnect >> connectionLost: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private final MqttCallback MQTT_CALLBACK = new MyMqttCallback();

    synchronized void publishMessage(String mSessionId, String topic, byte[] msg) {

        try {
            // Messages are silently dropped while no client is connected.
            if (!isConnected(""))
                return;

            // The payload is decoded as MessagePack only for this log line, but a payload that
            // fails to decode throws IOException here, before publish, so it is not sent.
            Log.restricted("MqttBroker",
                    "send to topic : " + topic + " >> " + new MessagePack().read(new ByteArrayInputStream(msg)).toString());

            if (client != null) {

                final String finalTopic = topic;
                final byte[] finalMsg = msg;

                AsyncTask.execute(new Runnable() {
                    public void run() {
                        try {
                            // QoS 0 and not retained.
                            client.publish(finalTopic, finalMsg, 0, false);
                        } catch (MqttException e) {
                            Log.alwaysError("MqttBroker", "MqttReadyToSend >> " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }


        } catch (IOException e) {
            e.printStackTrace();
            Log.logDebugLine(context, "MqttBroker MqttReadyToSend >> exc: " + e.getMessage());
        }
    }

    synchronized void connectClient(final String clientURI, final String user, final String pwd) {

        // A null or empty URL, or an already connected client, ends the request without touching
        // the current client.
        if (clientURI == null || clientURI.isEmpty() || this.isConnected("")) {
            Log.logDebugLine(context, "MqttBroker connect request >> client connected: " + (this.isConnected("")) + ", for url: " + clientURI);
            return;
        }

        try {
            android.util.Log.d("MqttBroker", "connect >> " + clientURI + " - " + user);
            // Each attempt builds a new client with a random UUID id and in-memory persistence,
            // closing and replacing the previous client.
            String mqttClientId = UUID.randomUUID().toString();

            if (this.client != null) {
                try {
                    // The old client is closed before its replacement is created; a failed close
                    // is only logged.
                    this.client.close();
                } catch (MqttException e) {
                    Log.alwaysError("MqttBroker", "MqttClose >> " + e.getMessage());
                }
            }

            this.client = new MqttAsyncClient(clientURI, mqttClientId, new MemoryPersistence());
            this.client.setCallback(MQTT_CALLBACK);

            // Post-increment, so the first attempt is logged as number 0.
            Log.logDebugLine(context, "MqttBroker" + "connect request attempt " + connectAttempts++ + " >> with id: " + mqttClientId);

            AsyncTask.execute(new Runnable() {
                public void run() {
                    try {

                        // Options come from MqttHelper; a failed attempt calls
                        // connectionLost(null), which queues message 5 so the listener is told the
                        // connection was lost.
                        client.connect(MqttHelper.createMqttConnectOptions(context, clientURI, user, pwd), new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.alwaysError("MqttBroker", "connect >> IMqttActionListener: onSuccess");
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Log.alwaysError("MqttBroker", "connect >> IMqttActionListener: onFailure");

                                MQTT_CALLBACK.connectionLost(null);
                            }
                        });
                    } catch (MqttException e) {
                        Log.alwaysError("MqttBroker", e.getMessage());
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            Log.alwaysError("MqttBroker", "MQttConnect >> " + e.getMessage());
            e.printStackTrace();
        }


    }

    synchronized void reconnectClient() {
        try {

            Log.logDebugLine(context, "MqttBrokerreconnect request >> at: " + System.currentTimeMillis());
            if (this.client != null) {
                // Asks the existing client to reconnect; with no client this does nothing.
                this.client.reconnect();
            }
        } catch (Exception e) {
            Log.alwaysError("MqttBroker", "MqttReconnect >> " + e.getMessage());
            e.printStackTrace();
        }
    }

    synchronized void disconnectClient() {


        try {

            if (handler != null) {
                // Removing every message and callback also discards sends, connects and
                // notifications queued before this disconnect.
                handler.removeCallbacksAndMessages(null);
            }

            this.logStatistics("disconnect called");
            measurements.clear();

            // The client is disconnected off this thread but kept, so isConnected keeps reading it
            // and the next connectClient closes it.
            if (this.client != null) {
                AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                client.disconnect();
                            } catch (MqttException e) {
                                Log.alwaysError("MqttBroker", "MqttDisconnect >> " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
            }


            // Resetting means the first delivery after a new connection starts a fresh interval
            // instead of measuring across the downtime.
            this.lastDeliveryTime = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    synchronized void logStatistics(String msg) {

        String statistics = "";
        // Samples [1000, 1500] give " >> [1000,1500,]"; an empty list adds no bracket part.
        if (measurements.size() > 0) {
            statistics = " >> [";
            for (int meas : measurements) {
                statistics += meas + ",";
            }
            statistics += "]";
        }
        Log.logDebugLine(context, "MqttBroker" + msg + " [MQTT][STATUS] with (" + measurements.size() + " meas)" + statistics);

        // Clearing after each report means every report covers only samples since the previous
        // one.
        measurements.clear();
    }

    synchronized void notifyConnected() {

        // Runs on the handler thread from message 4; connectionCallback must have been set.
        this.connectionCallback.onConnectionChanged("connectionComplete");
    }

    synchronized void notifyConnectionLost() {
        this.connectionCallback.onConnectionChanged("connectionLost");
    }


    /**
     * Holds the broker weakly, so queued messages do not keep it alive; once it is collected,
     * incoming messages are ignored.
     */
    protected static class BrokerHandler extends Handler {

        protected WeakReference<MqttBroker> ref;

        public BrokerHandler(MqttBroker broker) {
            // The no-argument Handler constructor binds to the Looper of the thread calling init,
            // so that thread must have one.
            super();
            ref = new WeakReference<>(broker);
        }

        public void handleMessage(final Message msg) {

            MqttBroker instance = ref.get();
            if (msg == null || instance == null)
                return;

            // Exceptions are logged and swallowed so one failing message does not stop later ones
            // from being handled.
            try {
                String clientToString = "null";
                if (instance.client != null) {
                    clientToString = instance.client.toString();
                }

                Bundle bundle = msg.getData();

                switch (msg.what) {
                    case 1:
                        Log.restricted("MqttBroker", "MqttBrokerCollectorHandler: MSG_READY_TO_SEND (" + clientToString + ")");
                        instance.publishMessage("", msg.getData().getString("TOPIC"), msg.getData().getByteArray("MSG"));
                        break;

                    case 2:

                        Log.restricted("MqttBroker", "MqttBrokerCollectorHandler: MSG_CONNECT - client: (" + clientToString + ")");
                        instance.connectClient(bundle.getString("URL"), bundle.getString("USER"), bundle.getString("PWD"));
                        break;

                    case 6:

                        Log.restricted("MqttBroker", "MqttBrokerCollectorHandler: MSG_RECONNECT - client: (" + clientToString + ")");
                        instance.reconnectClient();

                        break;

                    case 3:

                        Log.restricted("MqttBroker", "MqttBrokerCollectorHandler: MSG_DISCONNECT (" + clientToString + ")");
                        instance.disconnectClient();
                        break;

                    case 4:
                        Log.logDebugLine(instance.context, "MqttBrokerMqttBrokerCollectorHandler: MSG_CONNECTION_COMPLETE - connectComplete (" + clientToString + ") / (" + bundle.getString("CALLBACK") + ")");

                        instance.notifyConnected();
                        break;

                    case 5:
                        instance.logStatistics("MqttBrokerCollectorHandler: MSG_CONNECTION_LOST (" + clientToString + ")");
                        instance.notifyConnectionLost();
                        break;

                    default:
                        Log.alwaysError("MqttBroker", "MqttBrokerCollectorHandler: Unexpected message! (" + clientToString + ")");
                        break;
                }

            } catch (Exception elab) {

                Log.alwaysError("MqttBroker", "MqttBrokerCollectorHandler: error: " + elab.getMessage());
            }


        }

    }


}
