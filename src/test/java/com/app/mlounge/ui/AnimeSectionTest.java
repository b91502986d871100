/*
 * Tests the anime section: the home list and listing paging in MainActivity, search and its
 * paging, status and language filters, removal of 18+ rated titles, leaving screens before answers
 * arrive, AnimeDetailsActivity's facts, episodes, links and watchlist, and row recycling in
 * AnimeEpisodeAdapter. It also holds the shared helpers, and AdultSectionTest imports await. Most
 * checks poll with await while StubServer, started before each test, answers the requests.
 */
package com.app.mlounge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.AnimeDetailsActivity;
import com.app.mlounge.LinksActivity;
import com.app.mlounge.MainActivity;
import com.app.mlounge.R;
import com.app.mlounge.TmdbGridsTest;
import com.app.mlounge.adapters.AnimeEpisodeAdapter;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.Anime;
import com.app.mlounge.models.AnimeEpisode;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnimeSectionTest {

    @Before
    public void startStandIns() throws Exception {
        StubServer.start();
    }

    /**
     * Runs up to 600 rounds of 50 ms looper time plus a 50 ms sleep, about 30 seconds of wall
     * clock. A final idle handles anything still queued before the last check, which fails with
     * "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            // Frames (layout, and with it the grid's scroll callback) run only as the clock moves on.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Casts every adapter item to Anime, and is static so other tests can read the grid the same
     * way.
     */
    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Anime) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void search(MainActivity main, String query) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    @Test
    public void homeListThenSearchPagesAndFiltersReachTheServiceConverted() throws Exception {
        MainActivity main = LiveTvTest.open(R.id.nav_anime);
        GridView grid = main.findViewById(R.id.anime_grid);

        // Home: most popular first, the 18+ rated one dropped; paging then appends the listing.
        await(() -> grid.getAdapter().getCount() >= 5 && names(grid).get(0).equals("Lost Compass"));
        assertEquals(Arrays.asList("Lost Compass", "River of Echoes", "Paper Lantern Road", "Winter Orchestra",
                "Starfall Academy"), names(grid).subList(0, 5));
        // The listing arrives after the home list, so this waits for a title only the listing
        // contains.
        await(() -> names(grid).contains("Harbor Signal"));
        // The listing's first page follows the home list, whichever answer comes first.
        assertEquals(Arrays.asList("Starfall Academy", "Paper Lantern Road", "Iron Meadow", "Cloud Bakery"),
                names(grid).subList(5, 9));
        // The 18+ rated title is left out of both the home list and the listing.
        assertFalse(names(grid).contains("Midnight Ledger"));

        // Search: the first page of four, then scrolling brings its next page.
        search(main, "friends");
        await(() -> "Found 4 animes".equals(ShadowToast.getTextOfLatestToast()));
        // The count of 6 is the 4 found plus 2 from the next page, with no explicit selection,
        // because the scroll callback runs during layout as await moves the clock.
        await(() -> grid.getAdapter().getCount() == 6);
        assertEquals(Arrays.asList("Starfall Academy", "Paper Lantern Road", "Cloud Bakery", "Tiny Knights",
                "Winter Orchestra", "Lost Compass"), names(grid));

        // Filter: status and language labels reach the API converted, for the listing and the search.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("anime_filter_dialog");
        View view = dialog.getDialog().findViewById(R.id.apply_button).getRootView();
        ((Spinner) view.findViewById(R.id.status_spinner)).setSelection(1);
        ((Spinner) view.findViewById(R.id.language_spinner)).setSelection(3);
        view.findViewById(R.id.apply_button).performClick();
        // The filtered listing must be exactly these two titles, replacing the earlier search
        // results.
        await(() -> names(grid).equals(Arrays.asList("Starfall Academy", "Winter Orchestra")));
        search(main, "school");
        await(() -> "Found 2 animes".equals(ShadowToast.getTextOfLatestToast()));
        // The grid must stay visible after searching with a filter in place.
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void searchDropsThe18PlusRatedAndLeavingBeforeItsAnswerIsSafe() throws Exception {
        MainActivity main = LiveTvTest.open(R.id.nav_anime);
        GridView grid = main.findViewById(R.id.anime_grid);
        await(() -> grid.getAdapter().getCount() >= 5);

        // "mystery" finds Midnight Ledger, rated 18+, and Harbor Signal: only the latter is shown.
        search(main, "mystery");
        // With one result, the toast uses the singular "anime".
        await(() -> "Found 1 anime".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Harbor Signal"), names(grid));

        // The screen is left before the search's answer comes; the next screen loads unharmed.
        search(main, "friends");
        // Navigating away straight after submitting leaves the "friends" search unanswered while
        // the movies screen loads.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_movies));
        await(() -> main.findViewById(R.id.movies_grid) != null
                && ((GridView) main.findViewById(R.id.movies_grid)).getAdapter().getCount() == 20);
        // The extra idle time lets the late search answer arrive during this test, so any failure
        // in handling it shows up here.
        TmdbGridsTest.idleFor(500);
    }

    @Test
    public void detailsShowFactsAndRecommendationsAnEpisodeOpensLinksAndWatchlistToggles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class)
                .putExtra("anime_id", "winter-orchestra-109").putExtra("anime_name", "Winter Orchestra");
        AnimeDetailsActivity activity = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.anime_status);
        // The details load asynchronously, and the status text is the signal that they are bound.
        await(() -> status.getText().toString().equals("Currently Airing"));
        assertEquals("Fuyu no Gakudan", ((TextView) activity.findViewById(R.id.anime_japanese_title)).getText().toString());
        assertEquals("TV • 8 Episodes • 24m", ((TextView) activity.findViewById(R.id.anime_subtitle)).getText().toString());
        assertEquals("Music, School, Drama", ((TextView) activity.findViewById(R.id.anime_genres)).getText().toString());
        assertEquals("Aki Fuyu, Hana Seki", ((TextView) activity.findViewById(R.id.anime_cast)).getText().toString());
        LinearLayout recommended = activity.findViewById(R.id.recommended_anime_container);
        assertEquals(4, recommended.getChildCount());
        assertEquals("Starfall Academy", ((TextView) recommended.getChildAt(0).findViewById(R.id.anime_title)).getText().toString());

        activity.findViewById(R.id.btn_play).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.episodes_recycler).getRootView();
        RecyclerView episodes = dialog.findViewById(R.id.episodes_recycler);
        // Requires more than one laid-out child as well as 8 items, so that getChildAt(1) below
        // exists.
        await(() -> episodes.getAdapter().getItemCount() == 8 && episodes.getChildCount() > 1);
        // The second row maps to episode number 2, whose episode id ends in ep=5002.
        episodes.getChildAt(1).performClick();
        Intent links = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LinksActivity.class.getName(), links.getComponent().getClassName());
        assertEquals("winter-orchestra-109?ep=5002", links.getStringExtra("episode_id"));
        assertEquals(2, links.getIntExtra("episode_number", 0));
        assertEquals("anime", links.getStringExtra("media_type"));
        assertEquals("Winter Orchestra", links.getStringExtra("movie_title"));

        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(activity);
        activity.findViewById(R.id.btn_watchlist).performClick();
        assertTrue(db.isAnimeInWatchlist("winter-orchestra-109"));
        // The stored entry keeps the episode total of 8 that the subtitle shows.
        assertEquals(8, db.getAllWatchlistAnime().get(0).getEpisodes().getTotalEpisodes());
        activity.findViewById(R.id.btn_watchlist).performClick();
        assertFalse(db.isAnimeInWatchlist("winter-orchestra-109"));
        db.close();
    }

    @Test
    public void detailsClosedBeforeTheAnswerDropsIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class)
                .putExtra("anime_id", "winter-orchestra-109");
        // The screen is left at once, before the stand-in answers; an open screen then asks the same,
        // and once it is answered, the closed screen's answer has come too.
        Robolectric.buildActivity(AnimeDetailsActivity.class, intent).create().destroy();
        AnimeDetailsActivity open = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        TextView status = open.findViewById(R.id.anime_status);
        await(() -> status.getText().toString().equals("Currently Airing"));
        // The idle time lets the destroyed screen's answer arrive within this test, so mishandling
        // it after destroy would fail here.
        TmdbGridsTest.idleFor(500);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void episodeRowRecycledForAnEpisodeWithoutIdHidesTheEarlierProgress() {
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(RuntimeEnvironment.getApplication());
        // Stores progress of 500 out of 1000 under the key for episode 1 of lost-compass-110, so
        // the first row has saved progress to show.
        db.saveWatchProgress("anime_lost-compass-110?ep=5001_1_1", "anime", "Lost Compass", null, 1, 1, 500, 1000,
                "lost-compass-110", null, null);
        db.close();
        // The second episode's JSON has no episodeId, so Gson leaves that field null.
        Gson gson = new Gson();
        // The raw type lets bindViewHolder accept the holder created here without generic casts.
        RecyclerView.Adapter adapter = new AnimeEpisodeAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                gson.fromJson("{\"number\":1,\"episodeId\":\"lost-compass-110?ep=5001\"}", AnimeEpisode.class),
                gson.fromJson("{\"number\":2}", AnimeEpisode.class)), null);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // A single holder is bound twice to mimic RecyclerView reusing a row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        ProgressBar progress = row.itemView.findViewById(R.id.episode_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        adapter.bindViewHolder(row, 1);
        // Binding the episode with no id must hide the progress bar rather than keep the value
        // shown for episode 1.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void unknownAnimeShowsTheError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class)
                .putExtra("anime_id", "no-such-anime");
        AnimeDetailsActivity activity = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        TextView error = activity.findViewById(R.id.error_text);
        // The error text carries the HTTP status, here 404 for an id the server does not know.
        await(() -> error.getText().toString().equals("Failed to load anime details (Code: 404)"));
    }
}
