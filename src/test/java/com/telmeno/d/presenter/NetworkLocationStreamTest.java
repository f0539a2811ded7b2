package com.telmeno.d.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telmeno.beacon.PositionFix;
import com.telmeno.naologger.service.ServiceEventListener;
import com.telmeno.storage.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 43: the location stream named by the 2nd CLOUD_ROOT_URL value feeds this phone's fixes to the listener. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationStreamTest {

    @Test
    public void ownTagReportsBecomeFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String mac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        List<String> heard = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    heard.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    OutputStream out = s.getOutputStream();
                    out.write(("{\"timestamp\":1700000000,\"tag\":{\"mac\":\"0a:0b:0c:0d:0e:0f\"},\"lat\":1,\"lon\":1,\"alt\":0,\"accuracy\":9}\n"
                            + "{\"timestamp\":1700000001,\"tag\":{\"mac\":\"" + mac + "\"},\"lat\":48.85,\"lon\":2.35,\"alt\":35,\"accuracy\":4}\n").getBytes());
                    out.flush();
                    Thread.sleep(2000);
                } catch (Exception e) {
                    heard.add(e.toString());
                }
            }).start();
            StorageDirs.initialize(app);
            Files.write(new File(StorageDirs.cnfFile()).toPath(), ("CLOUD_ROOT_URL=http://127.0.0.1:1/,tcp://127.0.0.1:" + server.getLocalPort() + "\n").getBytes());
            NetworkLocationProvider provider = NetworkLocationProvider.getInstance();
            provider.setContext(app);
            provider.start((ServiceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServiceEventListener.class}, (p, m, a) -> {
                if (m.getName().equals("onLocationUpdated")) heard.add(((PositionFix) a[0]).getLatitude() + "," + ((PositionFix) a[0]).getLongitude());
                if (m.getName().equals("onFixStatusChanged")) heard.add(String.valueOf(a[0]));
                return null;
            }));
            for (int i = 0; i < 600 && heard.size() < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        assertEquals("[location/" + mac + ", NAO_FIX_AVAILABLE, 48.85,2.35]", heard.toString());
    }
}
