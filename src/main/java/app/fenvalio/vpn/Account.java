/*
 * Keeps a VPN account's state in a private "account" preferences store and talks to the service
 * through one shared HTTP client. API calls send the stored session cookie and replace it when the
 * server returns a new kosa_s cookie. Subscription links are checked against a fixed HTTPS host
 * and path shape before profiles are downloaded. Profiles from a link or from the API are
 * validated, then stored together with the link and an update time. refresh uses the API when a
 * session exists and otherwise re-imports the stored link.
 */
package app.fenvalio.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Account {
    static final String SITE = "https://vpn-service.example";
    private static OkHttpClient client;
    final SharedPreferences prefs;
    final OkHttpClient http;

    /**
     * Builds the client on first use and shares it across all Account instances; synchronized so
     * two concurrent first calls cannot build two clients. Redirects and retries are off, so each
     * request is a single attempt to exactly the URL given.
     */
    private static synchronized OkHttpClient client(Context context) {
        if (client == null) {
            OkHttp.INSTANCE.initialize(context.getApplicationContext());
            client = new OkHttpClient.Builder()
                .dns(new KosaDns(Dns.SYSTEM))
                .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
                .connectTimeout(9, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .callTimeout(42, TimeUnit.SECONDS)
                .build();
        }
        return client;
    }

    Account(Context context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        http = client(context);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, failing once the total would pass max bytes.
     * For example, with max 64,000 a 70,000-byte body throws before the chunk that crosses the
     * limit is written.
     */
    static String read(InputStream input, int max) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                if (out.size() + read > max) throw new IOException("Слишком большой ответ");
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Takes alternating key and value arguments; keys must be Strings and the count must be even.
     */
    static JSONObject obj(Object... values) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < values.length; i += 2) json.put((String) values[i], values[i + 1]);
        return json;
    }

    /**
     * Posts body as JSON to the given API path. A 401 becomes a sign-in message; any other non-2xx
     * status uses the body's "error" field if the body parses as JSON, and a generic message
     * otherwise.
     */
    JSONObject api(String path, JSONObject body) throws Exception {
        Request.Builder builder = new Request.Builder().url(SITE + "/api/" + path)
            .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        String cookie = prefs.getString("session", "");
        if (!cookie.isEmpty()) builder.header("Cookie", cookie);
        try (Response response = http.newCall(builder.build()).execute()) {
            if (response.code() == 401) throw new IOException("Войдите в аккаунт KOSA");
            if (response.code() < 200 || response.code() >= 300) {
                String error = "Сервис временно недоступен";
                try {
                    error = new JSONObject(read(response.body().byteStream(), 64_000))
                        .optString("error", error);
                } catch (JSONException ignored) {}
                throw new IOException(error);
            }
            JSONObject json = new JSONObject(read(response.body().byteStream(), 3_000_000));
            String session = response.header("Set-Cookie");
            // Keeps only a kosa_s cookie, and only its name=value part before the first semicolon,
            // so attributes such as Path are not sent back.
            if (session != null && session.startsWith("kosa_s=")) {
                prefs.edit().putString("session", session.split(";", 2)[0]).apply();
            }
            return json;
        }
    }

    /**
     * Generates the id once and saves it with commit, which writes synchronously, so the id is
     * stored before it is returned; synchronized so two threads cannot create different ids.
     */
    synchronized String device() {
        String id = prefs.getString("device", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device", id).commit();
        }
        return id;
    }

    /**
     * Accepts only https on the fixed host with the default port, no user info, and a path of the
     * form /s/digits/token/64 hex characters; anything else throws.
     */
    static URL subscription(String text) throws Exception {
        URL url = new URL(text);
        boolean valid = "https".equals(url.getProtocol()) && "vpn-service.example".equalsIgnoreCase(url.getHost())
            && url.getPort() == -1 && url.getUserInfo() == null
            && url.getPath().matches("/s/[0-9]+/[a-zA-Z0-9_-]+/[a-fA-F0-9]{64}");
        if (!valid) throw new IOException("Нужна персональная ссылка подписки KOSA");
        return url;
    }

    void importUrl(String url) throws Exception {
        saveProfiles(downloadProfiles(url), url);
    }

    void updateExisting(String url) throws Exception {
        String profiles = downloadProfiles(url);
        // Downloads first, then saves only if the stored link still equals url, so a link changed
        // in the meantime is not overwritten by the older result.
        if (url.equals(prefs.getString("url", ""))) saveProfiles(profiles, url);
    }

    String downloadProfiles(String url) throws Exception {
        Request request = new Request.Builder().url(subscription(url)).get().build();
        try (Response response = http.newCall(request).execute()) {
            if (response.code() != 200) throw new IOException("Проверьте срок подписки и ссылку");
            return read(response.body().byteStream(), 3_000_000);
        }
    }

    void refresh() throws Exception {
        // Without a session the stored link is re-imported; an empty stored link fails in
        // subscription.
        if (prefs.getString("session", "").isEmpty()) {
            importUrl(prefs.getString("url", ""));
            return;
        }
        JSONObject config = api("vpn/config", obj(
            "device", device(),
            "platform", "Android",
            "name", Build.MODEL,
            "region", "mobile",
            "client", "happ"
        ));
        // The server's subscription link goes through the same validation in saveProfiles.
        saveProfiles(config.getString("native"), config.getString("subscriptionUrl"));
    }

    void saveProfiles(String profiles, String url) throws Exception {
        // The link and every profile are checked before anything is written, so a failure leaves
        // stored data unchanged; between 1 and 64 profiles are accepted.
        subscription(url);
        JSONArray array = new JSONArray(profiles);
        if (array.length() == 0 || array.length() > 64) throw new IOException("Нет доступных серверов");
        for (int i = 0; i < array.length(); i++) Engine.validate(array.getJSONObject(i));
        SharedPreferences.Editor editor = prefs.edit()
            .putString("profiles", profiles)
            .putString("url", url)
            .putLong("routesUpdatedAt", System.currentTimeMillis());
        // The chosen route survives only if some profile's remarks equal it.
        String route = prefs.getString("route", "");
        if (!route.isEmpty()) {
            boolean exists = false;
            for (int i = 0; i < array.length(); i++) {
                exists |= route.equals(array.getJSONObject(i).optString("remarks"));
            }
            if (!exists) editor.remove("route");
        }
        editor.apply();
    }

    void logout() {
        // Reading the id first ensures it exists, so it survives the clear and the device keeps
        // the same id after signing in again.
        String id = device();
        prefs.edit().clear().putString("device", id).commit();
    }
}
