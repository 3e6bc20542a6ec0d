/*
 * Stand-in for the Android system around the app, on Robolectric: launches Main, runs the
 * services it starts, hands the VPN permission dialog's answer back, reports networks to the
 * registered callbacks, and finds and taps views by their text. Used by the start and the tests.
 */
package app.fenvalio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

final class Host {
    static ServiceController<Tunnel> tunnel;
    static Intent permission;
    static int networks;
    /** Activities the app started, such as the browser, for the start to print. */
    static final List<Intent> opened = new ArrayList<>();

    /** Starts the service stand-in and the app, the VPN permission not yet given. */
    static Main launch() throws Exception {
        Service.start();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        settle(main);
        return main;
    }

    /** Runs what the app has handed to the system and to its threads until all is quiet. */
    static void settle(Main main) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (tunnel == null) tunnel = Robolectric.buildService(Tunnel.class, intent).create();
                tunnel.withIntent(intent).startCommand(0, round);
                if (shadowOf(tunnel.get()).isStoppedBySelf()) {
                    Tunnel stopped = tunnel.destroy().get();
                    stopped.worker.awaitTermination(10, TimeUnit.SECONDS);
                    tunnel = null;
                }
            }
            for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; busy = true) {
                if ("android.net.vpn.PREPARE".equals(intent.getAction())) permission = intent;
                else opened.add(intent);
            }
            if (Tunnel.instance != null) flush(Tunnel.instance.worker);
            flush(main.background);
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && !main.working && !Tunnel.checking) return;
            Thread.sleep(20);
        }
    }

    /** Waits for the tasks queued so far. */
    static void flush(ExecutorService worker) throws Exception {
        if (!worker.isShutdown()) worker.submit(() -> {}).get();
    }

    /** The system permission dialog's "OK". */
    static void grant(Main main) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        if (permission != null) shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        permission = null;
        settle(main);
    }

    /** The device moves to a new network. */
    static void network(Main main) throws Exception {
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
            callback.onAvailable(ShadowNetwork.newInstance(++networks));
        settle(main);
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the view showing this text (in the open dialog first), or its tappable parent. */
    static void tap(Main main, String text) throws Exception {
        AlertDialog dialog = dialog();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        if (view == null) view = find(main.getWindow().getDecorView(), text);
        if (view == null) throw new IllegalArgumentException("Нет на экране: " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(main);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return text.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
    }

    /** Types into the open prompt and presses its OK. */
    static void type(Main main, String text) throws Exception {
        AlertDialog dialog = dialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(main);
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks an item of the open list dialog by its text. */
    static void pick(Main main, String item) throws Exception {
        ShadowAlertDialog dialog = shadowOf(dialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) if (item.contentEquals(items[i])) dialog.clickOnItem(i);
        settle(main);
    }
}
