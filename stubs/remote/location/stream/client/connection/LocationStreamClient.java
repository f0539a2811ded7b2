/*
 * STAND-IN for the location-stream client library, which no registry serves. The wire format is
 * ours: the client connects over TCP to "tcp://host:port", sends its client id as one line, then
 * reads one JSON report per line,
 * {"timestamp":<s>,"tag":{"mac":"aa:bb:cc:dd:ee:ff"},"lat":..,"lon":..,"alt":..,"accuracy":..},
 * and hands each to NetworkLocationProvider. A lost connection is tried again after 5 s.
 */
package remote.location.stream.client.connection;

import com.telmeno.d.presenter.NetworkLocationProvider;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import remote.common.bytes.ByteSequence;
import remote.location.stream.proto.message.LocationReport;
import remote.location.stream.proto.message.Tag;
import remote.location.stream.proto.message.TagLocation;

public class LocationStreamClient implements Runnable {

    private final String address;
    private final String clientId;

    public LocationStreamClient(String address, String clientId) {
        this.address = address;
        this.clientId = clientId;
    }

    static LocationReport parse(String line) throws Exception {
        JSONObject o = new JSONObject(line);
        TagLocation location = null;
        if (o.has("lat")) {
            Tag tag = null;
            JSONObject t = o.optJSONObject("tag");
            if (t != null) {
                String[] hex = t.getString("mac").split(":");
                byte[] mac = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) {
                    mac[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                tag = new Tag(new ByteSequence(mac));
            }
            location = new TagLocation(tag, o.getDouble("lat"), o.getDouble("lon"), o.optDouble("alt", 0), o.optInt("accuracy"));
        }
        return new LocationReport(o.getLong("timestamp"), location);
    }

    @Override
    public void run() {
        URI uri = URI.create(address);
        while (!Thread.currentThread().isInterrupted()) {
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                OutputStream out = socket.getOutputStream();
                out.write((clientId + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        NetworkLocationProvider.getInstance().onNetworkLocationReceived(parse(line));
                    }
                }
            } catch (Exception e) {
                System.err.println("LocationStreamClient " + address + ": " + e);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
