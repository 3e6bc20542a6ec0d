/*
 * Checks the rules the user-facing jobs rest on, without going through the screen: which
 * subscription links Account.subscription refuses, which profile lists saveProfiles refuses while
 * leaving the preferences untouched, when a saved route survives a new list, how the service's
 * refusals read as messages, and how Split.domain takes a host out of typed text.
 */
package app.fenvalio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checks the jobs rest on: links, profiles, the service's refusals and typed domains. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Sixty-four lowercase hex characters give the token segment of a well-formed link; the last
     * refused link uses the short "abc" instead.
     */
    static final String HEX = "0123456789abcdef".repeat(4);
    Service service;
    Account account;

    @Before
    public void start() throws Exception {
        service = Service.start();
        account = new Account(RuntimeEnvironment.getApplication());
    }

    @Test
    public void badLinksAndProfilesStoreNothing() throws Exception {
        // Each link changes one part of a well-formed one: plain http, an explicit port, another
        // host, user info, a short token.
        for (String link : new String[] {"http://vpn-service.example/s/1/t/" + HEX,
                "https://vpn-service.example:8443/s/1/t/" + HEX, "https://other.example/s/1/t/" + HEX,
                "https://user@vpn-service.example/s/1/t/" + HEX, "https://vpn-service.example/s/1/t/abc"})
            assertThrows(link, Exception.class, () -> Account.subscription(link));
        String link = service.link("rules@example.com");
        assertEquals("Нет доступных серверов",
            assertThrows(Exception.class, () -> account.saveProfiles("[]", link)).getMessage());
        JSONArray profiles = new JSONArray(service.profiles);
        // Engine.validate accepts only vless and hysteria outbounds, so one trojan outbound makes
        // the whole list fail.
        profiles.getJSONObject(0).getJSONArray("outbounds").getJSONObject(0).put("protocol", "trojan");
        assertThrows(Exception.class, () -> account.saveProfiles(profiles.toString(), link));
        // An empty remarks fails validation even though every protocol is now accepted.
        profiles.getJSONObject(0).remove("remarks");
        assertThrows(Exception.class, () -> account.saveProfiles(profiles.toString(), link));
        // Neither refused list reached the preferences.
        assertFalse(account.prefs.contains("profiles"));
    }

    @Test
    public void savingDropsOnlyARouteNoProfileHas() throws Exception {
        String link = service.link("rules@example.com");
        account.prefs.edit().putString("route", "KOSA Smart").apply();
        account.saveProfiles(service.profiles, link);
        assertEquals("KOSA Smart", account.prefs.getString("route", ""));
        // No profile is named this, so saving the list removes the route instead of keeping a name
        // nothing can match.
        account.prefs.edit().putString("route", "Старый сервер").apply();
        account.saveProfiles(service.profiles, link);
        assertFalse(account.prefs.contains("route"));
    }

    @Test
    public void serviceRefusalsBecomeMessages() throws Exception {
        // An expired session cookie is expected to make refresh fail with the sign-in message.
        account.prefs.edit().putString("session", "kosa_s=expired").apply();
        assertEquals("Войдите в аккаунт KOSA",
            assertThrows(Exception.class, () -> account.refresh()).getMessage());
        assertEquals("Проверьте срок подписки и ссылку", assertThrows(Exception.class,
            () -> account.downloadProfiles(Account.SITE + "/s/9/unknown/" + HEX)).getMessage());
    }

    @Test
    public void domainTakesTheHostOfWhatIsTyped() {
        assertEquals("www.example.com", Split.domain(" HTTPS://Www.Example.com:443/path?q "));
        // Empty text, a space, a name with no dot and a label starting with a hyphen all fail the
        // host pattern.
        for (String value : new String[] {" ", "no host", "example", "-bad.example"})
            assertThrows(value, IllegalArgumentException.class, () -> Split.domain(value));
    }
}
