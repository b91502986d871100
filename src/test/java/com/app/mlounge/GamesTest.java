/*
 * Exercises the games catalogue, its details screen, the ROM download and the emulator, with
 * StubServer started before each test. openCatalogue reaches the catalogue through the drawer and
 * waits for its five games. openDetails narrows the grid with the toolbar search to one game and
 * builds that game's details screen from the click's intent. The tests download and play a ROM,
 * break a download and feed the emulator a short ROM. They also bind GameAdapter rows directly to
 * check that a recycled row keeps the image of the game it now shows.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.app.mlounge.adapters.GameAdapter;
import com.app.mlounge.models.Game;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    @Before
    public void startStandIn() throws Exception {
        stubs.StubServer.start();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 passes, each running the main looper's due tasks and sleeping 50 ms, about 30
        // s of sleep in all; the looper clock is not moved ahead. The final check fails the test
        // if the condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static GridView openCatalogue(MainActivity main) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_games));
        ShadowLooper.idleMainLooper();
        GridView grid = main.findViewById(R.id.games_grid);
        // The catalogue served by StubServer is expected to hold five games.
        waitFor(() -> grid.getAdapter().getCount() == 5);
        return grid;
    }

    /** Opens the details of the grid's first game matching the search. */
    private static GameDetailsActivity openDetails(String search) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = openCatalogue(main);
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search item is expanded before its SearchView gets a query, as a tap on it would do.
        // A submit flag of false means the query is only typed, not submitted.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(search, false);
        // Exactly one match is required, so child 0 is that game.
        assertEquals(1, grid.getAdapter().getCount());
        // A GridView creates its child rows only when it is laid out, so it is measured and laid
        // out at 1080 by 1920 before getChildAt(0) can return the row to click.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        // Robolectric records the click's intent instead of starting it, so the details screen is
        // built from that intent here.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GameDetailsActivity.class, intent).setup().get();
    }

    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the touch lands at (5, 5) inside the button
        // with no modifier keys.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test
    public void catalogueListsItsGamesAndSearchNarrowsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = openCatalogue(main);
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(" MOSS ", false);
        assertEquals(1, grid.getAdapter().getCount());
        ((SearchView) item.getActionView()).setQuery("zzz", false);
        // A query with no match shows the empty layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
        item.collapseActionView();
        // Collapsing the search brings back all five games.
        assertEquals(5, grid.getAdapter().getCount());
    }

    @Test
    public void downloadedRomPlaysInTheEmulatorAndIsDeleted() throws Exception {
        GameDetailsActivity details = openDetails("star");
        View play = details.findViewById(R.id.play_button);
        // Play stays disabled until the ROM is on disk.
        assertFalse(play.isEnabled());
        details.findViewById(R.id.download_button).performClick();
        // The status line appearing marks the end of the download.
        waitFor(() -> details.findViewById(R.id.download_status).getVisibility() == View.VISIBLE);
        File rom = new File(details.getFilesDir(), "games/snes/Star Hopper (USA).sfc");
        // The saved ROM is expected to be 64 KiB, that is 65536 bytes, under games/snes in the
        // app's files directory.
        assertEquals(64 * 1024, rom.length());
        assertTrue(play.isEnabled());

        play.performClick();
        Intent intent = Shadows.shadowOf(details).getNextStartedActivity();
        // The play button gives the emulator the ROM's absolute path in rom_path.
        assertEquals(rom.getAbsolutePath(), intent.getStringExtra("rom_path"));
        EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get();
        waitFor(() -> emulator.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        // Forty milliseconds of looper time let the emulator draw before frame is read.
        ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
        boolean titleDrawn = false;
        // Scans frame entries 21760 to 23551 for at least one with the value 0xFFE0E0E0.
        for (int i = 85 * 256; i < 92 * 256; i++) {
            titleDrawn |= emulator.frame[i] == 0xFFE0E0E0;
        }
        assertTrue(titleDrawn);

        press(emulator.findViewById(R.id.btn_a), MotionEvent.ACTION_DOWN);
        // Touch and key input are combined: A held plus the left key give 0x0280, and releasing A
        // leaves 0x0200.
        emulator.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0x0280, emulator.getInput());
        press(emulator.findViewById(R.id.btn_a), MotionEvent.ACTION_UP);
        assertEquals(0x0200, emulator.getInput());

        emulator.findViewById(R.id.btn_menu).performClick();
        assertEquals(View.VISIBLE, emulator.findViewById(R.id.menu_overlay).getVisibility());
        // Saving and then loading a state each answer with a toast, and after loading the menu
        // overlay is hidden.
        emulator.findViewById(R.id.menu_save_state).performClick();
        assertEquals("State saved", ShadowToast.getTextOfLatestToast());
        emulator.findViewById(R.id.btn_menu).performClick();
        emulator.findViewById(R.id.menu_load_state).performClick();
        assertEquals("State loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, emulator.findViewById(R.id.menu_overlay).getVisibility());

        // On a game that is already downloaded, the download button deletes the ROM and disables
        // Play again.
        details.findViewById(R.id.download_button).performClick();
        assertFalse(rom.exists());
        assertFalse(play.isEnabled());
    }

    @Test
    public void brokenDownloadLeavesNoRomAndShortRomIsRefused() throws Exception {
        GameDetailsActivity details = openDetails("broken");
        details.findViewById(R.id.download_button).performClick();
        // While the download hangs halfway, a second screen for the game does not take it for downloaded.
        File dir = new File(details.getFilesDir(), "games/snes");
        // Some bytes in games/snes show that the download has started but not finished.
        waitFor(() -> Arrays.stream(dir.listFiles()).mapToLong(File::length).sum() > 0);
        GameDetailsActivity again = Robolectric.buildActivity(GameDetailsActivity.class, details.getIntent()).setup().get();
        assertFalse(again.findViewById(R.id.play_button).isEnabled());
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download failed"));
        // After the failure, no partial ROM is left under the game's file name.
        assertFalse(new File(details.getFilesDir(), "games/snes/Broken Bridge (USA).sfc").exists());
        assertFalse(details.findViewById(R.id.play_button).isEnabled());

        File tiny = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tiny.sfc");
        // A 1024-byte file of zeros, which the emulator is expected to refuse with a toast and
        // then finish.
        java.nio.file.Files.write(tiny.toPath(), new byte[1024]);
        EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent().putExtra("rom_path", tiny.getAbsolutePath())).setup().get();
        waitFor(emulator::isFinishing);
        assertEquals("Failed to load ROM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adapterTakesItsOwnListBackAndARecycledRowDropsTheEarlierCover() throws Exception {
        com.bumptech.glide.Glide.tearDown(); // a fresh Glide: the one of this class's earlier tests is bound to their application
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        // A local copy of the cover image gives the first game a file path that Glide can load.
        java.nio.file.Files.copy(stubs.StubServer.dataDir().resolve("games-cover.png"), file.toPath());
        Game star = Game.fromJson("Star Hopper", "https://catalog.example/games/snes/roms/Star%20Hopper%20(USA).sfc",
                file.getAbsolutePath(), "snes");
        Game bare = Game.fromJson("Moss Knight", "https://catalog.example/games/snes/roms/Moss%20Knight%20(Europe).sfc",
                null, "snes");
        // The adapter is built with this mutable list and then handed the same list back after one
        // more game is added. The count must then be 2, with no game lost or doubled.
        List<Game> games = new ArrayList<>(Arrays.asList(star));
        GameAdapter adapter = new GameAdapter(RuntimeEnvironment.getApplication(), games);
        games.add(bare);
        adapter.updateGames(games);
        assertEquals(2, adapter.getCount());

        // A row still loading the first game's cover is bound to the game without one; a second row loads that cover.
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        // Two rows are made for the game without a cover and given an exact 200 by 300 size,
        // because Glide waits for a target's size before it loads.
        View row = adapter.getView(1, null, grid);
        View other = adapter.getView(1, null, grid);
        for (View laidOut : new View[] {row, other}) {
            laidOut.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            laidOut.layout(0, 0, 200, 300);
        }
        // Both rows are rebound to the game with a cover, which starts a load on each.
        adapter.getView(0, row, grid);
        adapter.getView(0, other, grid);
        ImageView loaded = other.findViewById(R.id.game_cover);
        // The drawable shown while the other row's load runs; a change away from it marks that
        // load as done.
        Drawable placeholder = loaded.getDrawable();
        // row is rebound to the coverless game while its own cover load may still be pending.
        adapter.getView(1, row, grid);
        ImageView cover = row.findViewById(R.id.game_cover);
        Drawable icon = cover.getDrawable();
        waitFor(() -> loaded.getDrawable() != placeholder);
        ShadowLooper.idleMainLooper();
        // After the other row's load ends and the looper runs, row must still show the drawable it
        // got for the coverless game.
        assertSame(icon, cover.getDrawable());
    }
}
