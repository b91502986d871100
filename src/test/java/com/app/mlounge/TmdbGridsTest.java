/*
 * Tests the movie and TV show grids in MainActivity against stubs.StubServer: paging on scroll,
 * search, the filter dialog and a list gathered from several pages. Each test starts the server
 * and then builds a fresh MainActivity. search submits a query through the toolbar's SearchView,
 * and filter opens a dialog by its tag and picks spinner items by their text. waitUntil and
 * idleFor are also used by TmdbDetailsTest; they mix Robolectric looper idling with real sleeps
 * because answers arrive on other threads.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.models.Movie;
import com.app.mlounge.models.TvShow;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TmdbGridsTest {

    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        stubs.StubServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void moviesPageOnScrollSearchWithoutBrowsePagesAndFilter() {
        GridView grid = main.findViewById(R.id.movies_grid);
        // A first page holds 20 titles. Selecting position 19, the last one, is expected to load
        // the next page; 30 in all means the second page adds 10.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
        grid.setSelection(19);
        waitUntil(() -> grid.getAdapter().getCount() == 30);
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            ids.add(((Movie) grid.getAdapter().getItem(i)).getId());
        }
        // 30 distinct ids show the second page repeated none of the first.
        assertEquals(30, ids.size());

        // 30 titles hold an "e": the search shows its first page, and scrolling adds no popular page
        search("e");
        waitUntil(() -> "Found 30 movies".equals(ShadowToast.getTextOfLatestToast()));
        // Selecting the last item while search results are shown must not append a page, so the
        // count stays at 20 after a second of idling.
        grid.setSelection(19);
        idleFor(1000);
        assertEquals(20, grid.getAdapter().getCount());

        search("zzz");
        waitUntil(() -> "No movies found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());

        filter("filter_dialog", "Drama", "1998");
        // Waits for the grid to be visible again after the empty result and to hold exactly one
        // match.
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 1);
        assertEquals("The Tinsel Thief", ((Movie) grid.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void tvShowsPageOnScrollFilterAndSearch() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_tv_shows));
        waitUntil(() -> main.findViewById(R.id.tv_shows_grid) != null);
        GridView grid = main.findViewById(R.id.tv_shows_grid);
        waitUntil(() -> grid.getAdapter().getCount() == 20);
        grid.setSelection(19);
        // For TV shows the second page adds 3, giving 23.
        waitUntil(() -> grid.getAdapter().getCount() == 23);

        filter("tv_filter_dialog", "Comedy", "2002");
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("The Quiet Bureau", ((TvShow) grid.getAdapter().getItem(0)).getName());

        search("valley");
        waitUntil(() -> "Found 1 TV shows".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The Copper Valley", ((TvShow) grid.getAdapter().getItem(0)).getName());
    }

    @Test
    public void searchesShowOnlyTheirOwnResultsAndLeavingBeforeTheirAnswerIsSafe() {
        // Movies: the screen is left before the search's answer comes.
        GridView movies = main.findViewById(R.id.movies_grid);
        waitUntil(() -> movies.getAdapter() != null && movies.getAdapter().getCount() == 20);
        search("e");
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_tv_shows));
        // The clock moves on, so the left screen is taken down.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitUntil(() -> main.findViewById(R.id.tv_shows_grid) != null);
        GridView grid = main.findViewById(R.id.tv_shows_grid);
        waitUntil(() -> grid.getAdapter().getCount() == 20);

        // TV shows: a search started while the next page loads shows its own result alone.
        grid.setSelection(19);
        // The next page has been requested but not answered when the search starts; after the
        // extra idle only the single match is left, so the late page did not append.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        search("valley");
        waitUntil(() -> "Found 1 TV shows".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(500);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("The Copper Valley", ((TvShow) grid.getAdapter().getItem(0)).getName());

        // TV shows: the screen is left before the search's answer comes.
        search("quiet");
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_movies));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitUntil(() -> main.findViewById(R.id.movies_grid) != null
                && ((GridView) main.findViewById(R.id.movies_grid)).getAdapter().getCount() == 20);
        // The last idle lets the late "quiet" answer arrive after the TV screen is gone; the test
        // passes if nothing throws.
        idleFor(500);
    }

    @Test
    public void christmasListGathersAllItsPages() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_xmas_movies));
        // 21 titles are expected; the assertion below requires ids 1001 and 1021 to be among them.
        waitUntil(() -> main.findViewById(R.id.movies_grid) != null
                && main.findViewById(R.id.movies_grid).getVisibility() == View.VISIBLE
                && ((GridView) main.findViewById(R.id.movies_grid)).getAdapter().getCount() == 21);
        Adapter adapter = ((GridView) main.findViewById(R.id.movies_grid)).getAdapter();
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((Movie) adapter.getItem(i)).getId());
        }
        assertTrue(ids.contains(1001) && ids.contains(1021) && ids.size() == 21);
    }

    private void search(String query) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, not only typing it.
        searchView.setQuery(query, true);
    }

    /** Opens the screen's filter dialog from the toolbar, picks a genre and a year, applies. */
    private void filter(String tag, String genre, String year) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        select(dialog.getDialog().findViewById(R.id.genre_spinner), genre);
        select(dialog.getDialog().findViewById(R.id.year_spinner), year);
        dialog.getDialog().findViewById(R.id.apply_button).performClick();
    }

    private static void select(Spinner spinner, String item) {
        // Items are compared with equals against the adapter's entries, so the text must match
        // exactly; if no entry matches, the test fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        fail("no " + item);
    }

    static void waitUntil(BooleanSupplier condition) {
        // The limit is 30 s of real time; each turn idles the looper and sleeps 50 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idleFor(50);
        }
    }

    /**
     * Idles before and after the sleep: the first idle runs what is already queued, the sleep
     * gives other threads time to post their answers, and the second idle delivers them.
     */
    public static void idleFor(long ms) {
        ShadowLooper.idleMainLooper();
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
        ShadowLooper.idleMainLooper();
    }
}
