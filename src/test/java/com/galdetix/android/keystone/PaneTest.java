/*
 * Checks how the plugin wires itself into the host app: what loading registers, what showing the
 * pane builds, and how both the close button and the back key ask before removing the pane. Each
 * test starts from a freshly loaded Host and reads the activity's fragment manager to see whether
 * the pane is there.
 */
package com.galdetix.android.keystone;

import static com.galdetix.android.keystone.Views.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galdetix.android.keystone.plugin.R;
import com.galdetix.android.keystone.ui.KeystoneControlPreferenceFragment;
import com.galdetix.android.keystone.ui.ParentFragment;
import com.galdetix.android.keystone.ui.StatusFragment;
import com.galdetix.android.keystone.utils.CrashReporterExceptionHandler;
import com.galdetix.app.preferences.ao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PaneTest {

    @Test
    public void loadingThePluginRegistersItsPartsWithTheHost() {
        new Host().load();

        // Loading creates a Crash Logs folder under this directory in external storage, installs
        // the crash reporter as the default uncaught-exception handler, and registers the
        // preference fragment under HUBPreferences.
        File hubDir = new File(Environment.getExternalStorageDirectory(), "atak/tools/HUBControl");
        assertTrue(new File(hubDir, "Crash Logs").isDirectory());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporterExceptionHandler);
        assertTrue(ao.get("HUBPreferences").fragment instanceof KeystoneControlPreferenceFragment);
    }

    @Test
    public void showPluginOpensTheStatusPane() {
        Host host = new Host().load();
        host.showPane();

        // The pane is a single ParentFragment in the activity, holding the StatusFragment as a
        // child in its status container.
        Fragment parent = host.activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(parent instanceof ParentFragment);
        assertNotNull(host.activity.findViewById(R.id.close));
        Fragment status = parent.getChildFragmentManager().findFragmentById(R.id.statusFragmentContainer);
        assertTrue(status instanceof StatusFragment);
        assertEquals("Plugin Version: 2.0.0 (153023c2) - [4.7.0]",
                ((TextView) host.activity.findViewById(R.id.pluginVersionNumber)).getText().toString());
    }

    @Test
    public void closeAsksFirstAndOnlyYesClosesThePane() {
        Host host = new Host().load();
        host.showPane();

        host.activity.findViewById(R.id.close).performClick();
        answer("Are you sure you want to close the plugin?", DialogInterface.BUTTON_NEGATIVE);
        // Answering No keeps the pane: the activity still holds its one fragment.
        assertEquals(1, host.activity.getSupportFragmentManager().getFragments().size());

        host.activity.findViewById(R.id.close).performClick();
        // The status fragment is looked up before answering Yes, because afterwards the activity's
        // fragment list is empty and get(0) would throw.
        Fragment status = host.activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.statusFragmentContainer);
        answer("Are you sure you want to close the plugin?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(status.isAdded());
    }

    @Test
    public void backWhileThePaneShowsAsksBeforeClosing() {
        Host host = new Host().load();
        host.showPane();

        host.activity.onBackPressed();
        answer("Are you sure you want to close the plugin?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.activity.getSupportFragmentManager().getFragments().isEmpty());
        // Back asks the same question as the close button, and Yes closes only the pane; the
        // activity keeps running.
        assertFalse(host.activity.isFinishing());
    }
}
