/*
 * The app's only activity. It builds Screen, runs account actions off the main thread through
 * run(), asks for the VPN permission before starting Tunnel, and keeps the screen current while it
 * is shown: on every Tunnel state change and on a one-second timer.
 */
package app.fenvalio.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Fields here are touched from two threads: the UI thread and the single background thread, which
 * is why working and note are volatile while shown and screen are only used on the UI thread.
 */
public class Main extends Activity {
    Account account;
    /**
     * Background results are posted here so that note, working and every screen.update run on the
     * main thread, where views may be changed.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread means account actions run one at a time in the order submitted, so the quiet
     * update from onCreate and a later run() queue behind each other rather than overlap.
     */
    final ExecutorService background = Executors.newSingleThreadExecutor();
    volatile boolean working;
    /**
     * Starts empty; run() replaces it with the action's text or the exception's message, which may
     * be null when the exception carries none.
     */
    volatile String note = "";
    Screen screen;
    boolean shown;

    /**
     * Reposts itself every 1000 ms only while shown; after onPause the next pass returns without
     * reposting, which ends the loop until onResume starts it again.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!shown) return;
            screen.update();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        account = new Account(this);
        screen = new Screen(this);
        // Tunnel calls the listener from its worker thread, so the redraw is posted to the UI
        // thread; each onCreate replaces the static listener with one bound to the newest Screen.
        Tunnel.listener = () -> ui.post(screen::update);
        // A stored link without a session is updated quietly; a failure keeps the stored servers.
        String url = account.prefs.getString("url", "");
        if (!url.isEmpty() && !account.prefs.contains("session")) background.execute(() -> {
            try {
                account.updateExisting(url);
            } catch (Exception ignored) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
        tick.run();
    }

    @Override
    protected void onPause() {
        shown = false;
        super.onPause();
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(16) gives 44.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * done receives the raw, untrimmed text only on OK; Отмена closes the dialog without calling
     * it.
     */
    void prompt(String title, String hint, int inputType, Consumer<String> done) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        new AlertDialog.Builder(this).setTitle(title).setView(field)
            .setPositiveButton("OK", (d, w) -> done.accept(field.getText().toString()))
            .setNegativeButton("Отмена", null)
            .show();
    }

    /** Runs action in the background; its text, or its error's message, becomes the note. */
    void run(Callable<String> action) {
        // Set and drawn before the task is queued, so the busy state shows at once even if another
        // action is still running.
        working = true;
        screen.update();
        background.execute(() -> {
            String result;
            try {
                result = action.call();
            } catch (Exception e) {
                result = e.getMessage();
            }
            // result is assigned in two branches and so is not effectively final; this copy lets
            // the posted lambda capture it.
            String text = result;
            ui.post(() -> {
                working = false;
                note = text;
                screen.update();
            });
        });
    }

    void connect() {
        // The same button toggles: while connected or still connecting it sends the stop action
        // instead of starting.
        if (Tunnel.active || Tunnel.checking) {
            startService(new Intent(this, Tunnel.class).setAction("stop"));
            return;
        }
        // prepare returns null once the user has allowed this app's VPN; otherwise its Intent
        // opens the consent dialog, answered in onActivityResult under request code 1.
        Intent permission = VpnService.prepare(this);
        if (permission != null) startActivityForResult(permission, 1);
        else startTunnel();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A refusal or any other request code leaves the tunnel unstarted and sets no note.
        if (request == 1 && result == RESULT_OK) startTunnel();
    }

    void startTunnel() {
        // Carries no action, so Tunnel takes a new generation and reconnects with the saved route;
        // calling it while connected restarts the link.
        startService(new Intent(this, Tunnel.class));
    }

    void checkLatency() {
        run(() -> {
            // Probes every profile on the background thread, so the note changes only after the
            // last one finishes or times out.
            Tunnel.survey(this);
            return "Проверка закончена";
        });
    }

    void accountMenu() {
        if (account.prefs.contains("session")) {
            new AlertDialog.Builder(this).setTitle(account.prefs.getString("email", "Аккаунт"))
                .setItems(new String[]{"Обновить серверы", "Выйти"}, (d, which) -> {
                    if (which == 0) run(() -> {
                        account.refresh();
                        return "Серверы обновлены";
                    });
                    else {
                        account.logout();
                        note = "Вы вышли";
                        screen.open(3);
                    }
                })
                .show();
            return;
        }
        // Sign-in has two steps: the first run sends the code and, only if that call returns,
        // posts the code prompt; if it throws, the error becomes the note and no second prompt
        // appears.
        prompt("Вход по почте", "you@example.com", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email -> run(() -> {
            account.api("auth/code", Account.obj("email", email.trim()));
            // Dialogs must be shown on the main thread, and this lambda runs on the background
            // one.
            ui.post(() -> prompt("Код из письма", "123456", InputType.TYPE_CLASS_NUMBER,
                code -> run(() -> {
                    JSONObject user = account.api("auth/verify", Account.obj("email", email.trim(), "code", code.trim()));
                    // opt reads store an empty string or false for fields missing from the reply;
                    // apply() writes asynchronously.
                    account.prefs.edit().putString("email", user.optString("email"))
                        .putString("term", user.optString("term"))
                        .putString("cabinet", user.optString("cabinet"))
                        .putBoolean("lifetime", user.optBoolean("lifetime")).apply();
                    // If refresh throws, the user fields above are already saved while the note
                    // shows the error.
                    account.refresh();
                    ui.post(() -> screen.open(3));
                    return "Вы вошли";
                })));
            return "Код отправлен на " + email.trim();
        }));
    }

    void management() {
        // The stored cabinet path is appended to SITE, e.g. SITE + "/admin.html"; with none stored
        // the bare SITE is opened.
        open(Account.SITE + account.prefs.getString("cabinet", ""));
    }

    void buy() {
        open(Account.SITE + "/plans.html");
    }

    void open(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
