/*
 * Builds and refreshes the VPN app's whole single-activity interface in code, with no layout
 * resources. The constructor sets up a fixed frame: a scrolling page column above a bottom bar of
 * four tabs. open() clears and rebuilds both the bar and the page for the chosen tab. Each tab
 * builder stores the views that update() later rewrites from the static Tunnel state and the
 * account preferences, so update() may only run after open() has set them. Choosing a server,
 * editing routing rules and account actions all write preferences and then reopen a tab to redraw
 * it.
 */
package app.fenvalio.vpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Screen {
    /**
     * Opaque ARGB palette shared by every builder below and by the Icon view.
     */
    static final int base = 0xfff5f6f3, ink = 0xff192524, muted = 0xff566563,
            soft = 0xffe7ebe8, white = 0xffffffff, yellow = 0xffffda39;
    final LinearLayout root;
    final LinearLayout content, nav;
    final FrameLayout page;
    final Main main;
    final ScrollView scroll;
    int tab;
    /**
     * Views of the tab on screen that update() writes into. open() nulls status and info on every
     * switch, and only home() creates status, detail, power and the route views.
     */
    TextView status, detail, power, routeTitle, routeDetail, info;
    Icon routeIcon;
    /**
     * Score revision the servers list was last built from. The empty value forces a rebuild check
     * and never equals a number.
     */
    String stamp = "";

    Screen(Main main) {
        this.main = main;
        root = col();
        root.setBackgroundColor(base);
        main.setContentView(root);
        // Pads the root by the system bars so the page and the bottom bar stay clear of them while
        // the window background still fills the screen.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        main.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        scroll = new ScrollView(main);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 lets the scroll area take all height the bottom bar leaves over.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        page = new FrameLayout(main);
        scroll.addView(page);
        content = col();
        pad(content, 20, 18);
        // The width-capped column sits centred at the top.
        page.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        FrameLayout shell = new FrameLayout(main);
        shell.setBackgroundColor(white);
        root.addView(shell, MATCH_PARENT, WRAP_CONTENT);
        nav = row();
        shell.addView(nav, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        // On each layout pass the page and the bar are capped at 640dp, and side padding follows
        // the width: under 360dp gives 14, under 600dp gives 20, otherwise 28. For example, a
        // 400dp wide window gets a 400dp column with 20dp edges.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left - v.getPaddingLeft() - v.getPaddingRight();
            if (width <= 0) return;
            int target = Math.min(width, dp(640));
            sizeColumn(content, target);
            sizeColumn(nav, target);
            int edge = width < dp(360) ? 14 : width < dp(600) ? 20 : 28;
            // Padding is only reset when it differs, so the listener does not keep requesting new
            // layouts.
            if (content.getPaddingLeft() != dp(edge)) pad(content, edge, 18);
        });
        // Must run last, because open() and update() rely on every field above being assigned.
        open(0);
    }

    /**
     * Changes layout params only when the width really differs, since setLayoutParams requests
     * another layout that would call the listener again.
     */
    void sizeColumn(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    int dp(int v) { return main.dp(v); }

    void pad(View v, int x, int y) { v.setPadding(dp(x), dp(y), dp(x), dp(y)); }

    LinearLayout col() {
        LinearLayout v = new LinearLayout(main);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    LinearLayout row() {
        LinearLayout v = new LinearLayout(main);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    TextView label(String text, int size, int color, boolean bold) {
        TextView v = new TextView(main);
        v.setText(text);
        v.setTextSize(size);
        v.setTextColor(color);
        // Bold is done with the medium font family rather than a bold style. Font padding is
        // dropped so the dp gaps set the spacing exactly.
        v.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        v.setIncludeFontPadding(false);
        return v;
    }

    void gap(LinearLayout parent, int h) {
        // A 1px wide Space whose only job is vertical spacing of h dp.
        parent.addView(new Space(main), 1, dp(h));
    }

    void fill(LinearLayout parent, View child) {
        // Zero width with weight 1 makes the child take whatever width the row's other children
        // leave.
        parent.addView(child, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    /**
     * Replaces the view's background with a rounded shape and a grey ripple, and its click
     * listener with the action. Calling it again on the same view restyles it.
     */
    void tap(View v, int color, int radius, Runnable action) {
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22959d92), shape(color, radius), null));
        v.setOnClickListener(x -> action.run());
        v.setFocusable(true);
    }

    /**
     * Rebuilds the bar and the page from nothing for tab 0 to 3, in the same order as names and
     * symbols. Views from the old tab are dropped, and status and info are nulled so update()
     * never writes into detached views.
     */
    void open(int next) {
        tab = next;
        stamp = "";
        content.removeAllViews();
        nav.removeAllViews();
        status = null;
        info = null;
        scroll.scrollTo(0, 0);
        String[] names = {"VPN", "Серверы", "Маршруты", "Аккаунт"};
        String[] symbols = {"power", "globe", "split", "person"};
        // The selected item gets ink text in bold, a tinted background and the selected state. The
        // others get muted text on white.
        for (int i = 0; i < 4; i++) {
            LinearLayout item = col();
            item.setGravity(Gravity.CENTER);
            item.setMinimumHeight(dp(64));
            item.setPadding(0, dp(5), 0, dp(5));
            nav.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            item.addView(new Icon(main, symbols[i], i == tab ? ink : muted), dp(21), dp(21));
            gap(item, 4);
            TextView text = label(names[i], 12, i == tab ? ink : muted, i == tab);
            text.setGravity(Gravity.CENTER);
            item.addView(text, MATCH_PARENT, WRAP_CONTENT);
            final int picked = i;
            tap(item, i == tab ? 0xfff2f4ed : white, 0, () -> open(picked));
            item.setSelected(i == tab);
        }
        if (tab == 0) home();
        else if (tab == 1) servers();
        else if (tab == 2) routing();
        else account();
        // Fills the freshly built views right away instead of waiting for the next state change.
        update();
    }

    void title(String value) {
        content.addView(label(value, 31, ink, true));
        gap(content, 19);
    }

    LinearLayout card() {
        LinearLayout v = col();
        v.setBackground(shape(white, 19));
        content.addView(v, MATCH_PARENT, WRAP_CONTENT);
        return v;
    }

    /**
     * One tappable list row: an icon, a title, an optional detail line (omitted when detailText is
     * empty) and a trailing label. It returns the row so callers can restyle it.
     */
    LinearLayout line(LinearLayout parent, String symbol, String title, String detailText, String trailing, Runnable action) {
        LinearLayout row = row();
        pad(row, 14, 13);
        parent.addView(row, MATCH_PARENT, WRAP_CONTENT);
        row.addView(new Icon(main, symbol, ink), dp(37), dp(37));
        LinearLayout copy = col();
        copy.setPadding(dp(12), 0, dp(5), 0);
        fill(row, copy);
        copy.addView(label(title, 16, ink, true));
        if (!detailText.isEmpty()) {
            gap(copy, 4);
            copy.addView(label(detailText, 12, muted, false));
        }
        row.addView(label(trailing, 14, ink, true));
        tap(row, white, 16, action);
        return row;
    }

    void home() {
        LinearLayout topRow = row();
        content.addView(topRow);
        TextView logo = label("KOSA", 31, ink, true);
        logo.setLetterSpacing(-.06f);
        fill(topRow, logo);
        topRow.addView(label("VPN", 16, muted, true));
        gap(content, 16);

        LinearLayout hero = col();
        pad(hero, 22, 21);
        hero.setBackground(shape(ink, 24));
        content.addView(hero, MATCH_PARENT, WRAP_CONTENT);
        status = label("", 25, white, true);
        status.setGravity(Gravity.CENTER);
        hero.addView(status);
        gap(hero, 6);
        detail = label("", 14, 0xffc9d4ce, false);
        detail.setGravity(Gravity.CENTER);
        hero.addView(detail);
        gap(hero, 20);

        LinearLayout wrap = col();
        wrap.setGravity(Gravity.CENTER);
        // 108dp square with a 54dp corner radius, so the yellow background of the power button is
        // a full circle.
        LinearLayout.LayoutParams circleWrap = new LinearLayout.LayoutParams(dp(108), dp(108));
        circleWrap.gravity = Gravity.CENTER;
        hero.addView(wrap, circleWrap);
        wrap.addView(new Icon(main, "power", ink), dp(44), dp(44));
        tap(wrap, yellow, 54, main::connect);
        wrap.setContentDescription("Питание VPN");
        gap(hero, 8);
        power = label("", 15, white, true);
        power.setGravity(Gravity.CENTER);
        hero.addView(power, MATCH_PARENT, dp(32));
        // The text below the circle runs the same connect action as the circle itself.
        power.setOnClickListener(x -> main.connect());
        // Hides the label from screen readers; the delegate below makes the circle announce itself
        // as a button with the label's current text, so it reads the action update() last set.
        power.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wrap.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                node.setClassName("android.widget.Button");
                node.setContentDescription(power.getText());
            }
        });

        gap(content, 22);
        content.addView(label("Маршрут", 20, ink, true));
        gap(content, 9);
        LinearLayout route = row();
        pad(route, 15, 15);
        content.addView(route, MATCH_PARENT, WRAP_CONTENT);
        routeIcon = new Icon(main, "auto", ink);
        route.addView(routeIcon, dp(37), dp(37));
        LinearLayout copy = col();
        copy.setPadding(dp(12), 0, 0, 0);
        fill(route, copy);
        routeTitle = label("", 17, ink, true);
        routeDetail = label("", 13, muted, false);
        copy.addView(routeTitle);
        gap(copy, 4);
        copy.addView(routeDetail);
        route.addView(label("›", 25, muted, false));
        // Tapping the route card opens the servers tab.
        tap(route, white, 18, () -> open(1));

        gap(content, 16);
        info = label("", 14, muted, false);
        content.addView(info);
    }

    // Maps a profile name to the symbol of its entry country
    static String symbol(String name) {
        if (name.contains("через Россию") || name.equals("KOSA Smart")) return "ru";
        if (name.contains("через Швецию") || name.contains("запасной 443")) return "se";
        if (name.contains("через Польшу") || name.startsWith("Польша")) return "pl";
        if (name.contains("Франкфурт") || name.contains("Europe")) return "de";
        return "globe";
    }

    /**
     * Built on symbol(), so a profile's country heading and its flag icon always agree.
     */
    static String country(String name) {
        switch (symbol(name)) {
            case "ru": return "Россия";
            case "se": return "Швеция";
            case "pl": return "Польша";
            case "de": return "Германия";
            default: return "Другие серверы";
        }
    }

    /**
     * Order matters: exact names first, then "запасной 443" before the generic "через" rule. For a
     * name like "X · через Россию", the text before the first " ·" is kept, giving "X".
     */
    static String name(String remarks) {
        if (remarks.equals("KOSA Smart")) return "Основной маршрут";
        if (remarks.equals("KOSA Reserve · Europe")) return "Франкфурт";
        if (remarks.contains("запасной 443")) return "Стокгольм · резерв";
        if (remarks.contains("через")) return remarks.substring(0, remarks.indexOf(" ·"));
        if (remarks.contains("Франкфурт")) return "Франкфурт";
        return remarks;
    }

    /**
     * Walks outbounds in order and returns on the first hysteria outbound, or the first vless
     * outbound that has streamSettings. A vless outbound without streamSettings is skipped. With
     * no outbounds array, or no match, it returns the generic "VPN".
     */
    static String proto(JSONObject profile) {
        JSONArray chain = profile.optJSONArray("outbounds");
        if (chain == null) return "VPN";
        for (int i = 0; i < chain.length(); i++) {
            JSONObject outbound = chain.optJSONObject(i);
            if (outbound == null) continue;
            if ("hysteria".equals(outbound.optString("protocol"))) return "Hysteria 2 · UDP";
            JSONObject stream = outbound.optJSONObject("streamSettings");
            if (stream != null && "vless".equals(outbound.optString("protocol")))
                return "reality".equals(stream.optString("security"))
                        ? "VLESS · REALITY" : "VLESS · WebSocket / TLS";
        }
        return "VPN";
    }

    /**
     * Saves the route (empty means automatic choice) and goes back home. A running tunnel is
     * restarted so the new route takes effect at once.
     */
    void pick(String name) {
        main.account.prefs.edit().putString("route", name).apply();
        open(0);
        if (Tunnel.active) main.startTunnel();
    }

    void servers() {
        title("Серверы");
        String chosen = main.account.prefs.getString("route", "");
        action("Проверить отклик и скорость", false, main::checkLatency);
        LinearLayout smart = card();
        line(smart, "auto", "Автовыбор", "Сравнить маршруты и переключаться при сбое", chosen.isEmpty() ? "✓" : "", () -> pick(""));
        // Profiles are grouped under a fixed country order, which means five passes over the list.
        // A group's heading and card are only created on its first match, so countries with no
        // profiles leave no trace. country() only returns these five names, so every profile lands
        // in some group.
        try {
            JSONArray profiles = new JSONArray(main.account.prefs.getString("profiles", "[]"));
            String[] countries = {"Россия", "Германия", "Швеция", "Польша", "Другие серверы"};
            for (String wanted : countries) {
                LinearLayout group = null;
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject p = profiles.getJSONObject(i);
                    String remarks = p.getString("remarks");
                    if (!wanted.equals(country(remarks))) continue;
                    if (group == null) {
                        gap(content, 20);
                        content.addView(label("Вход · " + wanted, 16, muted, true));
                        gap(content, 7);
                        group = card();
                    }
                    Integer ms = Tunnel.results.get(remarks);
                    String protocol = proto(p);
                    String serverName = name(remarks);
                    // Several servers reduce to "Франкфурт", so they are told apart by protocol,
                    // tested UDP first, then REALITY, then the rest.
                    if (serverName.equals("Франкфурт")) {
                        if (protocol.contains("UDP")) serverName = "Игровой · UDP";
                        else if (protocol.contains("REALITY")) serverName = "Мобильный · TCP";
                        else serverName = "Стандартный · TLS";
                    }
                    Integer duration = Tunnel.durations.get(remarks);
                    // Speed is derived from the stored duration. For example, 500 gives 2097.152 /
                    // 500 ≈ 4.19, shown as "4.2 Мбит/с". Zero or missing values add nothing.
                    if (duration != null && duration > 0)
                        protocol += " · " + String.format(Locale.getDefault(), "%.1f Мбит/с", 2097.152 / duration);
                    // Without a latency result, only the chosen row shows a check mark. A negative
                    // result is shown as no connection, and any other value as milliseconds.
                    String trailing = ms == null ? (remarks.equals(chosen) ? "✓" : "")
                            : ms < 0 ? "Нет связи" : ms + " мс";
                    LinearLayout serverRow = line(group, symbol(remarks), serverName, protocol,
                            trailing, () -> pick(remarks));
                    if (remarks.equals(chosen)) {
                        // Calling tap() again swaps the white background for a green one on the
                        // chosen row and keeps the same click action.
                        tap(serverRow, 0xffe5eee4, 16, () -> pick(remarks));
                        serverRow.setSelected(true);
                    }
                }
            }
            if (profiles.length() == 0) {
                gap(content, 15);
                content.addView(label("Войдите в аккаунт или добавьте ссылку подписки.", 15, muted, false));
            }
        } catch (JSONException ignored) {}
        gap(content, 18);
        // The refresh runs through main.run, and its returned text is the message for that call.
        // The rebuild of the tab is posted through main.ui.
        action("Обновить список", false, () -> main.run(() -> {
            main.account.refresh();
            main.ui.post(() -> open(1));
            return "Серверы обновлены";
        }));
        info = label("", 14, muted, false);
        content.addView(info);
        // Set last so that the update() call at the end of open(1) sees a matching revision and
        // does not rebuild again.
        stamp = Integer.toString(Tunnel.scoreRevision);
    }

    /**
     * Full-width 49dp button with an 8dp gap below. Primary buttons are yellow, the others white.
     */
    void action(String text, boolean primary, Runnable run) {
        TextView v = label(text, 16, ink, true);
        v.setGravity(Gravity.CENTER);
        tap(v, primary ? yellow : white, 14, run);
        content.addView(v, MATCH_PARENT, dp(49));
        gap(content, 8);
    }

    void routing() {
        title("Маршрутизация");
        content.addView(label("Выберите способ подключения для каждого сервиса. Для остальных действуют правила KOSA Smart.", 15, muted, false));
        gap(content, 16);
        LinearLayout list = card();
        // One switch per built-in service, starting from the state Split.vpn reports for it.
        for (Split.Item item : Split.items)
            toggle(list, item.name, item.key, Split.vpn(main, item));
        gap(content, 20);
        content.addView(label("Мои сайты", 20, ink, true));
        gap(content, 8);
        LinearLayout custom = card();
        // User domains are stored as "domain:<host>" booleans in the Split preferences. Removing
        // one deletes the key and rebuilds this tab.
        for (Map.Entry<String, Boolean> item : Split.custom(main).entrySet()) {
            toggle(custom, item.getKey(), "domain:" + item.getKey(), item.getValue());
            TextView remove = label("Удалить " + item.getKey(), 13, muted, false);
            pad(remove, 16, 8);
            custom.addView(remove);
            remove.setOnClickListener(x -> {
                Split.prefs(main).edit().remove("domain:" + item.getKey()).apply();
                open(2);
            });
        }
        action("Добавить сайт", false, () -> main.prompt("Добавить сайт", "example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, value -> {
            try {
                String host = Split.domain(value);
                // The 50-site limit only blocks new hosts. An existing host can still have its
                // mode chosen again.
                if (Split.custom(main).size() >= 50 && !Split.custom(main).containsKey(host))
                    throw new IllegalArgumentException("Можно добавить до 50 сайтов");
                new AlertDialog.Builder(main)
                        .setTitle(host)
                        .setItems(new String[]{"Через VPN", "Напрямую"}, (d, which) -> {
                            // The first dialog item (which == 0) means through the VPN and stores
                            // true; the second stores false.
                            Split.prefs(main).edit().putBoolean("domain:" + host, which == 0).apply();
                            open(2);
                        })
                        .show();
            } catch (IllegalArgumentException e) {
                Toast.makeText(main, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }));
        action("Применить маршруты", true, () -> {
            // The tunnel is restarted while it is running or still checking routes, so the saved
            // rules take effect now; otherwise they wait for the next connection.
            if (Tunnel.active || Tunnel.checking) main.startTunnel();
            Toast.makeText(main, Tunnel.active ? "Применяем маршруты"
                    : "Настройки сохранены для следующего подключения", Toast.LENGTH_LONG).show();
        });
    }

    void toggle(LinearLayout parent, String name, String key, boolean vpn) {
        LinearLayout row = row();
        pad(row, 14, 9);
        parent.addView(row, MATCH_PARENT, WRAP_CONTENT);
        LinearLayout copy = col();
        fill(row, copy);
        copy.addView(label(name, 16, ink, true));
        gap(copy, 3);
        TextView sub = label(vpn ? "Через VPN" : "Напрямую", 13, muted, false);
        copy.addView(sub);
        Switch control = new Switch(main);
        control.setChecked(vpn);
        control.setContentDescription(name);
        row.addView(control);
        // Each flip is saved immediately and relabels the row. There is no separate save step.
        control.setOnCheckedChangeListener((button, checked) -> {
            Split.prefs(main).edit().putBoolean(key, checked).apply();
            sub.setText(checked ? "Через VPN" : "Напрямую");
        });
        // Tapping anywhere on the row toggles the switch, which goes through the same listener.
        row.setOnClickListener(x -> control.toggle());
    }

    void account() {
        title("Аккаунт");
        LinearLayout user = card();
        // A stored "session" key is what counts as signed in here. The email and term are only
        // read in that case.
        boolean authorized = main.account.prefs.contains("session");
        line(user, "person",
                authorized ? main.account.prefs.getString("email", "Мой аккаунт") : "Войти по почте",
                authorized ? main.account.prefs.getString("term", "Моя подписка") : "Вход по одноразовому коду",
                "›", main::accountMenu);
        String cabinet = main.account.prefs.getString("cabinet", "");
        // The management button needs both a session and one of these two cabinet paths.
        if (authorized && (cabinet.equals("/admin.html") || cabinet.equals("/manage.html"))) {
            gap(content, 16);
            action("Управление KOSA", true, main::management);
        }

        gap(content, 20);
        LinearLayout plan = card();
        pad(plan, 18, 20);
        plan.addView(label(main.account.prefs.getBoolean("lifetime", false)
                ? "Пожизненный VPN" : "Семейная подписка", 21, ink, true));
        gap(plan, 6);
        plan.addView(label("До 10 устройств на одном аккаунте", 15, muted, false));
        // Lifetime accounts do not see the plan purchase button.
        if (!main.account.prefs.getBoolean("lifetime", false)) {
            gap(plan, 16);
            TextView buy = label("Выбрать тариф", 16, ink, true);
            buy.setGravity(Gravity.CENTER);
            tap(buy, yellow, 14, main::buy);
            plan.addView(buy, MATCH_PARENT, dp(48));
        }
        gap(content, 12);
        action("Добавить ссылку подписки", false, () -> main.prompt("Ссылка подписки KOSA",
                "https://subscription.example/s/…", InputType.TYPE_CLASS_TEXT,
                value -> main.run(() -> {
                    main.account.importUrl(value.trim());
                    main.ui.post(() -> open(0));
                    return "Серверы загружены";
                })));
        info = label("", 14, muted, false);
        content.addView(info);
    }

    /**
     * Refreshes the views of the current tab from Tunnel's static fields. The servers tab instead
     * rebuilds itself when the score revision has moved. The info line is shared by all tabs that
     * create it.
     */
    void update() {
        String state = Tunnel.status;
        String chosen = main.account.prefs.getString("route", "");
        if (tab == 0) {
            boolean offline = state.startsWith("Нет ответа") || state.startsWith("Связь прервана");
            // Priority: checking, then an offline state (detected by message prefix), then active,
            // then disconnected.
            status.setText(Tunnel.checking ? "Выбираем маршрут" : offline ? "Нет связи"
                    : Tunnel.active ? "VPN подключён" : "VPN отключён");
            if (!Tunnel.checking) {
                // While connected, the "Подключено · " prefix is removed because the headline
                // already says so.
                if (Tunnel.active) state = state.replaceFirst("^Подключено · ", "");
                else if (state.equals("Отключено")) state = "Можно подключаться";
            }
            detail.setText(state);
            power.setText(Tunnel.active || Tunnel.checking ? "Отключить VPN" : "Подключить VPN");
            Tunnel instance = Tunnel.instance;
            // The tunnel's current route is used only while it is active; otherwise the saved
            // choice is shown. For example, with "A" chosen and the tunnel on "B", the card shows
            // B's country with the " · резерв" suffix.
            String current = Tunnel.active && instance != null ? instance.current : null;
            String shown = current == null ? chosen : current;
            routeIcon.symbol = shown.isEmpty() ? "auto" : symbol(shown);
            routeIcon.invalidate();
            routeTitle.setText(shown.isEmpty() ? "Автовыбор" : name(shown));
            String text = shown.isEmpty() ? "Выбрать страну и протокол" : "Вход · " + country(shown);
            if (current != null && chosen.isEmpty()) text += " · автовыбор";
            if (current != null && !chosen.isEmpty() && !current.equals(chosen)) text += " · резерв";
            routeDetail.setText(text);
        }
        // open() scrolls to the top, so the offset is read first and restored in a post, after the
        // rebuilt list has been laid out.
        if (tab == 1 && !stamp.equals(Integer.toString(Tunnel.scoreRevision))) {
            int offset = scroll.getScrollY();
            open(1);
            scroll.post(() -> scroll.scrollTo(0, offset));
            return;
        }
        // Waiting text has priority. After that, the survey status appears only on the home and
        // servers tabs when it is non-empty; otherwise Main's note is shown.
        if (info != null) info.setText(main.working ? "Подождите…"
                : !Tunnel.surveyStatus.isEmpty() && (tab == 0 || tab == 1)
                ? Tunnel.surveyStatus : main.note);
    }

    /**
     * Draws a small icon on a 40-by-40 design grid. The symbol and color are mutable, and update()
     * changes the symbol and then calls invalidate().
     */
    static final class Icon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String symbol;
        int color;

        Icon(Context context, String symbol, int color) {
            super(context);
            this.symbol = symbol;
            this.color = color;
            // Purely decorative; the row or button around the icon carries the meaning for screen
            // readers.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Switches the shared paint to fill mode. That is why the stroke branch below sets its
         * style again before drawing.
         */
        void fill(Canvas c, int color, float l, float t, float r, float b) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            c.drawRect(l, t, r, b, paint);
        }

        @Override
        protected void onDraw(Canvas c) {
            // Scales the 40-unit grid to the smaller side and centres it. A 37 by 37 view gives s
            // = 0.925 and no offset.
            float s = Math.min(getWidth(), getHeight()) / 40f;
            c.save();
            c.translate((getWidth() - 40 * s) / 2, (getHeight() - 40 * s) / 2);
            c.scale(s, s);
            // Flags are clipped to a rounded 38 by 28 rectangle on a white base, which shows
            // through where stripes leave gaps, such as the top half of "pl".
            if (Arrays.asList("de", "pl", "ru", "se").contains(symbol)) {
                Path flag = new Path();
                flag.addRoundRect(1, 6, 39, 34, 5, 5, Path.Direction.CW);
                c.clipPath(flag);
                fill(c, 0xfff8f8f8, 1, 6, 39, 34);
                if (symbol.equals("de")) {
                    // Three bands of about 9.4 units each across the 28-unit height, starting at
                    // 6.
                    fill(c, 0xff232529, 1, 6, 39, 15.4f);
                    fill(c, 0xffda3c40, 1, 15.4f, 39, 24.8f);
                    fill(c, 0xffffc947, 1, 24.8f, 39, 34);
                }
                if (symbol.equals("pl")) fill(c, 0xffd63c51, 1, 20, 39, 34);
                if (symbol.equals("ru")) {
                    fill(c, 0xff426ac5, 1, 15.4f, 39, 24.8f);
                    fill(c, 0xffde4248, 1, 24.8f, 39, 34);
                }
                if (symbol.equals("se")) {
                    fill(c, 0xff086aa6, 1, 6, 39, 34);
                    // A vertical bar and a horizontal bar over the blue field make the cross.
                    fill(c, 0xffffcc45, 13, 6, 18, 34);
                    fill(c, 0xffffcc45, 1, 17, 39, 22);
                }
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // Thin strokes for "dial", regular strokes for every other outline symbol.
                paint.setStrokeWidth(symbol.equals("dial") ? 1.35f : 2.5f);
                if (symbol.equals("dial") || symbol.equals("power")) {
                    if (symbol.equals("dial")) {
                        paint.setColor(0xff45504b);
                        paint.setStrokeWidth(.3f);
                        c.drawCircle(20, 20, 16.8f, paint);
                        c.drawCircle(20, 20, 19.5f, paint);
                        paint.setColor(color);
                        paint.setStrokeWidth(1.5f);
                    }
                    float radius = symbol.equals("dial") ? 10 : 14;
                    // Android measures angles clockwise from three o'clock, so the arc runs from
                    // -48° to 228°. That leaves an 84° opening centred at the top for the vertical
                    // line.
                    c.drawArc(20 - radius, 20 - radius, 20 + radius, 20 + radius, -48, 276, false, paint);
                    c.drawLine(20, 20 - radius - 2, 20, 19, paint);
                } else if (symbol.equals("person")) {
                    c.drawCircle(20, 13, 6, paint);
                    c.drawArc(7, 23, 33, 43, 190, 160, false, paint);
                } else if (symbol.equals("split")) {
                    c.drawLine(12, 32, 12, 10, paint);
                    c.drawLine(12, 23, 28, 10, paint);
                    c.drawLine(22, 10, 28, 10, paint);
                    c.drawLine(28, 10, 28, 16, paint);
                    c.drawLine(8, 14, 12, 10, paint);
                    c.drawLine(12, 10, 16, 14, paint);
                } else if (symbol.equals("auto")) {
                    // The "auto" tile is filled, not stroked: a light rounded square with an ink
                    // path on top.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xffedf0e8);
                    c.drawRoundRect(1, 1, 39, 39, 10, 10, paint);
                    Path arrow = new Path();
                    arrow.moveTo(23, 6);
                    arrow.lineTo(10, 23);
                    arrow.lineTo(18, 23);
                    arrow.lineTo(16, 34);
                    arrow.lineTo(30, 16);
                    arrow.lineTo(22, 16);
                    arrow.close();
                    paint.setColor(ink);
                    c.drawPath(arrow, paint);
                } else {
                    // Any symbol not handled above, "globe" included, is drawn as a globe: an
                    // outer circle, a meridian oval and an equator line.
                    c.drawCircle(20, 20, 15, paint);
                    c.drawOval(13, 5, 27, 35, paint);
                    c.drawLine(6, 20, 34, 20, paint);
                }
            }
            c.restore();
        }
    }
}
