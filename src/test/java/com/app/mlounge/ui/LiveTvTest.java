/*
 * Robolectric tests for the live TV screen, plus the static helpers waitFor, setPlayer and open
 * that the other UI tests reuse. Each test starts StubServer and opens MainActivity on the live TV
 * item. It then polls until the grid adapter holds the expected channel names from the chosen
 * source. The filter helper drives the filter dialog, and the tests cover sorting and filtering,
 * playing in the internal and an external player with Vavoo links resolved first, and the
 * long-press watchlist toggle. The last test also checks that the screen reloads after a fragment
 * back-stack pop.
 */
package com.app.mlounge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.app.mlounge.MainActivity;
import com.app.mlounge.PlayerActivity;
import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.LiveTvChannel;
import com.app.mlounge.ui.livetv.LiveTvFilterDialogFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the channel sources load from StubServer.
        StubServer.start();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, () -> "");
    }

    static void waitFor(BooleanSupplier done, java.util.function.Supplier<String> state) throws InterruptedException {
        // Polls at most 400 times with a 50 ms sleep, about 20 seconds in all. Each round idles
        // the main looper, so results posted from background threads are delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle, then the assertion; the state supplier gives the failure message, such as
        // the current names and error text in waitForNames.
        ShadowLooper.idleMainLooper();
        assertTrue(state.get(), done.getAsBoolean());
    }

    /**
     * Writes default_player into app_settings: "internal" or a player's package name, as these
     * tests use. commit writes at once, so the next screen reads the new value.
     */
    static void setPlayer(String player) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putString("default_player", player).commit();
    }

    /**
     * Builds a new, fully set-up MainActivity on each call and selects the menu item the way a
     * drawer tap would. Idling then lets the fragment transaction run before the caller reads
     * views.
     */
    static MainActivity open(int navId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        ShadowLooper.idleMainLooper();
        return main;
    }

    private GridView grid() {
        return activity.findViewById(R.id.live_tv_grid);
    }

    /**
     * Channel names in adapter order; the order is what waitForNames compares.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            names.add(((LiveTvChannel) grid().getAdapter().getItem(i)).getChannelName());
        }
        return names;
    }

    private void waitForNames(String... expected) throws InterruptedException {
        waitFor(() -> grid().getAdapter() != null && names().equals(Arrays.asList(expected)),
                () -> names() + " " + ((TextView) activity.findViewById(R.id.error_text)).getText());
    }

    /**
     * Gives -1 when the name is absent, which is why the waits check for >= 0.
     */
    private int position(String name) {
        return names().indexOf(name);
    }

    /** Picks a source and a letter (null: "All Channels") in the filter dialog and applies them. */
    @SuppressWarnings("unchecked")
    private void filter(String source, String letter) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        LiveTvFilterDialogFragment dialog = (LiveTvFilterDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("live_tv_filter_dialog");
        View root = dialog.getDialog().getWindow().getDecorView();
        Spinner sources = root.findViewById(R.id.source_spinner);
        sources.setSelection(((ArrayAdapter<String>) sources.getAdapter()).getPosition(source));
        // Reset is clicked after the source is picked and before any letter, so with a null letter
        // the list is left at "All Channels".
        root.findViewById(R.id.reset_button).performClick();
        if (letter != null) {
            Spinner letters = root.findViewById(R.id.filter_spinner);
            letters.setSelection(((ArrayAdapter<String>) letters.getAdapter()).getPosition(letter));
        }
        root.findViewById(R.id.apply_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playlistIsSortedAndFilteredByLetterSourceAndSearch() throws Exception {
        activity = open(R.id.nav_live_tv);
        // Pluto TV is the default source; the blank name is dropped, "#Trending" kept.
        waitForNames("#Trending", "24/7 Comedy", "action movies", "Bob Ross Painting", "Cartoon Classics", "News Now");

        // The numbers-and-symbols choice keeps names that start with something other than a
        // letter: "#Trending" and "24/7 Comedy". The sort ignores case, which puts "action movies"
        // before "Bob Ross Painting".
        filter("Pluto TV", "# (Numbers & Symbols)");
        waitForNames("#Trending", "24/7 Comedy");
        filter("Pluto TV", "B");
        waitForNames("Bob Ross Painting");

        // Xumo drops "18+", "#..." and blank names.
        filter("Xumo TV", null);
        waitForNames("Drama Hub", "Xumo Free Movies");

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query is not submitted, and it filters only the Xumo list already shown, leaving the
        // one name that contains "drama".
        search.setQuery("drama", false);
        waitForNames("Drama Hub");
    }

    @Test
    public void channelsPlayInTheChosenPlayerAndVavooIsResolvedFirst() throws Exception {
        setPlayer("internal");
        activity = open(R.id.nav_live_tv);
        waitFor(() -> grid().getAdapter() != null && position("News Now") >= 0);
        grid().performItemClick(null, position("News Now"), 0);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals("https://stitcher.pluto.tv.example/news-now.m3u8", played.getStringExtra("stream_url"));
        // The content id replaces the space in "News Now" with an underscore, after the "livetv_"
        // prefix.
        assertEquals("livetv_News_Now", played.getStringExtra("content_id"));

        filter("Vavoo", null);
        waitForNames("9 Movies", "Calcio Uno", "Sport Eins");
        grid().performItemClick(null, position("Sport Eins"), 0);
        // Vavoo links are resolved before playback, so the started activity shows up only after
        // that lookup completes.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        played = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://cdn.vavoo.example/hls/de-101.m3u8", played.getStringExtra("stream_url"));
        Bundle headers = played.getBundleExtra("stream_headers");
        assertEquals("VAVOO/2.6", headers.getString("User-Agent"));
        assertEquals("https://vavoo.example/", headers.getString("Referer"));
        // The resolved stream URL is played, while the page link is kept as live_tv_links_url.
        assertEquals("https://vavoo.example/play/de-101", played.getStringExtra("live_tv_links_url"));

        // An external player gets the headers as name/value pairs, and the channel goes to history.
        setPlayer("org.videolan.vlc");
        grid().performItemClick(null, position("Calcio Uno"), 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals("org.videolan.vlc", played.getPackage());
        assertEquals("https://cdn.vavoo.example/hls/it-205.m3u8", played.getDataString());
        // For an external player, the headers come as a flat array of name and value, not as a
        // Bundle.
        assertEquals(Arrays.asList("User-Agent", "VAVOO/2.6"), Arrays.asList(played.getStringArrayExtra("headers")));
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(activity);
        // The newest live TV history entry is expected to be the channel just played. It stores
        // the play page as linksUrl rather than the resolved stream URL.
        WatchlistDatabaseHelper.WatchProgress entry = db.getWatchHistory("livetv", 5).get(0);
        assertEquals("Calcio Uno", entry.title);
        assertEquals("https://vavoo.example/play/it-205", entry.linksUrl);
        db.close();
    }

    @Test
    public void longPressTogglesTheWatchlistAndTheScreenReloadsFromTheBackStack() throws Exception {
        activity = open(R.id.nav_live_tv);
        waitFor(() -> grid().getAdapter() != null && position("News Now") >= 0);
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(activity);
        // Each long press is made on a new row view from the adapter; the first one adds the
        // channel and the second removes it.
        grid().getAdapter().getView(position("News Now"), null, grid()).performLongClick();
        assertTrue(db.isLiveTvChannelInWatchlist("News Now", "Pluto TV"));
        Thread.sleep(1100);
        grid().getAdapter().getView(position("News Now"), null, grid()).performLongClick();
        assertFalse(db.isLiveTvChannelInWatchlist("News Now", "Pluto TV"));
        db.close();

        FragmentManager fm = activity.getSupportFragmentManager();
        // Replacing the content fragment and then popping the back stack brings the live TV screen
        // back. The wait checks that its grid is found and filled again.
        fm.beginTransaction().replace(R.id.nav_host_fragment_content_main, new Fragment()).addToBackStack(null).commit();
        ShadowLooper.idleMainLooper();
        fm.popBackStack();
        ShadowLooper.idleMainLooper();
        waitFor(() -> grid() != null && grid().getAdapter() != null && position("News Now") >= 0);
    }
}
