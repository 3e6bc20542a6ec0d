/*
 * The VPN service. Main starts it to connect (or reconnect with the saved route) and sends the
 * "stop" action to disconnect. All connecting runs on one worker thread; every start, network
 * change and drop takes a new generation, and work of an older generation gives up. The chosen
 * route is tried first; without one, or when it does not answer, the profiles that answer are
 * tried from the fastest. The static state is what Screen shows.
 */
package app.fenvalio.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tunnel extends VpnService {
    static volatile boolean active, checking;
    static volatile String status = "Отключено", surveyStatus = "";
    static volatile Tunnel instance;
    static volatile int scoreRevision;
    /** Remarks → ms to connect (negative: no connection) and ms to receive 256 KiB. */
    static final Map<String, Integer> results = new ConcurrentHashMap<>(), durations = new ConcurrentHashMap<>();
    /** Redraws the screen; Main sets it. */
    static volatile Runnable listener = () -> {};

    volatile String current;
    volatile Network lastNetwork;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final AtomicInteger generation = new AtomicInteger();
    TunnelNetworkCallback callback;
    ParcelFileDescriptor tun;
    core.Core core;

    @Override
    public void onCreate() {
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        int next = generation.incrementAndGet();
        if (intent != null && "stop".equals(intent.getAction())) {
            if (callback != null) connectivity.unregisterNetworkCallback(callback);
            callback = null;
            lastNetwork = null;
            worker.execute(() -> {
                close();
                checking = false;
                show("Отключено");
            });
            stopSelf();
            return START_NOT_STICKY;
        }
        if (callback == null) {
            callback = new TunnelNetworkCallback(this);
            connectivity.registerDefaultNetworkCallback(callback);
        }
        checking = true;
        show("Подключаемся");
        worker.execute(() -> reconnect(next, false));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        if (instance == this) instance = null;
    }

    void show(String text) {
        status = text;
        listener.run();
    }

    /** Runs on the worker; dropped tells whether a running link was lost. */
    void reconnect(int generation, boolean dropped) {
        if (generation != this.generation.get()) return;
        close();
        checking = true;
        try {
            Account account = new Account(this);
            JSONArray profiles = new JSONArray(account.prefs.getString("profiles", "[]"));
            String route = account.prefs.getString("route", "");
            List<JSONObject> others = new ArrayList<>();
            Map<JSONObject, Integer> latency = new ConcurrentHashMap<>();
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                if (route.equals(profile.getString("remarks"))) {
                    if (probe(profile, false) >= 0 && start(generation, profile)) return;
                } else others.add(profile);
            }
            for (JSONObject profile : others) {
                if (generation != this.generation.get()) return;
                int ms = probe(profile, false);
                if (ms >= 0) latency.put(profile, ms);
            }
            others.removeIf(profile -> !latency.containsKey(profile));
            others.sort((a, b) -> latency.get(a) - latency.get(b));
            for (JSONObject profile : others) if (start(generation, profile)) return;
        } catch (Exception ignored) {}
        if (generation != this.generation.get()) return;
        checking = false;
        show(dropped ? "Связь прервана · серверы не отвечают" : "Нет ответа от серверов · проверьте сеть");
    }

    /** Establishes the TUN device and hands it with the config to the core; true when done or superseded. */
    boolean start(int generation, JSONObject profile) throws Exception {
        if (generation != this.generation.get()) return true;
        String remarks = profile.getString("remarks");
        String config = Engine.config(this, profile).toString();
        tun = new Builder().setSession(remarks).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0)
            .addDnsServer("172.19.0.2").addDisallowedApplication(getPackageName()).establish();
        if (tun == null) return false;
        try {
            core = new core.Core(config, tun.getFd(), () -> {
                if (generation != this.generation.get() || worker.isShutdown()) return;
                int next = this.generation.incrementAndGet();
                active = false;
                checking = true;
                show("Связь прервана · подключаемся заново");
                worker.execute(() -> reconnect(next, true));
            });
        } catch (IOException e) {
            close();
            return false;
        }
        current = remarks;
        active = true;
        checking = false;
        show("Подключено · " + Screen.name(remarks));
        return true;
    }

    void close() {
        if (core != null) core.close();
        core = null;
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {}
        tun = null;
        current = null;
        active = false;
    }

    /** ms to connect to the profile's first server, or -1; with speed, also times 256 KiB into durations. */
    static int probe(JSONObject profile, boolean speed) {
        try (Socket socket = new Socket()) {
            JSONObject server = Engine.server(profile.getJSONArray("outbounds").getJSONObject(0));
            long begin = System.nanoTime();
            socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 3000);
            int ms = (int) ((System.nanoTime() - begin) / 1_000_000);
            if (speed) {
                socket.setSoTimeout(10_000);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                long started = System.nanoTime();
                int total = 0;
                for (int read; total < 262_144 && (read = in.read(buffer)) != -1;) total += read;
                if (total >= 262_144)
                    durations.put(profile.getString("remarks"), Math.max(1, (int) ((System.nanoTime() - started) / 1_000_000)));
            }
            return ms;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Probes every stored profile for latency and speed. */
    static void survey(Context context) throws Exception {
        JSONArray profiles = new JSONArray(new Account(context).prefs.getString("profiles", "[]"));
        int answered = 0;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            String remarks = profile.getString("remarks");
            durations.remove(remarks);
            int ms = probe(profile, true);
            results.put(remarks, ms);
            if (ms >= 0) answered++;
        }
        surveyStatus = "Отвечают " + answered + " из " + profiles.length() + " серверов";
        scoreRevision++;
        listener.run();
    }
}
