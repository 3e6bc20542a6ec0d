/*
 * Checks the profiles a subscription gives and builds the config handed to the proxy core: the
 * profile's outbounds, the first one tagged "proxy", a direct outbound, and routing rules from
 * Split.
 */
package app.fenvalio.vpn;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Engine {
    /** Throws on a profile the tunnel could not use. */
    static void validate(JSONObject profile) throws JSONException {
        if (profile.optString("remarks").isEmpty()) throw new JSONException("Профиль без имени");
        JSONArray outbounds = profile.getJSONArray("outbounds");
        if (outbounds.length() == 0) throw new JSONException("Профиль без серверов");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String protocol = outbound.optString("protocol");
            if (!protocol.equals("vless") && !protocol.equals("hysteria"))
                throw new JSONException("Неизвестный протокол " + protocol);
            JSONObject server = server(outbound);
            if (server.optString("address").isEmpty() || server.optInt("port") <= 0)
                throw new JSONException("Нет адреса сервера");
        }
    }

    /** The server of an outbound: settings.vnext[0] for VLESS, settings itself for Hysteria. */
    static JSONObject server(JSONObject outbound) throws JSONException {
        JSONObject settings = outbound.getJSONObject("settings");
        JSONArray vnext = settings.optJSONArray("vnext");
        return vnext != null ? vnext.getJSONObject(0) : settings;
    }

    static JSONObject config(Context context, JSONObject profile) throws JSONException {
        JSONArray outbounds = new JSONArray(profile.getJSONArray("outbounds").toString());
        outbounds.getJSONObject(0).put("tag", "proxy");
        outbounds.put(Account.obj("protocol", "freedom", "tag", "direct"));
        JSONArray direct = new JSONArray(), proxy = new JSONArray();
        for (Split.Item item : Split.items) (Split.vpn(context, item) ? proxy : direct).put(item.key);
        for (Map.Entry<String, Boolean> site : Split.custom(context).entrySet())
            (site.getValue() ? proxy : direct).put("domain:" + site.getKey());
        JSONArray rules = new JSONArray();
        if (direct.length() > 0) rules.put(Account.obj("type", "field", "domain", direct, "outboundTag", "direct"));
        if (proxy.length() > 0) rules.put(Account.obj("type", "field", "domain", proxy, "outboundTag", "proxy"));
        return Account.obj("outbounds", outbounds, "routing", Account.obj("rules", rules));
    }
}
