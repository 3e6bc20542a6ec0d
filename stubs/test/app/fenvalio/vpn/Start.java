/*
 * The start: runs the real Main with Robolectric as the host and the stand-in service and nodes
 * of stubs/, the node of "Франкфурт · Hysteria" left down. Reads commands on standard input and
 * prints after each what the screen shows:
 *   tap <text> | type <text> | pick <item> | grant | network | wait | quit
 */
package app.fenvalio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Main main = Host.launch();
        Service service = Service.start();
        service.down("Франкфурт · Hysteria");
        System.out.println("Ссылка подписки: " + service.link("guest@example.com"));
        System.out.println("Команды: tap <текст> | type <текст> | pick <пункт> | grant | network | wait | quit");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int toasts = 0;
        // The first pass runs as "wait", so a screen is printed before any input. Each line is
        // split at its first space only, so "tap Войти по коду" keeps the whole text as the
        // argument. An unknown command skips the screen print through continue, while a failing
        // one prints "!" and its message and then still prints the screen.
        for (String line = "wait"; line != null && !line.equals("quit"); line = input.readLine()) {
            String[] command = line.trim().split(" ", 2);
            String argument = command.length > 1 ? command[1] : "";
            try {
                switch (command[0]) {
                    case "tap": Host.tap(main, argument); break;
                    case "type": Host.type(main, argument); break;
                    case "pick": Host.pick(main, argument); break;
                    case "grant": Host.grant(main); break;
                    case "network": Host.network(main); break;
                    case "wait": Thread.sleep(500); Host.settle(main); break;
                    default: System.out.println("? " + line); continue;
                }
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
            StringBuilder screen = new StringBuilder("----\n");
            print(main.getWindow().getDecorView(), screen);
            AlertDialog dialog = Host.dialog();
            if (dialog != null) {
                screen.append("[окно] ").append(shadowOf(dialog).getTitle()).append('\n');
                if (dialog.getListView() != null) for (CharSequence item : shadowOf(dialog).getItems()) screen.append("  - ").append(item).append('\n');
                if (Host.find(dialog.getWindow().getDecorView(), EditText.class) != null) screen.append("  (type …)\n");
            }
            if (ShadowToast.shownToastCount() > toasts) screen.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            toasts = ShadowToast.shownToastCount();
            for (Intent intent : Host.opened) screen.append("[открыто] ").append(intent.getDataString()).append('\n');
            Host.opened.clear();
            if (Host.permission != null) screen.append("[запрос разрешения VPN: grant]\n");
            System.out.print(screen);
        }
    }

    static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Switch) out.append(((Switch) view).isChecked() ? "[x] " : "[ ] ").append(view.getContentDescription()).append('\n');
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
    }
}
