/*
 * Checks that launching MainActivity shows the "update" dialog when StubServer reports a newer
 * version, and that the dialog's button downloads the package and starts an installer intent.
 * StubServer is started once for the whole class, and waitFor polls conditions that depend on
 * background work.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.app.mlounge.ui.update.UpdateDialogFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StubServer.start();
    }

    /**
     * Checks once without waiting, then runs up to 600 rounds of a 50 ms real sleep and 500 ms of
     * main-looper time, about 30 seconds of wall clock. The sleep lets background threads
     * progress, and the idling runs whatever they posted to the main thread. It fails through
     * assertTrue if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 600 && !met; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    @Test
    public void newerServerVersionShowsUpdateDialogWhoseButtonDownloadsAndOpensInstaller() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("update") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update");
        assertTrue(dialog instanceof UpdateDialogFragment);
        // Once the dialog is showing, the application must hold no pending update.
        assertNull(((App) main.getApplication()).getPendingUpdate());

        dialog.getDialog().findViewById(R.id.update_button).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent[] installer = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda saves it into the
        // array for the checks below.
        waitFor(() -> (installer[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The package is handed over as a content URI from the app's provider, not as a file path.
        assertEquals("content", installer[0].getData().getScheme());
        assertEquals("com.app.mlounge.provider", installer[0].getData().getAuthority());
        assertTrue(installer[0].getData().getPath().endsWith("app-update.apk"));
    }
}
