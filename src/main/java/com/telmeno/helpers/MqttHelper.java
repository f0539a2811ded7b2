/*
 * Builds connection options for the Paho MQTT client and, for ssl and wss URIs, an SSL socket
 * factory. The socket factory pairs the platform's default trust store with an optional client
 * certificate read from a PKCS12 file. createMqttConnectOptions reads the URI scheme and applies
 * the same session, timeout, keep-alive and protocol settings to every scheme, and calls
 * createSslSocketFactory only for ssl and wss. That method first tries to load the client key
 * store, and any failure there is only logged while the SSL context is still built, just without
 * client keys. A failure while building the SSL context itself yields a null factory.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.os.Environment;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttHelper {
    /**
     * Returns the first X509TrustManager from a factory set up with the default trust store, and
     * throws KeyStoreException if the factory yields none.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the system's default trusted CA
        // certificates.
        trustManagerFactory.init((KeyStore) null);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * The SSL context always trusts the default CAs, and presents a client certificate only if
     * nsc.p12 loaded. Returns null if the trust manager or context cannot be created. context may
     * be null, in which case the key store path is relative and no HTTP cache is set up.
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) {
        // Set only after the key store loaded and the key manager factory was initialised, so a
        // failure at any earlier step leaves the handshake without client keys.
        boolean clientKeystoreLoaded = false;

        KeyManagerFactory keyManagerFactory = null;
        try {
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
            // In the app's own Documents folder, which other apps cannot replace (none without a context)
            File clientCertStoreFile = new File(context == null ? null : context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "nsc.p12");
            try (FileInputStream clientCertStream = new FileInputStream(clientCertStoreFile)) {
                clientKeyStore.load(clientCertStream, "".toCharArray());
            }
            keyManagerFactory.init(clientKeyStore, null);
            clientKeystoreLoaded = true;
        } catch (CertificateException ex) {
            // Each key store failure is only logged, and execution goes on to build a context
            // without client keys.
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (UnrecoverableKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        try {
            X509TrustManager mTrustCertificatesManager = defaultTrustManager();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Without a context there is no cache directory, so the 1 MiB (1024 * 1024 bytes)
            // response cache is skipped.
            if (context != null) {
                File cacheDirectory = new File(context.getCacheDir(), "OkHttpCache");
                okhttp3.Cache cache = new okhttp3.Cache(cacheDirectory, 1024 * 1024);
                builder.cache(cache);
            }
            SSLContext context2 = SSLContext.getInstance("SSL");
            KeyManager[] clientKeyManagers;
            // keyManagerFactory is non-null whenever the flag is true, because the flag is set
            // after its init succeeded. Null key managers mean no client certificate is offered.
            if (clientKeystoreLoaded) {
                clientKeyManagers = keyManagerFactory.getKeyManagers();
            } else {
                clientKeyManagers = null;
            }
            // A null SecureRandom lets the context use its default source of randomness.
            context2.init(clientKeyManagers, new TrustManager[]{mTrustCertificatesManager}, null);
            SSLSocketFactory factory = context2.getSocketFactory();
            builder.sslSocketFactory(factory, mTrustCertificatesManager);
            builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            return factory;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        // Reached only when the trust manager or the SSL context could not be created.
        return null;
    }
    /**
     * username and password must be non-null, and an empty string leaves that credential unset.
     * serverUri needs a valid syntax and a scheme: URI.create throws on bad syntax, and a missing
     * scheme makes the string switch throw NullPointerException.
     */
    public static MqttConnectOptions createMqttConnectOptions(Context context, String serverUri, String username, String password){
        URI uri = URI.create(serverUri);
        MqttConnectOptions options = new MqttConnectOptions();
        if (!username.isEmpty()) {
            options.setUserName(username);
        }
        if (!password.isEmpty()) {
            options.setPassword(password.toCharArray());
        }
        switch(uri.getScheme()){
            case "tcp":
            case "ws":
            default:
                options.setCleanSession(true);
                // Paho reads both values in seconds: 50 s to connect and 30 s between keep-alive
                // pings.
                options.setConnectionTimeout(50);
                options.setKeepAliveInterval(30);
                options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
                break;
            case "ssl":
            case "wss":
                options.setCleanSession(true);
                options.setConnectionTimeout(50);
                options.setKeepAliveInterval(30);
                options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
                // A null factory from a failed SSL setup is passed on to the options as it is.
                SSLSocketFactory sslFactory = createSslSocketFactory(context);
                options.setSocketFactory(sslFactory);
                break;
        }
        return options;
    }
}
