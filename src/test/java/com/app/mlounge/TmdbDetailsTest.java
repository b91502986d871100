/*
 * Tests the movie and TV show details screens against stubs.StubServer, which is started before
 * each test. Both screens fill their views from asynchronous loads, so each test polls with
 * TmdbGridsTest.waitUntil before it asserts. The default locale selects which certification is
 * shown; it is restored after each test because Locale.setDefault changes it for the whole JVM.
 * Tests follow clicks into the intents they start and the watchlist toggle, and check that a
 * screen closed before its answers arrive leaves a later screen working.
 */
package com.app.mlounge;

import static com.app.mlounge.TmdbGridsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.managers.WatchlistSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TmdbDetailsTest {

    /**
     * JUnit creates a new instance for each test, so this holds the locale in force before that
     * test changed it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startStubs() throws Exception {
        stubs.StubServer.start();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void movieShowsFactsBritishCertificationCreditsSimilarAndStartsLinksAndKeepsWatchlist() {
        // The UK locale is expected to select the British certification "12A".
        Locale.setDefault(Locale.UK);
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class,
                new Intent().putExtra("movie_id", 1022)).setup().get();
        LinearLayout similar = details.findViewById(R.id.similar_movies_container);
        // Waits for three views filled by different requests, since their answers can arrive in
        // any order.
        waitUntil(() -> text(details, R.id.movie_director).length() > 0 && similar.getChildCount() > 0
                && text(details, R.id.movie_certification).length() > 0);
        assertEquals("The Glass Harbor", text(details, R.id.movie_title));
        // An 89-minute runtime is expected to read "1h 29m", since 89 = 60 + 29.
        assertTrue(text(details, R.id.movie_subtitle).endsWith("2000  \u25cf  \u23f1\ufe0f 1h 29m"));
        assertEquals("12A", text(details, R.id.movie_certification));
        assertEquals("Mara Sato", text(details, R.id.movie_director));
        assertEquals("Lena Baptiste, Clara Sato, Milo Novak, Felix Okafor, Viktor Fischer",
                text(details, R.id.movie_cast));
        assertEquals("Adventure, Crime", text(details, R.id.movie_genres));

        // Clicking the first similar card opens another MovieDetailsActivity, whose movie_title
        // extra must match the card's text.
        similar.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((TextView) similar.getChildAt(0).findViewById(R.id.movie_title)).getText(),
                next.getStringExtra("movie_title"));

        // download_button is expected to start LinksActivity in download mode, with the ids, the
        // year and a full poster URL.
        details.findViewById(R.id.download_button).performClick();
        Intent links = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(LinksActivity.class.getName(), links.getComponent().getClassName());
        assertEquals(1022, links.getIntExtra("movie_id", 0));
        assertEquals("movie", links.getStringExtra("media_type"));
        assertEquals("tt9001022", links.getStringExtra("imdb_id"));
        assertEquals(2000, links.getIntExtra("movie_year", 0));
        assertEquals("https://image.tmdb.org/t/p/w500/p1022.jpg", links.getStringExtra("poster_path"));
        assertTrue(links.getBooleanExtra("download_mode", false));

        // The button goes through the app's WatchlistSyncManager, which keeps its own database helper
        WatchlistDatabaseHelper db = WatchlistSyncManager.getInstance(details).getDbHelper();
        // Two clicks add and then remove the movie. The state is read through the manager's
        // helper, the same one the button writes through.
        details.findViewById(R.id.watchlist_button).performClick();
        assertTrue(db.isInWatchlist(1022));
        details.findViewById(R.id.watchlist_button).performClick();
        assertFalse(db.isInWatchlist(1022));
    }

    @Test
    public void tvShowPlayPicksSeasonAndEpisodeForLinks() {
        // The US locale is expected to select "TV-PG".
        Locale.setDefault(Locale.US);
        TvShowDetailsActivity details = Robolectric.buildActivity(TvShowDetailsActivity.class,
                new Intent().putExtra("tv_show_id", 2002)).setup().get();
        waitUntil(() -> text(details, R.id.tv_show_subtitle).length() > 0
                && text(details, R.id.tv_show_cast).length() > 0
                && text(details, R.id.tv_show_certification).equals("TV-PG"));
        // The subtitle joins the year range, season count and episode count with bullets; 9
        // episodes is the 4 of the first season plus the 5 of the second, as loaded below.
        assertEquals("2002-2003 \u2022 2 Seasons \u2022 9 Episodes", text(details, R.id.tv_show_subtitle));
        assertEquals("TV-PG", text(details, R.id.tv_show_certification));
        assertEquals("Greta Moreau", text(details, R.id.tv_show_creator));

        details.findViewById(R.id.btn_play).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView seasons = picker.findViewById(R.id.seasons_recycler);
        RecyclerView episodes = picker.findViewById(R.id.episodes_recycler);
        // The picker opens on the first season, with its 4 episodes loaded.
        waitUntil(() -> seasons.getChildCount() == 2 && episodes.getAdapter().getItemCount() == 4);
        // Choosing the second season reloads 5 episodes; the row at position 1 is episode 2, so
        // the links intent carries season 2, episode 2.
        seasons.getChildAt(1).performClick();
        waitUntil(() -> episodes.getAdapter().getItemCount() == 5 && episodes.getChildCount() > 1);
        assertEquals("Low Tide", ((TextView) episodes.getChildAt(1).findViewById(R.id.episode_name)).getText());
        episodes.getChildAt(1).performClick();

        Intent links = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(LinksActivity.class.getName(), links.getComponent().getClassName());
        assertEquals(2002, links.getIntExtra("movie_id", 0));
        assertEquals("tv", links.getStringExtra("media_type"));
        assertEquals(2, links.getIntExtra("season", 0));
        assertEquals(2, links.getIntExtra("episode", 0));
        assertEquals("tt8002002", links.getStringExtra("imdb_id"));
        assertFalse(picker.isShowing());
    }

    @Test
    public void movieClosedBeforeItsAnswersDropsThem() {
        Intent intent = new Intent().putExtra("movie_id", 1022);
        // The screen is left at once, before the stand-in answers; an open screen then asks the same,
        // and once it is answered, the closed screen's answers have come too.
        Robolectric.buildActivity(MovieDetailsActivity.class, intent).create().destroy();
        MovieDetailsActivity open = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        LinearLayout similar = open.findViewById(R.id.similar_movies_container);
        waitUntil(() -> text(open, R.id.movie_title).equals("The Glass Harbor") && similar.getChildCount() > 0);
        // The extra idle lets late answers for the destroyed screen arrive; the test passes if
        // nothing throws.
        TmdbGridsTest.idleFor(500);
    }

    @Test
    public void tvShowClosedBeforeItsAnswersDropsThem() {
        Intent intent = new Intent().putExtra("tv_show_id", 2002);
        Robolectric.buildActivity(TvShowDetailsActivity.class, intent).create().destroy();
        TvShowDetailsActivity open = Robolectric.buildActivity(TvShowDetailsActivity.class, intent).setup().get();
        LinearLayout similar = open.findViewById(R.id.similar_tv_shows_container);
        waitUntil(() -> text(open, R.id.tv_show_subtitle).length() > 0 && similar.getChildCount() > 0);
        TmdbGridsTest.idleFor(500);
    }

    /**
     * Reads a TextView's text from the activity; it throws if the id names no view or a view that
     * is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
