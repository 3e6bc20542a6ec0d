/*
 * Routing choices of the Маршруты tab, kept in the "split" preferences: one boolean per built-in
 * service key and per "domain:<host>" key, true for through the VPN and false for direct. The keys
 * are written in the routing rule syntax of the core's config, so Engine takes them as they are.
 */
package app.fenvalio.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

final class Split {
    static final class Item {
        final String name, key;

        Item(String name, String key) {
            this.name = name;
            this.key = key;
        }
    }

    static final Item[] items = {
        new Item("YouTube", "geosite:youtube"),
        new Item("Instagram", "geosite:instagram"),
        new Item("Telegram", "geosite:telegram"),
        new Item("ChatGPT", "geosite:openai"),
        new Item("Discord", "geosite:discord"),
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("split", Context.MODE_PRIVATE);
    }

    static boolean vpn(Context context, Item item) {
        return prefs(context).getBoolean(item.key, true);
    }

    /** The user's sites as host → through VPN, sorted by host. */
    static Map<String, Boolean> custom(Context context) {
        Map<String, Boolean> sites = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith("domain:") && entry.getValue() instanceof Boolean)
                sites.put(entry.getKey().substring(7), (Boolean) entry.getValue());
        }
        return sites;
    }

    /** "https://Www.Example.com/path" gives "www.example.com"; an empty or invalid host throws. */
    static String domain(String value) {
        String host = value.trim().toLowerCase().replaceFirst("^[a-z][a-z0-9+.-]*://", "")
            .replaceFirst("[/?#:].*$", "");
        if (!host.matches("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{0,61}[a-z0-9]"))
            throw new IllegalArgumentException("Введите домен, например example.com");
        return host;
    }
}
