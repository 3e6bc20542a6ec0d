/*
 * Stand-in for the native proxy core that would carry the TUN device's packets. It reads the
 * config Engine builds, opens and holds a TCP connection to the first outbound's server, and calls
 * onDrop when the server closes it. The descriptor is only kept; no packets are carried.
 */
package core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public final class Core {
    final Socket socket = new Socket();
    final int fd;
    volatile boolean closed;

    public Core(String config, int fd, Runnable onDrop) throws IOException {
        this.fd = fd;
        try {
            JSONObject settings = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
            JSONObject server = settings.has("vnext") ? settings.getJSONArray("vnext").getJSONObject(0) : settings;
            socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 3000);
        } catch (Exception e) {
            socket.close();
            throw new IOException("Сервер не отвечает", e);
        }
        Thread reader = new Thread(() -> {
            try {
                byte[] buffer = new byte[8192];
                while (socket.getInputStream().read(buffer) != -1) {}
            } catch (IOException ignored) {}
            if (!closed) onDrop.run();
        }, "core");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {}
    }
}
