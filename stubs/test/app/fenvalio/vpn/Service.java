/*
 * Stand-in for the service at vpn-service.example and its VPN nodes, on this machine. stubs/hosts
 * points the names here; the certificate is made by keytool at start into target/stub.p12, which
 * the run trusts (see the pom's "host" property).
 * - HTTPS on port 443: sign-in by one-time code (the code is printed here in place of a mail),
 *   /api/vpn/config, subscription links /s/<n>/<token>/<64 hex> and the cabinet and plan pages.
 * - Nodes: a listener per profile of stubs/profiles.json that sends 256 KiB and holds the link.
 */
package app.fenvalio.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class Service {
    private static Service instance;
    final String profiles;
    final SecureRandom random = new SecureRandom();
    /** E-mail → last code sent, session → e-mail, link path → e-mail. */
    final Map<String, String> codes = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>(),
        links = new ConcurrentHashMap<>();
    final Map<String, ServerSocket> nodes = new ConcurrentHashMap<>();
    final Map<String, List<Socket>> peers = new ConcurrentHashMap<>();

    static synchronized Service start() throws Exception {
        if (instance == null) instance = new Service();
        return instance;
    }

    private Service() throws Exception {
        profiles = Files.readString(Path.of("stubs/profiles.json"));
        File store = new File("target/stub.p12");
        store.delete();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
            "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-validity", "30",
            "-dname", "CN=vpn-service.example", "-ext", "SAN=dns:vpn-service.example").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("vpn-service.example"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        JSONArray array = new JSONArray(profiles);
        for (int i = 0; i < array.length(); i++) up(array.getJSONObject(i).getString("remarks"));
    }

    /** A new subscription link for the e-mail. */
    String link(String email) {
        String path = "/s/" + (links.size() + 1) + "/" + hex(8) + "/" + hex(32);
        links.put(path, email);
        return Account.SITE + path;
    }

    String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) text.append(String.format("%02x", random.nextInt(256)));
        return text.toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                api(exchange, path.substring(5), body);
            } else if (links.containsKey(path)) {
                // Every recorded link, whoever owns it, returns the same stubs/profiles.json text,
                // while a path that link() never handed out falls through to the 404 branch.
                send(exchange, 200, "application/json", profiles);
            } else if (path.equals("/admin.html") || path.equals("/manage.html") || path.equals("/plans.html")) {
                send(exchange, 200, "text/html", "<html><body><h1>KOSA " + path + "</h1></body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(exchange, 400, "application/json", "{\"error\":\"Неверный запрос\"}");
        }
    }

    void api(HttpExchange exchange, String call, JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase();
        if (call.equals("auth/code")) {
            if (!email.contains("@")) {
                send(exchange, 400, "application/json", new JSONObject().put("error", "Введите почту").toString());
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(email, code);
            System.out.println("[сервис] код для " + email + ": " + code);
            send(exchange, 200, "application/json", "{\"sent\":true}");
        } else if (call.equals("auth/verify")) {
            // The remove makes each code single-use, and a wrong guess also discards it, so a
            // further try needs a new auth/code call.
            if (!body.optString("code").equals(codes.remove(email))) {
                send(exchange, 400, "application/json", new JSONObject().put("error", "Неверный код").toString());
                return;
            }
            String session = hex(16);
            sessions.put(session, email);
            exchange.getResponseHeaders().add("Set-Cookie", "kosa_s=" + session + "; Path=/; HttpOnly; Secure");
            // The term is the same fixed text for every account, and the cabinet page and lifetime
            // flag depend only on how the e-mail begins: admin… gets /admin.html, family… gets
            // /manage.html, any other gets an empty cabinet.
            send(exchange, 200, "application/json", new JSONObject().put("email", email)
                .put("term", "Подписка до 31.12.2027")
                .put("cabinet", email.startsWith("admin") ? "/admin.html" : email.startsWith("family") ? "/manage.html" : "")
                .put("lifetime", email.startsWith("lifetime")).toString());
        } else if (call.equals("vpn/config")) {
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            String owner = cookie.startsWith("kosa_s=") ? sessions.get(cookie.substring(7)) : null;
            if (owner == null) {
                send(exchange, 401, "application/json", new JSONObject().put("error", "Нет сессии").toString());
                return;
            }
            send(exchange, 200, "application/json", new JSONObject().put("native", profiles)
                .put("subscriptionUrl", link(owner)).toString());
        } else {
            send(exchange, 404, "application/json", new JSONObject().put("error", "Нет такого метода").toString());
        }
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the node of the profile with these remarks: each connection gets 256 KiB, then is held. */
    synchronized void up(String remarks) throws Exception {
        if (nodes.containsKey(remarks)) return;
        JSONArray array = new JSONArray(profiles);
        for (int i = 0; i < array.length(); i++) {
            if (!array.getJSONObject(i).getString("remarks").equals(remarks)) continue;
            JSONObject at = Engine.server(array.getJSONObject(i).getJSONArray("outbounds").getJSONObject(0));
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName(at.getString("address")), at.getInt("port")));
            List<Socket> held = new CopyOnWriteArrayList<>();
            nodes.put(remarks, listener);
            peers.put(remarks, held);
            Thread accept = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket peer = listener.accept();
                        held.add(peer);
                        Thread serve = new Thread(() -> {
                            try {
                                // Unlike a real VPN node, which relays traffic, this one only
                                // writes 262,144 zero bytes to each client and then reads until
                                // the client closes, so a core on it stays connected until down()
                                // closes the socket.
                                peer.getOutputStream().write(new byte[262_144]);
                                while (peer.getInputStream().read() != -1) {}
                            } catch (IOException ignored) {}
                        });
                        serve.setDaemon(true);
                        serve.start();
                    } catch (IOException ignored) {}
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
    }

    /** Stops the node: no new connections, and the held ones close, so a core on it drops. */
    synchronized void down(String remarks) throws IOException {
        ServerSocket listener = nodes.remove(remarks);
        if (listener != null) listener.close();
        for (Socket peer : peers.getOrDefault(remarks, List.of())) peer.close();
    }
}
