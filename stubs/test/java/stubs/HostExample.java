/*
 * run loads the plug-in, binds the service, attaches the hub only when a state file is named,
 * shows the pane and idles in real time. It then applies each comma-separated step, idling 1500 ms
 * after each one, before it prints the window and draws it. perform checks the fixed words first,
 * then the pref: prefix. Otherwise it looks up the text before any = as an id in the app's
 * package, searching the activity before the open dialog. describe walks the views depth first and
 * skips invisible views together with their children. It names views that have app resource ids
 * and lists other non-empty text bare.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.keystone.utils.HUBUtils;
import com.galdetix.app.preferences.ao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the host's part only, run under Robolectric by the README's start command. It loads
 * the plug-in into the host activity, binds the service as Android would, attaches the stand-in
 * hub from the state file in -Dhub.state (none: no hub), broadcasts SHOW_PLUGIN and keeps the main
 * looper running for -Drun.seconds, then prints what the pane shows and saves a screenshot to
 * -Dscreenshot (target/keystone-pane.png).
 *
 * -Dsteps does what a user would, in order, a second apart, before the pane is printed: a view's id
 * name taps it (in the pane or the open dialog), id=text types into it, yes and no answer the open
 * dialog, back presses back, settings opens the plug-in's settings and pref:key taps one of them,
 * unplug removes the hub and crash lets an exception go uncaught on a thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class HostExample {

    @Test
    public void run() throws Exception {
        String stateFile = System.getProperty("hub.state", "");
        // The host's own last handler, after the plug-in's crash reporter.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("Host: uncaught " + e));
        Host host = new Host().load();
        host.createService();
        if (!stateFile.isEmpty()) {
            host.attachHub(stateFile);
        }
        host.showPane();
        Host.idleUntil(() -> false, 1000 * Long.getLong("run.seconds", 6));
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                System.out.println("Step: " + step.trim());
                perform(host, step.trim());
                Host.idleUntil(() -> false, 1500);
            }
        }

        View window = host.activity.getWindow().getDecorView();
        StringBuilder pane = new StringBuilder("Pane (hub " + (stateFile.isEmpty() ? "not attached" : stateFile) + "):\n");
        describe(window, pane);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            pane.append("Dialog \"").append(shadowOf(dialog).getTitle()).append("\": ").append(shadowOf(dialog).getMessage()).append('\n');
            describe(dialog.getWindow().getDecorView(), pane);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            pane.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        File[] crashLogs = HUBUtils.getCrashDir().listFiles();
        for (File crashLog : crashLogs == null ? new File[0] : crashLogs) {
            pane.append("Crash log: ").append(crashLog).append('\n');
        }
        System.out.println(pane);

        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        String path = System.getProperty("screenshot", "target/keystone-pane.png");
        try (OutputStream out = new FileOutputStream(path)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
        host.close();
    }

    private static void perform(Host host, String step) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        switch (step) {
            case "yes":
            case "no":
                dialog.getButton(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                return;
            case "back":
                host.activity.onBackPressed();
                return;
            case "settings":
                host.activity.showPreferences("HUBPreferences");
                return;
            case "unplug":
                HubModel.detach();
                return;
            case "crash":
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException("thrown by the host example");
                });
                thread.start();
                thread.join();
                return;
            default:
                break;
        }
        if (step.startsWith("pref:")) {
            Preference preference = ao.get("HUBPreferences").fragment.findPreference(step.substring(5));
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            return;
        }
        String name = step.split("=", 2)[0];
        int id = host.activity.getResources().getIdentifier(name, "id", host.activity.getPackageName());
        View view = id == 0 ? null : host.activity.findViewById(id);
        if (view == null && id != 0 && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        if (step.contains("=")) {
            ((TextView) view).setText(step.substring(name.length() + 1));
        } else {
            view.performClick();
        }
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() >= 0x7f000000) {
            String line = "  " + view.getResources().getResourceEntryName(view.getId()) + ": ";
            if (view instanceof TextView) {
                line += "\"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof ImageView) {
                ImageView image = (ImageView) view;
                int drawable = shadowOf(image.getDrawable()).getCreatedFromResId();
                line += drawable > 0 ? view.getResources().getResourceEntryName(drawable) : "image";
                if (image.getColorFilter() instanceof PorterDuffColorFilter) {
                    line += ", " + colour(((PorterDuffColorFilter) image.getColorFilter()).getColor());
                }
                if (view instanceof ImageButton) {
                    line += (view.isSelected() ? ", on" : ", off") + (view.isEnabled() ? "" : ", disabled");
                }
            }
            out.append(line).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String colour(int colour) {
        switch (colour) {
            case Color.GREEN: return "green";
            case Color.RED: return "red";
            case Color.GRAY: return "gray";
            case Color.DKGRAY: return "dark gray";
            case Color.WHITE: return "white";
            default: return String.format("#%08X", colour);
        }
    }
}
