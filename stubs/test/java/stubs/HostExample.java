package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the host's part only, run under Robolectric by the README's start command. It loads
 * the plug-in into the host activity, binds the service as Android would, attaches the stand-in
 * hub from the state file in -Dhub.state (none: no hub), broadcasts SHOW_PLUGIN and keeps the main
 * looper running for -Drun.seconds, then prints what the pane shows and saves a screenshot to
 * -Dscreenshot (target/keystone-pane.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
public class HostExample {

    @Test
    public void run() throws Exception {
        String stateFile = System.getProperty("hub.state", "");
        Host host = new Host().load();
        host.createService();
        if (!stateFile.isEmpty()) {
            host.attachHub(stateFile);
        }
        host.showPane();
        Host.idleUntil(() -> false, 1000 * Long.getLong("run.seconds", 6));

        View window = host.activity.getWindow().getDecorView();
        StringBuilder pane = new StringBuilder("Pane (hub " + (stateFile.isEmpty() ? "not attached" : stateFile) + "):\n");
        describe(window, pane);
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
