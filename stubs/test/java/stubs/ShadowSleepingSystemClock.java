package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric-side stand-in for a device's SystemClock.sleep: it really sleeps, as on a device,
 * and keeps a thread's interrupt for later instead of ending early. Robolectric's own sleep only
 * moves its fake clock, which lets the plug-in's polling threads spin.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        long left = ms;
        while (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            left = (end - System.nanoTime()) / 1_000_000L;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
