/*
 * Drives the three debrid managers against StubServer, both through MainActivity's drawer screens
 * and by calling the managers directly. Each test opens a service's screen and signs in, with a
 * device code approved over HTTP for one service and a typed API key for the other two. It then
 * checks the account fields, unrestricts torrent hashes to links and signs out. The await helper
 * pumps the main looper while background work finishes. The unrestrict and recheck helpers turn
 * each manager's callbacks into a result array that await polls until it is filled.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.app.mlounge.premiumize.PremiumizeManager;
import com.app.mlounge.premiumize.PremiumizeTokenResponse;
import com.app.mlounge.realdebrid.RealDebridManager;
import com.app.mlounge.torbox.TorBoxManager;
import com.app.mlounge.torbox.TorBoxTokenResponse;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Real-Debrid, Premiumize and TorBox: sign-in from their drawer screens, account, unrestrict, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class DebridServicesTest {

    /**
     * Torrent hashes that the tests unrestrict; the file names expected under each are asserted in
     * the tests below.
     */
    static final String SNOWBOUND = "319be4ce04cd74d2f1906618ed59aa533b75dfa1";
    static final String LIGHTHOUSE = "8b87d43271b5600c37a89b627a2534e4721373a0";

    /**
     * Kept so the device sign-in test can take MainActivity through pause, stop, restart and
     * resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started before MainActivity is built, because setup() runs the activity's start-up at
        // once.
        stubs.StubServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Selects a drawer item as a tap would, by passing the menu item to onNavigationItemSelected.
     * It then runs the main looper's pending tasks, so posted work has run before the caller looks
     * up views.
     */
    private void open(int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass first checks the condition and fails once 10 s of wall time have gone by. It
        // then moves the looper clock 200 ms ahead, so delayed posts such as poll timers come due,
        // and sleeps 20 ms so network threads can answer. For example, 50 passes move the clock 10
        // s in about 1 s of sleep, so polling screens run faster than real time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** Submits a form to a stand-in's device page, as the user does in the browser. */
    static int approve(String page, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the form as a POST. The body is written
        // and closed before getResponseCode reads the status that callers compare with 200.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    private static String[] unrestrict(Object manager, String hash, Integer fileIdx) throws InterruptedException {
        // Slot 0 receives the link and slot 1 the error. Await returns once either is set, so a
        // callback that never fires fails the test after 10 s.
        String[] result = new String[2];
        // The three managers have unrelated callback types, so each is called through its own
        // cast. Any object that is not one of the first two is cast to TorBoxManager.
        if (manager instanceof RealDebridManager) {
            ((RealDebridManager) manager).unrestrictTorrent(hash, fileIdx, new RealDebridManager.UnrestrictCallback() {
                public void onSuccess(String url) { result[0] = url; }
                public void onError(String error) { result[1] = error; }
            });
        } else if (manager instanceof PremiumizeManager) {
            ((PremiumizeManager) manager).unrestrictTorrent(hash, fileIdx, new PremiumizeManager.UnrestrictCallback() {
                public void onSuccess(String url) { result[0] = url; }
                public void onError(String error) { result[1] = error; }
            });
        } else {
            ((TorBoxManager) manager).unrestrictTorrent(hash, fileIdx, new TorBoxManager.UnrestrictCallback() {
                public void onSuccess(String url) { result[0] = url; }
                public void onError(String error) { result[1] = error; }
            });
        }
        await(() -> result[0] != null || result[1] != null);
        return result;
    }

    /** The manager's key check: "ok", or its error. */
    private static String recheck(Object manager) throws InterruptedException {
        // onPending leaves the slot empty, so await keeps waiting for success or error. An error
        // gets an "error " prefix, so it can never equal "ok".
        String[] result = new String[1];
        // Any manager that is not a PremiumizeManager is cast to TorBoxManager.
        if (manager instanceof PremiumizeManager) {
            ((PremiumizeManager) manager).refreshAccessToken(new PremiumizeManager.TokenCallback() {
                public void onPending() { }
                public void onSuccess(PremiumizeTokenResponse response) { result[0] = "ok"; }
                public void onError(String error) { result[0] = "error " + error; }
            });
        } else {
            ((TorBoxManager) manager).refreshAccessToken(new TorBoxManager.TokenCallback() {
                public void onSuccess(TorBoxTokenResponse response) { result[0] = "ok"; }
                public void onPending() { }
                public void onError(String error) { result[0] = "error " + error; }
            });
        }
        await(() -> result[0] != null);
        return result[0];
    }

    /** With the server away (its data gone) a key check fails and keeps the key; a key it refuses is dropped. */
    private void recheckKeepsKeyUntilRefused(Object manager, String prefsName, String key, String refused) throws Exception {
        SharedPreferences prefs = main.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Writes the key straight into the manager's preferences file, as a sign-in would leave
        // it.
        prefs.edit().putString("api_key", key).commit();
        String data = System.getProperty("stubs.data");
        // With an empty temporary directory as stubs.data, StubServer has no data to answer from,
        // so this check fails without the key being refused.
        System.setProperty("stubs.data", Files.createTempDirectory("away").toString());
        try {
            assertNotEquals("ok", recheck(manager));
        } finally {
            System.setProperty("stubs.data", data);
        }
        // A failed check must not sign the user out: the key is still stored.
        assertEquals(key, prefs.getString("api_key", null));
        assertEquals("ok", recheck(manager));
        prefs.edit().putString("api_key", refused).commit();
        // With a key the server refuses, the check fails and the key is removed, so getString
        // falls back to null.
        assertNotEquals("ok", recheck(manager));
        assertEquals(null, prefs.getString("api_key", null));
    }

    @Test
    public void realDebridDeviceSignInAccountUnrestrictAndSignOut() throws Exception {
        open(R.id.nav_real_debrid);
        main.findViewById(R.id.btn_login).performClick();
        // The device flow shows its pending section together with a user code to enter on the
        // service's page.
        await(() -> shown(R.id.auth_pending_section) && !text(R.id.tv_user_code).isEmpty());
        // Six seconds of looper time let the screen poll while nothing is approved, and it must
        // stay pending.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue("still pending before approval", shown(R.id.auth_pending_section));
        // Back from the browser before approving, the screen still shows the pending code.
        main.findViewById(R.id.btn_open_browser).performClick();
        // The browser tap plus a full lifecycle round trip act out leaving for the browser and
        // coming back.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.auth_pending_section));

        // Approves the code read from the screen for a user name that the account section must
        // then show.
        assertEquals(200, approve("https://real-debrid.com/device",
                "user_code=" + text(R.id.tv_user_code) + "&username=rd_viewer"));
        await(() -> shown(R.id.account_info_section) && text(R.id.tv_username).equals("rd_viewer"));
        assertEquals("viewer@example.com", text(R.id.tv_email));
        assertEquals("premium (Premium)", text(R.id.tv_account_type));
        assertEquals("1250", text(R.id.tv_points));

        // An expired token is renewed with the client credentials of the device sign-in.
        SharedPreferences prefs = main.getSharedPreferences("real_debrid_prefs", Context.MODE_PRIVATE);
        // A bad access token forces the renewal path. The refresh button is disabled while the
        // account loads, so when it is enabled again the load has ended.
        prefs.edit().putString("access_token", "expired").commit();
        main.findViewById(R.id.btn_refresh_account).performClick();
        await(() -> main.findViewById(R.id.btn_refresh_account).isEnabled());
        assertTrue(shown(R.id.account_info_section));
        // The default of getString is "expired", so a missing token fails this check just as an
        // unchanged one does.
        assertNotEquals("expired", prefs.getString("access_token", "expired"));

        // Opening the screen loads the account twice at once; both renew with the one refresh token.
        prefs.edit().putString("access_token", "expired").commit();
        open(R.id.nav_real_debrid);
        // Opening the screen starts two account loads at once. Both must renew with the same
        // refresh token without ending the session, and the wait lasts until the token changes and
        // the button is enabled.
        await(() -> !"expired".equals(prefs.getString("access_token", null))
                && main.findViewById(R.id.btn_refresh_account).isEnabled());
        // One more second of wall time, with the looper still pumped, lets a late second load
        // finish before the screen and toast are checked.
        long settle = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settle);
        assertTrue(shown(R.id.account_info_section));
        assertEquals("rd_viewer", text(R.id.tv_username));
        // String.valueOf turns a missing toast into "null", so this also passes when no toast was
        // shown.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Session expired"));
        assertNotNull(prefs.getString("access_token", null));

        // The older manager renews from the same store and keeps the client credentials to renew again.
        com.app.mlounge.managers.RealDebridManager older = new com.app.mlounge.managers.RealDebridManager(main);
        // Two renewals in a row: the second succeeds only if the first kept the client credentials
        // in the store.
        for (int i = 0; i < 2; i++) {
            String[] renewed = new String[1];
            older.refreshAccessToken(new com.app.mlounge.managers.RealDebridManager.TokenCallback() {
                public void onSuccess() { renewed[0] = "ok"; }
                public void onError(String message) { renewed[0] = message; }
                public void onPending() { }
            });
            await(() -> renewed[0] != null);
            assertEquals("ok", renewed[0]);
        }

        RealDebridManager manager = new RealDebridManager(main);
        // File index 2 of this hash is expected to give a link ending in
        // /3/Lighthouse.Keepers.S01E03.mkv. The assertion message is the link itself, shown when
        // the check fails.
        String[] link = unrestrict(manager, LIGHTHOUSE, 2);
        assertEquals(null, link[1]);
        assertTrue(link[0], link[0].endsWith("/3/Lighthouse.Keepers.S01E03.mkv"));
        // A hash the server does not know, with no file index, yields the manager's torrent error
        // text.
        assertEquals("Torrent error: magnet_error", unrestrict(manager, "0123456789abcdef0123456789abcdef01234567", null)[1]);

        main.findViewById(R.id.btn_logout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.login_section));
        // The manager built before sign-out must now refuse with Not logged in.
        assertEquals("Not logged in", unrestrict(manager, LIGHTHOUSE, 0)[1]);
    }

    @Test
    public void premiumizeRefusesUnknownKeyThenSignsInUnrestrictsAndSignsOut() throws Exception {
        open(R.id.nav_premiumize);
        ((TextView) main.findViewById(R.id.et_api_key)).setText("pm-key-wrong");
        main.findViewById(R.id.btn_login).performClick();
        // The login button is disabled while the key is checked, so once it is enabled again the
        // refusal toast is in place.
        await(() -> main.findViewById(R.id.btn_login).isEnabled());
        assertEquals("Failed to validate API key: Not logged in.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.login_section));

        ((TextView) main.findViewById(R.id.et_api_key)).setText(" pm-key-4f2a9c ");
        main.findViewById(R.id.btn_login).performClick();
        await(() -> shown(R.id.account_info_section) && text(R.id.tv_customer_id).equals("7310455"));
        // Waits for the whole account load, which the refresh button marks, before the status and
        // usage fields are read.
        await(() -> main.findViewById(R.id.btn_refresh_account).isEnabled());
        assertEquals("success (Premium)", text(R.id.tv_account_status));
        assertEquals("49 GB", text(R.id.tv_traffic_used));
        assertEquals("1.2 GB", text(R.id.tv_space_used));

        PremiumizeManager manager = new PremiumizeManager(main);
        String[] folder = unrestrict(manager, LIGHTHOUSE, 1);
        // Index 1 of this hash is expected at a path ending /2/…mkv.m3u8. The message joins link
        // and error, so a failure shows whichever arrived.
        assertTrue(folder[0] + folder[1], folder[0].endsWith("/2/Lighthouse.Keepers.S01E02.mkv.m3u8"));
        // For this hash, index 5 is expected to resolve to the /0/ entry.
        assertTrue(unrestrict(manager, SNOWBOUND, 5)[0].endsWith("/0/Snowbound.Express.1995.1080p.WEB.mkv.m3u8"));
        assertEquals("Transfer has no file_id or folder_id. Status: waiting",
                unrestrict(manager, "0123456789abcdef0123456789abcdef01234567", null)[1]);

        main.findViewById(R.id.btn_logout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.login_section));
        assertTrue(!manager.isLoggedIn());
        // After sign-out, checks that an unreachable server keeps a stored key and that a refused
        // key is dropped.
        recheckKeepsKeyUntilRefused(manager, "premiumize_prefs", "pm-key-4f2a9c", "pm-key-wrong");
    }

    @Test
    public void torBoxRefusesUnknownKeyThenSignsInUnrestrictsAndSignsOut() throws Exception {
        open(R.id.nav_torbox);
        ((TextView) main.findViewById(R.id.et_api_key)).setText("tb-unknown");
        main.findViewById(R.id.btn_api_key_login).performClick();
        // The button returns to enabled once validation has ended.
        await(() -> main.findViewById(R.id.btn_api_key_login).isEnabled());
        // The expected toast carries the validation prefix twice and ends with the 403 status.
        assertEquals("Failed to validate API key: Failed to validate API key: 403", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.login_section));

        ((TextView) main.findViewById(R.id.et_api_key)).setText("tb-8d41e0c7");
        main.findViewById(R.id.btn_api_key_login).performClick();
        await(() -> shown(R.id.account_info_section) && text(R.id.tv_email).equals("boxer@example.com"));
        assertEquals("Pro (Premium)", text(R.id.tv_plan));
        assertEquals("Active", text(R.id.tv_subscription));
        assertEquals("359.38 GB", text(R.id.tv_total_downloaded));

        TorBoxManager manager = new TorBoxManager(main);
        String[] largest = unrestrict(manager, SNOWBOUND, null);
        // With no file index, the link is expected to be the /1/ entry of this hash.
        assertTrue(largest[0] + largest[1], largest[0].endsWith("/1/Snowbound.Express.1995.1080p.WEB.mkv"));
        // Added again: the stand-in answers 409 and the manager finds it in the list.
        assertTrue(unrestrict(manager, SNOWBOUND, 0)[0].endsWith("/0/Sample.mkv"));

        main.findViewById(R.id.btn_logout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.login_section));
        assertTrue(!manager.isLoggedIn());
        // Runs the same key-check cycle for this manager's preferences file.
        recheckKeepsKeyUntilRefused(manager, "torbox_prefs", "tb-8d41e0c7", "tb-unknown");
    }
}
