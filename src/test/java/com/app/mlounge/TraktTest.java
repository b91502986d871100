/*
 * Drives the Trakt screen of MainActivity under Robolectric, with StubServer started before each
 * test to answer the HTTP calls made by the app and by this class. setUp clears the TraktManager
 * and WatchlistSyncManager singletons, builds the activity and selects the Trakt drawer item.
 * signIn walks the device-code flow on screen and answers the code through approve, while trakt
 * asks the API directly whether a token still works. The first test follows sign-in, account
 * display, watchlist import and sign-out. The second follows a denied code, a token refresh and
 * watchlist changes made through the refreshed token.
 */
package com.app.mlounge;

import static com.app.mlounge.DebridServicesTest.approve;
import static com.app.mlounge.DebridServicesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.managers.TraktManager;
import com.app.mlounge.managers.WatchlistSyncManager;
import com.app.mlounge.models.Movie;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Trakt: device sign-in from the drawer, account, import, refresh, watchlist sync, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class TraktTest {

    /**
     * Kept alongside the activity so signIn can push this same activity through pause, stop,
     * restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        stubs.StubServer.start();
        // Both managers hold a static instance, so without this reset a manager built in an
        // earlier test, with its context and state, would carry into this one.
        ReflectionHelpers.setStaticField(TraktManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WatchlistSyncManager.class, "instance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The drawer item is selected by calling the listener directly, and the looper is idled so
        // the Trakt views exist before any test looks them up.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_trakt_tv));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Casts without checking, so the id must belong to a TextView in the current layout.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as not shown.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the tests read the tokens the app stored in this file.
        return main.getSharedPreferences("trakt_prefs", 0);
    }

    /** Starts the device flow from the button and answers it on the stand-in's activation page. */
    private void signIn(String user, boolean deny) throws Exception {
        main.findViewById(R.id.btn_trakt_login).performClick();
        // The user code comes back asynchronously, so the wait requires a non-empty code and not
        // just the visible pending section.
        await(() -> shown(R.id.trakt_auth_pending_section) && !text(R.id.tv_trakt_user_code).isEmpty());
        assertEquals("https://trakt.tv/activate", text(R.id.tv_trakt_verification_url));
        // Back from the browser before answering, the screen still shows the pending code.
        main.findViewById(R.id.btn_trakt_open_browser).performClick();
        // Leaving for the browser and coming back restarts the activity, and the next assertion
        // requires the pending section to survive that.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.trakt_auth_pending_section));
        // The code is read from the screen, so approve answers the exact code the app received,
        // and deny=1 refuses it instead of granting it.
        assertEquals(200, approve("https://trakt.tv/activate", "user_code=" + text(R.id.tv_trakt_user_code)
                + "&username=" + user + (deny ? "&deny=1" : "")));
    }

    /** The stand-in's answer to an authenticated GET: status, then body. */
    private static String trakt(String path, String token) throws Exception {
        // Sends the version and key headers plus the bearer token, so the status says only whether
        // that token is still accepted.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.trakt.tv/" + path).openConnection();
        c.setRequestProperty("trakt-api-version", "2");
        c.setRequestProperty("trakt-api-key", "YOUR_TRAKT_CLIENT_ID");
        c.setRequestProperty("Authorization", "Bearer " + token);
        int code = c.getResponseCode();
        // For a status of 400 or more, getInputStream throws, so the body is read from the error
        // stream instead, giving results such as "401 " followed by the body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signInShowsAccountImportsWatchlistAndSignOutRevokes() throws Exception {
        // A local movie Trakt does not hold is seeded first, so the import can be seen removing
        // it.
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(main);
        Movie local = new Movie();
        local.setId(1003);
        local.setTitle("A Lantern for Noelle");
        db.addToWatchlist(local);

        signIn("couch_critic", false);
        await(() -> shown(R.id.trakt_account_info_section) && text(R.id.tv_trakt_username).equals("@couch_critic"));
        assertEquals("Casey Critic", text(R.id.tv_trakt_display_name));
        assertEquals("VIP EP", text(R.id.tv_trakt_account_type));
        // The two stored values must differ by exactly 7776000000, and a token signed in just now
        // must not yet need refreshing.
        long expiry = prefs().getLong("token_expiry", 0), created = prefs().getLong("created_at", 0);
        assertEquals(7776000000L, expiry - created);
        assertFalse(TraktManager.getInstance(main).needsTokenRefresh());

        // The import adds Trakt's titles (details from TMDB) and drops the local one Trakt doesn't hold.
        await(() -> db.isInWatchlist(1022) && db.isInWatchlist(1023) && db.isTvShowInWatchlist(2002));
        // Removal is awaited separately because it may finish after the additions.
        await(() -> !db.isInWatchlist(1003));
        // Reading element 0 relies on 2002 being the only TV show in the watchlist.
        assertEquals("The Copper Valley", db.getAllWatchlistTvShows().get(0).getName());
        db.close();

        String token = prefs().getString("access_token", null);
        // Proves the token works before sign-out, so the later 401 can only come from sign-out.
        assertTrue(trakt("users/settings", token).startsWith("200 "));
        main.findViewById(R.id.btn_trakt_logout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.trakt_login_section));
        // Revocation happens asynchronously, and the checked exception from trakt is rethrown as
        // an AssertionError because BooleanSupplier cannot throw it.
        await(() -> {
            try {
                return trakt("users/settings", token).startsWith("401 ");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void deniedCodeEndsFlowThenRefreshAndWatchlistChangesReachTrakt() throws Exception {
        signIn("quiet_viewer", true);
        // A denied code must end the flow, returning the login section and showing the failure
        // message in a toast.
        await(() -> shown(R.id.trakt_login_section));
        assertEquals("Authorization failed: Authorization denied by user", ShadowToast.getTextOfLatestToast());

        // Signing in again on the same activity shows the flow can start over after a denial.
        signIn("quiet_viewer", false);
        await(() -> shown(R.id.trakt_account_info_section) && text(R.id.tv_trakt_username).equals("@quiet_viewer"));
        assertEquals("quiet_viewer", text(R.id.tv_trakt_display_name));
        assertEquals("Free (Private)", text(R.id.tv_trakt_account_type));

        String old = prefs().getString("access_token", null);
        // One-element arrays let the callbacks store a result, because locals captured by an
        // anonymous class or lambda must be effectively final.
        String[] result = new String[1];
        TraktManager.getInstance(main).refreshAccessToken(new TraktManager.TokenCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onPending() { result[0] = "pending"; }
            public void onError(String message) { result[0] = message; }
        });
        // Any of the three callbacks ends the wait, and only onSuccess leaves "ok" for the
        // assertion.
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        String token = prefs().getString("access_token", null);
        assertNotEquals(old, token);
        // The refresh must both store a new token and make the old one answer 401.
        assertTrue(trakt("users/settings", old).startsWith("401 "));

        // Add and remove go through the client of the refreshed token.
        WatchlistSyncManager sync = WatchlistSyncManager.getInstance(main);
        String[] done = new String[1];
        Movie movie = new Movie();
        movie.setId(1024);
        movie.setTitle("Quiet Orbit");
        // The boolean return only says the request was accepted; the outcome arrives later through
        // the callback, and "true null" means success with a null message.
        assertTrue(sync.addMovieToWatchlist(movie, (success, message) -> done[0] = success + " " + message));
        await(() -> done[0] != null);
        assertEquals("true null", done[0]);
        assertTrue(trakt("sync/watchlist/movies", token).contains("\"tmdb\":1024"));

        // Cleared before each call so the wait sees this call's callback rather than the previous
        // result.
        done[0] = null;
        assertTrue(sync.removeMovieFromWatchlist(1024, (success, message) -> done[0] = success + " " + message));
        await(() -> done[0] != null);
        // The exact body "[]" shows the remove left the movie watchlist empty.
        assertEquals("200 []", trakt("sync/watchlist/movies", token));

        done[0] = null;
        movie.setId(1030);
        // The same Movie object is reused with id 1030; the call is still accepted, but the
        // callback reports failure with the message below.
        assertTrue(sync.addMovieToWatchlist(movie, (success, message) -> done[0] = success + " " + message));
        await(() -> done[0] != null);
        assertEquals("false Movie not found on Trakt", done[0]);
    }
}
