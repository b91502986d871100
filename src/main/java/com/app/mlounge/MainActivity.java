/*
 * Hosts the app's screens in one drawer activity: choosing a drawer item builds that item's
 * fragment and replaces the content area with it, while some items run an action instead, and the
 * adult item first asks for the settings PIN. On first start it opens the movies screen, and
 * settings switches decide which drawer items show. In the background it polls App for a pending
 * update or changelog every half second, shows the first one found once and then stops, or gives
 * up when App reports a latest version or the wait ends.
 */
package com.app.mlounge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.app.mlounge.ui.games.GamesFragment;
import com.app.mlounge.ui.downloads.DownloadsFragment;
import com.app.mlounge.ui.history.HistoryFragment;
import com.app.mlounge.ui.watchlist.WatchlistFragment;
import com.app.mlounge.ui.livetv.LiveTvFragment;
import com.app.mlounge.models.VersionInfo;
import com.app.mlounge.ui.update.UpdateDialogFragment;
import com.app.mlounge.ui.premiumize.PremiumizeFragment;
import com.app.mlounge.ui.realdebrid.RealDebridFragment;
import com.app.mlounge.ui.torbox.TorBoxFragment;
import com.app.mlounge.ui.trakt.TraktFragment;
import com.app.mlounge.ui.adult.AdultFragment;
import com.app.mlounge.ui.anime.AnimeFragment;
import com.app.mlounge.ui.movies.MoviesFragment;
import com.app.mlounge.ui.tvshows.TvShowsFragment;
import com.app.mlounge.ui.xmasmovies.XmasMoviesFragment;
import com.google.android.material.navigation.NavigationView;

/**
 * The main screen: a toolbar that serves as the support action bar, and a drawer whose items
 * swap their screens into nav_host_fragment_content_main.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /** App's version check runs in the background; its answer is awaited this long at most. */
    private static final long VERSION_CHECK_WAIT_MS = 25000;
    /**
     * Delay between polls of App; with the 25-second wait that makes at most about 50 polls.
     */
    private static final long VERSION_CHECK_INTERVAL_MS = 500;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable versionCheck = this::showPendingVersionInfo;
    /**
     * Uptime after which polling stops even when App has no answer yet.
     */
    private long versionCheckDeadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        applyDrawerVisibility();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    // Disabling this callback before dispatching lets the default back handling
                    // run, which closes the activity; it is enabled again afterwards for the next
                    // press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // On recreation the fragment manager restores the current screen, so the movies screen is
        // only opened on a fresh start.
        if (savedInstanceState == null) {
            MenuItem first = navigationView.getMenu().findItem(R.id.nav_movies);
            openScreen(first);
        }

        versionCheckDeadline = SystemClock.uptimeMillis() + VERSION_CHECK_WAIT_MS;
        handler.post(versionCheck);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending poll from running after the activity is gone.
        handler.removeCallbacks(versionCheck);
        super.onDestroy();
    }

    /**
     * Shows App's pending update, else its pending changelog, once each; until the version check
     * has answered, looks again a little later.
     */
    private void showPendingVersionInfo() {
        App app = (App) getApplication();
        VersionInfo update = app.getPendingUpdate();
        VersionInfo changelog = app.getPendingChangelog();
        if (update != null) {
            // Each pending item is cleared before it is shown, so it appears once even if polling
            // runs again; an update takes precedence and leaves the changelog for a later start.
            app.clearPendingUpdate();
            UpdateDialogFragment.newInstance(update).show(getSupportFragmentManager(), "update");
        } else if (changelog != null) {
            app.clearPendingChangelog();
            showChangelog(changelog);
        } else if (app.getLatestVersionInfo() == null
                && SystemClock.uptimeMillis() < versionCheckDeadline) {
            // Polling continues only while App has no latest version info and the deadline has not
            // passed.
            handler.postDelayed(versionCheck, VERSION_CHECK_INTERVAL_MS);
        }
    }

    private void showChangelog(VersionInfo info) {
        // Reached from the drawer's changelog item when no version info has arrived yet.
        if (info == null) {
            Toast.makeText(this, R.string.changelog_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Every "0" in the version number becomes a dot, so a version of 102 shows as "1.2".
        View view = getLayoutInflater().inflate(R.layout.dialog_changelog, null);
        ((TextView) view.findViewById(R.id.version_text)).setText(
                "Version " + String.valueOf(info.getVersion()).replace("0", "."));
        ((TextView) view.findViewById(R.id.changelog_text)).setText(info.getChangelog());
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.close_button).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Goes straight to showScreen, so the drawer stays as it is and no PIN check applies.
            return showScreen(navigationView.getMenu().findItem(R.id.nav_settings));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean opened = openScreen(item);
        // Returning false leaves the drawer's checked item unchanged, which is what the action
        // items and the PIN prompt need.
        drawerLayout.closeDrawer(GravityCompat.START);
        return opened;
    }

    /**
     * Opens the screen of a drawer item, or runs its action. Returns whether the item is one
     * that stays selected.
     */
    private boolean openScreen(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_share) {
            shareApp();
            return false;
        } else if (id == R.id.nav_changelog) {
            showChangelog(((App) getApplication()).getLatestVersionInfo());
            return false;
        } else if (id == R.id.nav_restart) {
            // finishAffinity closes this activity and the ones below it in its task.
            finishAffinity();
            return false;
        } else if (id == R.id.nav_adult_xxx && SettingsFragment.isPinRequired(this)) {
            SettingsFragment.showPinDialog(this, getString(R.string.menu_adult_xxx),
                    "Enter your PIN", pin -> {
                        if (SettingsFragment.checkPin(this, pin)) {
                            showScreen(item);
                        } else {
                            Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                        }
                    });
            // The item is checked only later, by showScreen, once the entered PIN matches.
            return false;
        }
        return showScreen(item);
    }

    private boolean showScreen(MenuItem item) {
        Fragment fragment = createScreen(item.getItemId());
        // Items with no screen change nothing and stay unchecked.
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment_content_main, fragment)
                .commit();
        item.setChecked(true);
        setTitle(item.getTitle());
        return true;
    }

    /** The screen of each drawer item. */
    private Fragment createScreen(int id) {
        // Returns null for any id without a screen, including the action items.
        if (id == R.id.nav_live_tv) return new LiveTvFragment();
        if (id == R.id.nav_downloads) return new DownloadsFragment();
        if (id == R.id.nav_watched) return new HistoryFragment();
        if (id == R.id.nav_favorites) return new WatchlistFragment();
        if (id == R.id.nav_settings) return new SettingsFragment();
        if (id == R.id.nav_games) return new GamesFragment();
        if (id == R.id.nav_real_debrid) return new RealDebridFragment();
        if (id == R.id.nav_premiumize) return new PremiumizeFragment();
        if (id == R.id.nav_torbox) return new TorBoxFragment();
        if (id == R.id.nav_trakt_tv) return new TraktFragment();
        if (id == R.id.nav_anime) return new AnimeFragment();
        if (id == R.id.nav_adult_xxx) return new AdultFragment();
        if (id == R.id.nav_movies) return new MoviesFragment();
        if (id == R.id.nav_tv_shows) return new TvShowsFragment();
        if (id == R.id.nav_xmas_movies) return new XmasMoviesFragment();
        return null;
    }

    /** Shows or hides the drawer items that the settings' cb_show_* switches name. */
    void applyDrawerVisibility() {
        Menu menu = navigationView.getMenu();
        // SECTION_ITEMS and SECTION_KEYS are read as parallel arrays: the item at index i shows
        // unless the preference at index i is false, and a missing preference counts as shown.
        for (int i = 0; i < SettingsFragment.SECTION_ITEMS.length; i++) {
            menu.findItem(SettingsFragment.SECTION_ITEMS[i]).setVisible(SettingsFragment.prefs(this)
                    .getBoolean(SettingsFragment.SECTION_KEYS[i], true));
        }
    }

    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The shared text is the app name followed by its version name.
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " "
                + BuildConfig.VERSION_NAME);
        startActivity(Intent.createChooser(share, getString(R.string.menu_share)));
    }
}
