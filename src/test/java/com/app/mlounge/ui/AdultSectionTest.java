/*
 * Exercises the adult section: grid paging by category and by search in MainActivity, category
 * changes through the filter dialog (including one made while a page is loading), and
 * AdultDetailsActivity's facts, watch button, watchlist toggle and error text. Paging is triggered
 * by selecting the last loaded grid item, and results are observed by polling the adapter with
 * AnimeSectionTest.await while StubServer, restarted before each test, answers the requests.
 */
package com.app.mlounge.ui;

import static com.app.mlounge.ui.AnimeSectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.AdultDetailsActivity;
import com.app.mlounge.LinksActivity;
import com.app.mlounge.MainActivity;
import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.AdultVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdultSectionTest {

    @Before
    public void startStandIns() throws Exception {
        StubServer.start();
    }

    /**
     * Casts every adapter item to AdultVideo, so it only works on this section's grid.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((AdultVideo) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void firstCategoryPagesSearchPagesItsOwnResultsAndFilterChangesCategory() throws Exception {
        MainActivity main = LiveTvTest.open(R.id.nav_adult_xxx);
        GridView grid = main.findViewById(R.id.adult_grid);

        // "Nature": a full first page less the title that is mostly not ASCII letters, then page 2.
        await(() -> grid.getAdapter().getCount() == 29);
        // Only 29 items arrive, and the dropped title is the one written mostly in non-ASCII
        // letters.
        assertFalse(titles(grid).contains("Ночной лес у реки"));
        // Index 28 is the last of the 29 items, and selecting it triggers the next page, taking
        // the count from 29 to 31.
        grid.setSelection(28);
        await(() -> grid.getAdapter().getCount() == 31);

        // A search's next page continues the search, not the category.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query as well as setting it.
        search.setQuery("clip", true);
        await(() -> "Found 29 videos".equals(ShadowToast.getTextOfLatestToast()));
        grid.setSelection(28);
        // The search's second page takes the count from 29 to 35, and item 34 comes from the
        // search results, not from the category.
        await(() -> grid.getAdapter().getCount() == 35);
        assertEquals("Quiet Harbor View 36", titles(grid).get(34));

        Shadows.shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdultFilterDialog");
        // The root view of the apply button reaches the spinner that lives in the same dialog.
        View view = dialog.getDialog().findViewById(R.id.apply_button).getRootView();
        ((Spinner) view.findViewById(R.id.category_spinner)).setSelection(2);
        view.findViewById(R.id.apply_button).performClick();
        // Spinner position 2 yields a grid of 8 items whose first title ends in " 5", so the
        // earlier search results are replaced rather than extended.
        await(() -> grid.getAdapter().getCount() == 8 && titles(grid).get(0).endsWith(" 5"));
        // Applying a category also clears the search box.
        assertEquals("", search.getQuery().toString());

        // A category chosen after a search pages the category, not the search.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdultFilterDialog");
        view = dialog.getDialog().findViewById(R.id.apply_button).getRootView();
        ((Spinner) view.findViewById(R.id.category_spinner)).setSelection(0);
        view.findViewById(R.id.apply_button).performClick();
        await(() -> grid.getAdapter().getCount() == 29);
        grid.setSelection(28);
        // Counts of 29 and then 31 repeat the first category's own paging, so the next page
        // follows the category and not the old search.
        await(() -> grid.getAdapter().getCount() == 31);
    }

    @Test
    public void aCategoryChosenWhileAPageLoadsShowsThatCategory() throws Exception {
        MainActivity main = LiveTvTest.open(R.id.nav_adult_xxx);
        GridView grid = main.findViewById(R.id.adult_grid);
        await(() -> grid.getAdapter().getCount() == 29);

        // Nature's next page is asked for, and Travel is applied before that page comes.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AdultFilterDialog");
        View view = dialog.getDialog().findViewById(R.id.apply_button).getRootView();
        // The next page is requested and given only 100 ms of looper time, so it is still
        // outstanding when the category is applied.
        grid.setSelection(28);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((Spinner) view.findViewById(R.id.category_spinner)).setSelection(2);
        view.findViewById(R.id.apply_button).performClick();
        // The grid must show only the new category's 8 items; a late page from the old category
        // must be neither appended nor left showing.
        await(() -> grid.getAdapter().getCount() == 8 && titles(grid).get(0).endsWith(" 5"));
    }

    @Test
    public void detailsShowTheFactsWatchOpensLinksAndWatchlistToggles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdultDetailsActivity.class)
                .putExtra("video_id", "v002");
        AdultDetailsActivity activity = Robolectric.buildActivity(AdultDetailsActivity.class, intent).setup().get();
        LinearLayout thumbs = activity.findViewById(R.id.thumbs_container);
        // The thumbnails load asynchronously, and waiting for all 4 ensures the details are bound
        // before the facts are checked.
        await(() -> thumbs.getChildCount() == 4);
        assertEquals("Misty Field View 2", text(activity, R.id.video_title));
        assertEquals("3.51/5.0", text(activity, R.id.detail_rating));
        assertEquals("7:14", text(activity, R.id.detail_duration));
        assertEquals("317,353 views", text(activity, R.id.video_views));
        assertEquals("Mar 03, 2023", text(activity, R.id.detail_date));
        assertEquals("misty, field, clip", text(activity, R.id.video_keywords));

        activity.findViewById(R.id.watch_button).performClick();
        Intent links = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LinksActivity.class.getName(), links.getComponent().getClassName());
        assertEquals("v002", links.getStringExtra("video_id"));
        assertEquals("adult", links.getStringExtra("media_type"));
        // The poster passed on is the video's first thumbnail.
        assertEquals("https://video-api.example/thumbs/v002/1.png", links.getStringExtra("poster_path"));

        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(activity);
        // The assertion follows the click with no wait, so the toggle must write to the database
        // synchronously; a second click removes the entry again.
        activity.findViewById(R.id.watchlist_button).performClick();
        assertTrue(db.isAdultVideoInWatchlist("v002"));
        activity.findViewById(R.id.watchlist_button).performClick();
        assertFalse(db.isAdultVideoInWatchlist("v002"));
        db.close();
    }

    @Test
    public void unknownVideoShowsTheError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdultDetailsActivity.class)
                .putExtra("video_id", "v999");
        AdultDetailsActivity activity = Robolectric.buildActivity(AdultDetailsActivity.class, intent).setup().get();
        // An id the server does not know must end with this error text.
        await(() -> text(activity, R.id.error_text).equals("Failed to load video details"));
    }

    private static String text(AdultDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
