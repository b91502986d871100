/*
 * Robolectric tests for the history and watchlist screens of MainActivity, and for how
 * HistoryAdapter binds its posters. History is seeded with
 * WatchlistDatabaseHelper.saveWatchProgress and the watchlist with its add methods, before the
 * screen opens. A category spinner then chooses what the grid shows, and each row click is checked
 * by the intent it starts. One test makes its history entry by playing a Pluto channel in
 * PlayerActivity. Another taps a live TV row and destroys the screen before the channel link can
 * answer. The helpers read the activity field, so every test sets it before calling them.
 */
package com.app.mlounge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.AdultDetailsActivity;
import com.app.mlounge.AnimeDetailsActivity;
import com.app.mlounge.MainActivity;
import com.app.mlounge.MovieDetailsActivity;
import com.app.mlounge.PlayerActivity;
import com.app.mlounge.R;
import com.app.mlounge.TmdbGridsTest;
import com.app.mlounge.TvShowDetailsActivity;
import com.app.mlounge.adapters.HistoryAdapter;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.LiveTvChannel;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.TvShow;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryWatchlistTest {

    /**
     * Saved as the channel's stream URL, and expected back unchanged as the stream_url when the
     * channel is replayed.
     */
    private static final String WORLD_NEWS = "https://iptv-org.github.io/streams/world-news-1.m3u8";
    private MainActivity activity;

    /**
     * After the selection, the decor view is laid out and the main looper is idled, so the
     * spinner's selection listener has run. The grid then shows the new category before the caller
     * reads it.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a new row view straight from the adapter, with no recycled view, so no layout pass is
     * needed to read it.
     */
    private View row(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call uses up one launch. It
     * fails if that intent is for a different screen.
     */
    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void historyListsEachCategoryNewestFirstAndOpensOrReplays() throws Exception {
        LiveTvTest.setPlayer("internal");
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(RuntimeEnvironment.getApplication());
        // Fight Club is at 3000 of 10000 and Forrest Gump at 6000 of 8000. The 5 ms sleep makes
        // Fight Club strictly older, so Forrest Gump comes first at 75%.
        db.saveWatchProgress("movie_550", "movie", "Fight Club", null, 0, 0, 3000, 10000, null, null, null);
        Thread.sleep(5);
        db.saveWatchProgress("movie_13", "movie", "Forrest Gump", null, 0, 0, 6000, 8000, null, null, null);
        db.saveWatchProgress("tv_1399_s1_e2", "tv", "Game of Thrones", null, 1, 2, 100, 1000, null, null, null);
        db.saveWatchProgress("livetv_World_News_1", "livetv", "World News 1", null, 0, 0, 0, 0, null, null, WORLD_NEWS);
        db.saveWatchProgress("anime_one-piece-100_ep3", "anime", "One Piece", null, 0, 3, 0, 0, "one-piece-100", null, null);
        db.saveWatchProgress("adult_abc", "adult", "Clip", null, 0, 0, 0, 0, null, null, null);
        // Six entries over five types are stored. The adult one stays hidden until the setting
        // allows it, which leaves four spinner categories.
        db.close();

        activity = LiveTvTest.open(R.id.nav_watched);
        GridView grid = activity.findViewById(R.id.history_grid);
        assertEquals(4, ((Spinner) activity.findViewById(R.id.history_category_spinner)).getCount());
        assertEquals("Forrest Gump", text(row(grid, 0), R.id.history_title));
        assertEquals(75, ((ProgressBar) row(grid, 0).findViewById(R.id.history_progress)).getProgress());
        // Row 1 is Fight Club, and the test expects the 550 of its key movie_550 as the movie_id
        // extra.
        row(grid, 1).performClick();
        assertEquals(550, started(MovieDetailsActivity.class).getIntExtra("movie_id", 0));

        // Category 1 is TV, and season 1, episode 2 show as the subtitle "S1 E2"; the show id 1399
        // comes from tv_1399_s1_e2.
        select(R.id.history_category_spinner, 1);
        assertEquals("S1 E2", text(row(grid, 0), R.id.history_subtitle));
        row(grid, 0).performClick();
        assertEquals(1399, started(TvShowDetailsActivity.class).getIntExtra("tv_show_id", 0));

        // Category 2 is live TV. With the internal player set, a click plays the stored stream URL
        // straight away in PlayerActivity.
        select(R.id.history_category_spinner, 2);
        row(grid, 0).performClick();
        assertEquals(WORLD_NEWS, started(PlayerActivity.class).getStringExtra("stream_url"));

        // Category 3 is anime, and the click passes on the anime id "one-piece-100" that was saved
        // with the entry.
        select(R.id.history_category_spinner, 3);
        row(grid, 0).performClick();
        assertEquals("one-piece-100", started(AnimeDetailsActivity.class).getStringExtra("anime_id"));

        // Adult entries only show when the setting lets them.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("show_adult_in_lists", true).commit();
        // The screen is opened again after the setting is committed, and the adult category then
        // appears at spinner index 4.
        activity = LiveTvTest.open(R.id.nav_watched);
        grid = activity.findViewById(R.id.history_grid);
        select(R.id.history_category_spinner, 4);
        row(grid, 0).performClick();
        // The click passes on the video_id "abc" from the key adult_abc.
        assertEquals("abc", started(AdultDetailsActivity.class).getStringExtra("video_id"));
    }

    @Test
    public void plutoChannelPlayedInTheAppsPlayerReplaysFromHistory() throws Exception {
        StubServer.start();
        LiveTvTest.setPlayer("internal");
        activity = LiveTvTest.open(R.id.nav_live_tv);
        GridView channels = activity.findViewById(R.id.live_tv_grid);
        // Six Pluto channels are expected from StubServer before the grid is searched.
        LiveTvTest.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 6);
        int news = 0;
        // Finds the index of "News Now" in the adapter. The loop has no bound, so if the channel
        // were missing it would fail by reading past the end.
        while (!((LiveTvChannel) channels.getAdapter().getItem(news)).getChannelName().equals("News Now")) {
            news++;
        }
        channels.performItemClick(null, news, 0);
        // PlayerActivity is built from the intent that MainActivity started. Calling its
        // onPrepared with a bare MediaPlayer stands for the stream becoming ready, and the full
        // teardown then runs before the history screen is opened.
        ActivityController<PlayerActivity> player =
                Robolectric.buildActivity(PlayerActivity.class, started(PlayerActivity.class)).setup();
        shadowOf((VideoView) player.get().findViewById(R.id.player_view)).getOnPreparedListener()
                .onPrepared(new MediaPlayer());
        player.pause().stop().destroy();

        activity = LiveTvTest.open(R.id.nav_watched);
        select(R.id.history_category_spinner, 2);
        GridView grid = activity.findViewById(R.id.history_grid);
        // Category 2, live TV, is expected to hold the played channel as its newest entry, under
        // its channel name.
        assertEquals("News Now", text(row(grid, 0), R.id.history_title));
        row(grid, 0).performClick();
        assertEquals("https://stitcher.pluto.tv.example/news-now.m3u8",
                started(PlayerActivity.class).getStringExtra("stream_url"));
    }

    @Test
    public void channelLinkAnsweringAfterTheScreenIsGoneIsDropped() throws Exception {
        StubServer.start();
        LiveTvTest.setPlayer("internal");
        // The same link is saved both in history and in the watchlist, so each screen's live TV
        // row leads to it.
        String link = "https://ddl.example/api/link/d1";
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(RuntimeEnvironment.getApplication());
        db.saveWatchProgress("livetv_DDL_Cinema", "livetv", "DDL Cinema", null, 0, 0, 0, 0, null, 1, link);
        db.addLiveTvChannelToWatchlist("DDL Cinema", null, link, "DDL", null, null, null, link);
        db.close();

        // The user taps the channel, then leaves: the screen is destroyed before the link comes.
        for (int screen : new int[] {R.id.nav_watched, R.id.nav_favorites}) {
            // A new activity is built for each screen, so that one can be destroyed straight after
            // the tap, while the link lookup may still be in progress.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            activity = main.get();
            activity.onNavigationItemSelected(
                    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(screen));
            ShadowLooper.idleMainLooper();
            boolean history = screen == R.id.nav_watched;
            // Index 2 is the live TV category in both spinners.
            select(history ? R.id.history_category_spinner : R.id.watchlist_category_spinner, 2);
            GridView grid = activity.findViewById(history ? R.id.history_grid : R.id.watchlist_grid);
            grid.performItemClick(null, 0, 0);
            main.pause().stop().destroy();
        }
        // Idling for two seconds lets any late answer arrive after the activity is gone. The test
        // has no assertion, so it fails only if handling that answer throws.
        TmdbGridsTest.idleFor(2000);
    }

    @Test
    public void watchlistListsEachCategoryAndLongPressRemovesAChannel() {
        LiveTvTest.setPlayer("internal");
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(RuntimeEnvironment.getApplication());
        Movie movie = new Movie();
        movie.setId(550);
        movie.setTitle("Fight Club");
        // One item per category is added. The watchlist spinner order is movies 0, TV 1, live TV
        // 2, anime 3, and the test visits them in the order 0, 1, 3, 2.
        db.addToWatchlist(movie);
        TvShow show = new TvShow();
        show.setId(1399);
        show.setName("Game of Thrones");
        db.addTvShowToWatchlist(show);
        db.addAnimeToWatchlist("one-piece-100", "One Piece", null, "8.9", 1000);
        db.addLiveTvChannelToWatchlist("World News 1", null, WORLD_NEWS, "IPTV Org", null, null, null, WORLD_NEWS);

        activity = LiveTvTest.open(R.id.nav_favorites);
        GridView grid = activity.findViewById(R.id.watchlist_grid);
        assertEquals("Fight Club", text(row(grid, 0), R.id.history_title));
        grid.performItemClick(null, 0, 0);
        assertEquals(550, started(MovieDetailsActivity.class).getIntExtra("movie_id", 0));

        select(R.id.watchlist_category_spinner, 1);
        grid.performItemClick(null, 0, 0);
        assertEquals(1399, started(TvShowDetailsActivity.class).getIntExtra("tv_show_id", 0));

        select(R.id.watchlist_category_spinner, 3);
        grid.performItemClick(null, 0, 0);
        assertEquals("one-piece-100", started(AnimeDetailsActivity.class).getStringExtra("anime_id"));

        select(R.id.watchlist_category_spinner, 2);
        // For a channel the subtitle shows its source, here "IPTV Org".
        assertEquals("IPTV Org", text(row(grid, 0), R.id.history_subtitle));
        grid.performItemClick(null, 0, 0);
        assertEquals(WORLD_NEWS, started(PlayerActivity.class).getStringExtra("stream_url"));
        // The long-press listener is called directly with a null view. The helper opened above
        // then no longer finds the channel, and the empty-list text for live TV is shown.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertFalse(db.isLiveTvChannelInWatchlist("World News 1", "IPTV Org"));
        assertEquals("No live TV channels in watchlist", ((TextView) activity.findViewById(R.id.watchlist_empty)).getText());
        db.close();
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void historyRowRecycledForAnItemWithoutPosterDropsTheEarlierPoster() throws Exception {
        Glide.tearDown(); // a fresh Glide: the one of this class's earlier tests is bound to their application
        // The poster is copied into the cache folder, so the film's poster path is a local file
        // that Glide can load with no network.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "poster.png");
        java.nio.file.Files.copy(StubServer.dataDir().resolve("tmdb-poster.png"), file.toPath());
        WatchlistDatabaseHelper.WatchProgress film = new WatchlistDatabaseHelper.WatchProgress();
        film.title = "Snowbound Express";
        film.posterPath = file.getAbsolutePath();
        WatchlistDatabaseHelper.WatchProgress bare = new WatchlistDatabaseHelper.WatchProgress();
        bare.title = "Fight Club";
        RecyclerView.Adapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(film, film, bare), false, null);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));

        // A row still loading the film's poster is bound to the item without one; a second row loads that poster.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        RecyclerView.ViewHolder other = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(other, 1);
        ImageView loaded = other.itemView.findViewById(R.id.history_poster);
        // Captured while the poster load of the second row is still pending, so a later change
        // shows that the load has finished.
        Drawable placeholder = loaded.getDrawable();
        // Rebinding the first row to the item without a poster is expected to drop its pending
        // load and show an icon at once.
        adapter.bindViewHolder(row, 2);
        ImageView poster = row.itemView.findViewById(R.id.history_poster);
        Drawable icon = poster.getDrawable();
        // Waiting for the second row's poster to arrive gives the first row's dropped load the
        // same time to finish. The idle then delivers any late main-thread result before the
        // drawable is compared.
        LiveTvTest.waitFor(() -> loaded.getDrawable() != placeholder);
        ShadowLooper.idleMainLooper();
        assertSame(icon, poster.getDrawable());
    }
}
