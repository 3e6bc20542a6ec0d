/*
 * Drives the app as a user would under Robolectric: each test launches Main through Host, taps
 * labelled views, types into dialogs and then checks Tunnel's static state, the stored preferences
 * and Screen's text. Service answers the app's requests, and setup arranges which profiles reply
 * so that the surveys find four of five answering with DEAD silent. Tunnel's state is static and
 * outlives each activity, so launch resets it before every test and stop disconnects afterwards so
 * no connection carries into the next test.
 */
package app.fenvalio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each job as a user runs it, through Main and Screen, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Name of the profile set not to answer; tests expect it to score -1 and never become the
     * current route.
     */
    static final String DEAD = "Франкфурт · Hysteria";
    Service service;
    Main main;

    @Before
    public void launch() throws Exception {
        // These statics survive from one test to the next, so leftovers would make connection and
        // survey assertions pass or fail by accident.
        Tunnel.active = Tunnel.checking = false;
        Tunnel.status = "Отключено";
        Tunnel.surveyStatus = "";
        Tunnel.results.clear();
        Tunnel.durations.clear();
        Host.tunnel = null;
        Host.permission = null;
        Host.opened.clear();
        service = Service.start();
        service.up("KOSA Smart");
        service.down(DEAD);
        main = Host.launch();
    }

    @After
    public void stop() throws Exception {
        // Only taps when a link is up or still being sought, because on an idle tunnel the same
        // button would start a connection.
        if (Tunnel.active || Tunnel.checking) Host.tap(main, "Отключить VPN");
    }

    void profiles() throws Exception {
        main.account.importUrl(service.link("test@example.com"));
    }

    void connect() throws Exception {
        Host.tap(main, "Подключить VPN");
        Host.grant(main);
    }

    @Test
    public void connectsAutomaticallyAfterPermissionAndDisconnects() throws Exception {
        profiles();
        Host.tap(main, "Подключить VPN");
        assertNotNull(Host.permission);
        // Before consent nothing has been started, so Tunnel is not yet searching.
        assertFalse(Tunnel.checking);
        Host.grant(main);
        assertTrue(Tunnel.active);
        // With no saved route every answering profile is ranked by latency, and DEAD's failed
        // probe keeps it out of the list.
        assertNotEquals(DEAD, Tunnel.instance.current);
        assertTrue(Tunnel.status.startsWith("Подключено · "));
        assertEquals("VPN подключён", main.screen.status.getText().toString());
        Host.tap(main, "Отключить VPN");
        assertFalse(Tunnel.active);
        assertEquals("Отключено", Tunnel.status);
        assertEquals("Можно подключаться", main.screen.detail.getText().toString());
    }

    @Test
    public void chosenRouteIsUsedAndADeadOneFallsBack() throws Exception {
        profiles();
        main.account.prefs.edit().putString("route", "KOSA Smart").apply();
        connect();
        assertEquals("KOSA Smart", Tunnel.instance.current);
        main.account.prefs.edit().putString("route", DEAD).apply();
        // Restarting with DEAD saved takes a new generation; DEAD's probe fails, so the search
        // falls through to the fastest answering profile and the route detail is expected to end
        // with the fallback marker.
        main.startTunnel();
        Host.settle(main);
        assertTrue(Tunnel.active);
        assertNotEquals(DEAD, Tunnel.instance.current);
        assertTrue(main.screen.routeDetail.getText().toString().endsWith(" · резерв"));
    }

    @Test
    public void noAnsweringServerShowsNoConnection() throws Exception {
        // No profiles were imported, so both search loops try nothing and the status becomes the
        // no-answer text for a link that was not dropped.
        connect();
        assertFalse(Tunnel.active);
        assertEquals("Нет ответа от серверов · проверьте сеть", Tunnel.status);
        assertEquals("Нет связи", main.screen.status.getText().toString());
    }

    @Test
    public void droppedLinkReconnectsElsewhere() throws Exception {
        profiles();
        main.account.prefs.edit().putString("route", "KOSA Smart").apply();
        connect();
        // Polls up to 100 times 50 ms, about five seconds, settling the main thread each pass,
        // until the tunnel is up on another profile after the drop.
        service.down("KOSA Smart");
        for (int i = 0; i < 100 && (!Tunnel.active || "KOSA Smart".equals(Tunnel.instance.current)); i++) {
            Thread.sleep(50);
            Host.settle(main);
        }
        assertTrue(Tunnel.active);
        assertNotEquals("KOSA Smart", Tunnel.instance.current);
    }

    @Test
    public void networkChangeReconnects() throws Exception {
        profiles();
        connect();
        Tunnel tunnel = Tunnel.instance;
        Host.network(main);
        // The first change is taken before reading the counter; the second is expected to raise it
        // by exactly one.
        int generation = tunnel.generation.get();
        Host.network(main);
        assertEquals(generation + 1, tunnel.generation.get());
        assertTrue(Tunnel.active);
        Host.tap(main, "Отключить VPN");
        // The stop action clears lastNetwork along with unregistering the callback.
        assertNull(tunnel.lastNetwork);
    }

    @Test
    public void surveyMeasuresEveryServer() throws Exception {
        profiles();
        Host.tap(main, "Серверы");
        int revision = Tunnel.scoreRevision;
        Host.tap(main, "Проверить отклик и скорость");
        assertEquals(revision + 1, Tunnel.scoreRevision);
        // DEAD's connect fails, so it scores -1 and gets no duration, since a duration is only
        // stored after 256 KiB arrive.
        assertEquals(-1, (int) Tunnel.results.get(DEAD));
        assertTrue(Tunnel.results.get("KOSA Smart") >= 0);
        assertTrue(Tunnel.durations.get("KOSA Smart") > 0);
        assertNull(Tunnel.durations.get(DEAD));
        assertEquals("Отвечают 4 из 5 серверов", Tunnel.surveyStatus);
        assertNotNull(Host.find(main.getWindow().getDecorView(), "Нет связи"));
    }

    @Test
    public void pickingAServerSavesTheRouteAndRestartsTheTunnel() throws Exception {
        profiles();
        connect();
        Host.tap(main, "Серверы");
        // Picking a route row is expected to save it and restart the tunnel on that profile at
        // once.
        Host.tap(main, "Основной маршрут");
        assertEquals("KOSA Smart", main.account.prefs.getString("route", ""));
        assertEquals("KOSA Smart", Tunnel.instance.current);
        assertEquals("Основной маршрут", main.screen.routeTitle.getText().toString());
    }

    @Test
    public void refreshReloadsTheStoredLink() throws Exception {
        profiles();
        // The list is emptied so that only a reload from the stored link can bring back all five
        // profiles.
        main.account.prefs.edit().putString("profiles", "[]").apply();
        Host.tap(main, "Серверы");
        Host.tap(main, "Обновить список");
        assertEquals("Серверы обновлены", main.note);
        assertEquals(5, new JSONArray(main.account.prefs.getString("profiles", "")).length());
    }

    @Test
    public void routingChoicesReachTheCoreConfig() throws Exception {
        Host.tap(main, "Маршруты");
        Host.tap(main, "YouTube");
        assertFalse(Split.prefs(main).getBoolean("geosite:youtube", true));
        Host.tap(main, "Добавить сайт");
        Host.type(main, "https://News.Example.com/a?b");
        Host.pick(main, "Напрямую");
        assertEquals(Boolean.FALSE, Split.custom(main).get("news.example.com"));
        JSONObject profile = new JSONArray(service.profiles).getJSONObject(0);
        JSONArray rules = Engine.config(main, profile).getJSONObject("routing").getJSONArray("rules");
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"));
        // The direct rule lists built-in keys first in Split.items order, then the user's sites
        // sorted by host with the domain: prefix put back; the proxy rule holds the other four
        // built-in keys.
        assertEquals("[\"geosite:youtube\",\"domain:news.example.com\"]", rules.getJSONObject(0).getJSONArray("domain").toString());
        assertEquals("proxy", rules.getJSONObject(1).getString("outboundTag"));
        Host.tap(main, "Удалить news.example.com");
        assertTrue(Split.custom(main).isEmpty());
        Host.tap(main, "Добавить сайт");
        Host.type(main, "not a host");
        assertNull(Host.dialog());
        assertEquals("Введите домен, например example.com", ShadowToast.getTextOfLatestToast());
        // Fifty sites are written straight to the preferences so that the next addition is
        // expected to be refused with the limit toast and no dialog left open.
        for (int i = 0; i < 50; i++) Split.prefs(main).edit().putBoolean("domain:s" + i + ".example.com", true).apply();
        Host.tap(main, "Добавить сайт");
        Host.type(main, "extra.example.com");
        assertNull(Host.dialog());
        assertEquals("Можно добавить до 50 сайтов", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signsInByCodeAndOut() throws Exception {
        Host.tap(main, "Аккаунт");
        Host.tap(main, "Войти по почте");
        Host.type(main, "admin@example.com");
        // A wrong code makes the verify call throw, and run() turns the service's message into the
        // note; no session is stored.
        Host.type(main, "000000x");
        assertEquals("Неверный код", main.note);
        assertFalse(main.account.prefs.contains("session"));
        Host.tap(main, "Войти по почте");
        Host.type(main, "admin@example.com");
        Host.type(main, service.codes.get("admin@example.com"));
        assertEquals("Вы вошли", main.note);
        assertTrue(main.account.prefs.getString("session", "").startsWith("kosa_s="));
        assertEquals(5, new JSONArray(main.account.prefs.getString("profiles", "")).length());
        Host.tap(main, "Управление KOSA");
        Host.tap(main, "Выбрать тариф");
        assertEquals(Account.SITE + "/admin.html", Host.opened.get(0).getDataString());
        assertEquals(Account.SITE + "/plans.html", Host.opened.get(1).getDataString());
        // The device id is read before logout and must come back unchanged afterwards.
        String device = main.account.device();
        Host.tap(main, "admin@example.com");
        Host.pick(main, "Выйти");
        assertFalse(main.account.prefs.contains("session"));
        assertEquals(device, main.account.device());
        assertNotNull(Host.find(main.getWindow().getDecorView(), "Войти по почте"));
    }

    @Test
    public void emptyEmailGetsTheServersError() throws Exception {
        Host.tap(main, "Аккаунт");
        Host.tap(main, "Войти по почте");
        // A single space trims to an empty address, and the check comes back from the service as
        // the note.
        Host.type(main, " ");
        assertEquals("Введите почту", main.note);
    }

    @Test
    public void addedLinkLoadsServersAndIsUpdatedOnStart() throws Exception {
        String link = service.link("guest@example.com");
        Host.tap(main, "Аккаунт");
        Host.tap(main, "Добавить ссылку подписки");
        // Surrounding spaces are expected to be trimmed before the link is stored, so the stored
        // value equals the link.
        Host.type(main, " " + link + " ");
        assertEquals("Серверы загружены", main.note);
        assertEquals(link, main.account.prefs.getString("url", ""));
        main.account.prefs.edit().putString("profiles", "[]").apply();
        // A new launch finds a stored link and no session, so onCreate's quiet update is expected
        // to reload all five profiles.
        Main again = Host.launch();
        assertEquals(5, new JSONArray(again.account.prefs.getString("profiles", "")).length());
        Host.tap(main, "Аккаунт");
        Host.tap(main, "Добавить ссылку подписки");
        Host.type(main, link.replace("/s/", "/x/"));
        assertEquals("Нужна персональная ссылка подписки KOSA", main.note);
    }
}
