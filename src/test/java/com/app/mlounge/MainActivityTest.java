/*
 * Drives the app from launch to the main screen under Robolectric in one test. SplashActivity is
 * set up and paused, and the intent it started is reused to build MainActivity, so the second half
 * depends on the first assertions passing. The test then reads the navigation drawer's menu and
 * checks which fragment sits in the content host. It switches that fragment once through the
 * drawer and once through the toolbar overflow, idling the main looper after each switch so the
 * fragment transaction has run before the host is read.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.app.mlounge.ui.movies.MoviesFragment;
import com.app.mlounge.ui.tvshows.TvShowsFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashOpensMainActivityWhoseDrawerListsTheSections() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The started intent is read only after pause, so by then the splash is expected to have
        // started MainActivity and to be finishing itself.
        splash.pause();
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertNotNull(menu.findItem(R.id.nav_movies));
        // Items are read by position, not by id, so indices 7, 8 and 9 depend on the drawer menu's
        // order; an item added earlier in the menu shifts all three.
        assertEquals("History", menu.getItem(7).getTitle().toString());
        assertEquals("Services", menu.getItem(8).getTitle().toString());
        assertEquals("Others", menu.getItem(9).getTitle().toString());
        assertNotNull(main.getSupportActionBar());

        // Movies is the first screen; a drawer item swaps in its own.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main) instanceof MoviesFragment);
        // Calling onNavigationItemSelected directly skips opening the drawer; the title check
        // below expects the activity title to follow the chosen item.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_tv_shows));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main) instanceof TvShowsFragment);
        assertEquals("TV Shows", main.getTitle().toString());

        // The toolbar's overflow Settings item opens Settings, as the drawer's item does.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main) instanceof SettingsFragment);
    }
}
