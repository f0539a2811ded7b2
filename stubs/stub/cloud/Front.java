/*
 * Part of the cloud stand-in (see CloudStub), a stand-in for the servers that can't be had here. The JDK's HttpServer
 * reads a request path such as "//login.json" (the app's root URL ends with '/' and its paths start with one) as an
 * authority and answers 404 before any handler runs. This front holds the public port, folds repeated slashes in the
 * path of each request line and passes the request on to the HttpServer on a loopback port; replies pass unchanged.
 */
package stub.cloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Front {
    final ServerSocket server;
    final int target;
    final ExecutorService pool = Executors.newCachedThreadPool();

    Front(int port, int target) throws IOException {
        server = new ServerSocket(port);
        this.target = target;
        pool.execute(() -> {
            while (!server.isClosed()) try {
                Socket c = server.accept();
                pool.execute(() -> serve(c));
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    void stop() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    void serve(Socket client) {
        try (Socket c = client; Socket b = new Socket(InetAddress.getLoopbackAddress(), target)) {
            pool.execute(() -> {
                try (Socket cc = c) {
                    copy(b.getInputStream(), cc.getOutputStream(), Long.MAX_VALUE);
                } catch (IOException e) {
                    // either side closed
                }
            });
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = b.getOutputStream();
            for (String line; (line = line(in)) != null; out.flush()) {
                String[] p = line.split(" ", 3);
                if (p.length == 3) {
                    int q = p[1].indexOf('?') < 0 ? p[1].length() : p[1].indexOf('?');
                    line = p[0] + " " + p[1].substring(0, q).replaceAll("/+", "/") + p[1].substring(q) + " " + p[2];
                }
                long length = 0;
                boolean chunked = false;
                for (String h = line; h != null; h = line(in)) {
                    out.write((h + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    if (h.isEmpty()) break;
                    String l = h.toLowerCase();
                    if (l.startsWith("content-length:")) length = Long.parseLong(l.substring(15).trim());
                    if (l.startsWith("transfer-encoding:") && l.contains("chunked")) chunked = true;
                }
                while (chunked) {
                    String size = line(in);
                    out.write((size + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    long n = Long.parseLong(size.split(";")[0].trim(), 16);
                    if (n > 0) copy(in, out, n + 2);
                    else for (String t = line(in); t != null; t = t.isEmpty() ? null : line(in)) {
                        out.write((t + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        chunked = false;
                    }
                }
                copy(in, out, length);
            }
        } catch (IOException | RuntimeException e) {
            // connection ends
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; b.write(ch)) if (ch < 0) return b.size() == 0 ? null : b.toString("ISO-8859-1");
        String s = b.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= r) {
            out.write(buf, 0, r);
            out.flush();
        }
    }
}
