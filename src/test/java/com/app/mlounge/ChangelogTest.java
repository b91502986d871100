/*
 * Checks that a changelog is shown once when the update server reports the installed version.
 * Before the class runs, it writes an updates.json with that version into a new temporary
 * directory, points the stubs.data property at it and starts StubServer. The test then opens
 * MainActivity, reads the changelog dialog and closes it. It runs App.onCreate again on the same
 * preferences and expects neither a dialog nor a pending changelog; the property is put back after
 * the class.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChangelogTest {
    private static String dataBefore;

    /** A server whose version equals the installed one (506); set before the App starts. */
    @BeforeClass
    public static void sameVersionOnServer() throws Exception {
        Path dir = Files.createTempDirectory("updates-same");
        Files.writeString(dir.resolve("updates.json"), "{\"Version\":506,\"Changelog\":\"Fixed the links screen\"}");
        // Kept so restoreData can give later test classes the data directory they started with.
        dataBefore = System.getProperty("stubs.data");
        System.setProperty("stubs.data", dir.toString());
        StubServer.start();
    }

    @AfterClass
    public static void restoreData() {
        System.setProperty("stubs.data", dataBefore);
    }

    @Test
    public void sameVersionShowsChangelogOnceAndNotAtNextStart() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateCheckTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fixed the links screen",
                ((TextView) dialog.findViewById(R.id.changelog_text)).getText().toString());
        assertNull(app.getPendingUpdate());
        dialog.findViewById(R.id.close_button).performClick();

        // Clears the recorded dialogs, so the final null check sees only what the second start
        // opens.
        ShadowDialog.reset();
        app.onCreate(); // the next start: same preferences
        // Waits until the restarted App has version info again, and only then builds a new
        // MainActivity.
        UpdateCheckTest.waitFor(() -> app.getLatestVersionInfo() != null);
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateCheckTest.waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(app.getPendingChangelog());
    }
}
