/*
 * Follows a film from its details screen to its list of streams and on to playback or download,
 * with StubServer started before each test. Tests sign in to debrid services by writing an api_key
 * straight into preferences, choose the default player through app_settings, and register player
 * activities with Robolectric's package manager. open builds MovieDetailsActivity for film 1001,
 * taps Play or Download and waits for the stream grid in LinksActivity. pick taps the first stream
 * whose provider and quality start with a label. The assertions check the intents sent to the
 * internal player, an external player and the pickers, and the requests handed to DownloadManager.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.sysalin.api.models.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LinksActivityTest {
    /**
     * The stream URL the tests expect for the direct stream they pick, both in player intents and
     * in download requests.
     */
    private static final String MULTI_URL = "https://streamingnow.mov/hls/21/tt9001001/master.m3u8";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        stubs.StubServer.start();
    }

    private void setPlayer(String player) {
        // The values used here are internal, a package name and always_ask.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("default_player", player).commit();
    }

    /** Installs an app whose activity opens videos, of the given schemes or of any. */
    public static void installPlayer(ComponentName player, String... schemes) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        filter.addDataType("video/*");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addActivityIfNotPresent(player);
        shadowOf(packages).addIntentFilterForActivity(player, filter);
    }

    private void signIn(String prefs, String apiKey) {
        // Stores a key directly, skipping the sign-in screen.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("api_key", apiKey).commit();
    }

    private static void waitFor(BooleanSupplier done, Supplier<String> state) throws InterruptedException {
        // Each of up to 600 passes moves the looper clock 100 ms and sleeps 50 ms. If the
        // condition still fails, the failure message comes from state, for example the log
        // viewer's text.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(state.get(), done.getAsBoolean());
    }


    /** Opens film 1001's details and taps Play (or Download), then waits for the links. */
    private LinksActivity open(boolean downloadMode) throws InterruptedException {
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class,
                new Intent().putExtra("movie_id", 1001)).setup().get();
        TextView title = details.findViewById(R.id.movie_title);
        // Film 1001's details must finish loading, shown by its title, before Play or Download is
        // tapped.
        waitFor(() -> "Snowbound Express".equals(title.getText().toString()), () -> "no details");
        details.findViewById(downloadMode ? R.id.download_button : R.id.play_button).performClick();
        // Robolectric records the started intent, and LinksActivity is built from it by hand.
        Intent intent = shadowOf(details).getNextStartedActivity();
        LinksActivity links = Robolectric.buildActivity(LinksActivity.class, intent).setup().get();
        // A visible stream grid marks the end of the search. On timeout, the log viewer's text
        // becomes the failure message.
        waitFor(() -> links.findViewById(R.id.streams_grid).getVisibility() == View.VISIBLE,
                () -> ((TextView) links.findViewById(R.id.log_viewer)).getText().toString());
        return links;
    }

    /** Taps the first stream whose "provider quality" starts with the label. */
    private static Stream pick(LinksActivity links, String label) {
        GridView grid = links.findViewById(R.id.streams_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Stream stream = (Stream) grid.getAdapter().getItem(i);
            // Matches on provider, a space and quality, so a label can name only the provider or
            // the provider with a quality such as 1080p.
            if ((stream.getProvider() + " " + stream.getQuality()).startsWith(label)) {
                // The click goes to a newly made row for position i, which needs no layout first.
                grid.getAdapter().getView(i, null, grid).performClick();
                ShadowLooper.idleMainLooper();
                return stream;
            }
        }
        // No matching stream fails the test and names the label.
        throw new AssertionError("no stream of " + label);
    }

    @Test
    public void filmListsStreamsAndPlaysInternalExternalOrAsks() throws Exception {
        setPlayer("internal");
        signIn("premiumize_prefs", "pm-key-4f2a9c");
        LinksActivity links = open(false);
        String log = ((TextView) links.findViewById(R.id.log_viewer)).getText().toString();
        assertTrue(log, log.contains("✓ MultiEmbed found"));
        assertTrue(log, log.contains("✓ Cinema HQ found"));
        assertTrue(log, log.contains("Search complete!"));

        pick(links, "MultiEmbed");
        Intent player = shadowOf(links).getNextStartedActivity();
        // With the internal player, the intent targets PlayerActivity and carries the URL, the
        // headers as a Bundle, the subtitles and the content id.
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(MULTI_URL, player.getStringExtra("stream_url"));
        assertEquals("https://multiembed.mov/", player.getBundleExtra("stream_headers").getString("Referer"));
        assertTrue(player.getStringExtra("stream_subtitles").contains(";Spanish:https://streamingnow.mov/subs/tt9001001/es.vtt"));
        assertEquals("movie_1001", player.getStringExtra("content_id"));
        VideoView video = Robolectric.buildActivity(PlayerActivity.class, player).setup().get().findViewById(R.id.player_view);
        // VideoView keeps its URI and headers in the fields mUri and mHeaders, so reading them by
        // reflection shows that PlayerActivity passed both on.
        assertEquals(MULTI_URL, ReflectionHelpers.getField(video, "mUri").toString());
        assertEquals("https://multiembed.mov/", ReflectionHelpers.<Map<String, String>>getField(video, "mHeaders").get("Referer"));

        // A torrent goes through the signed-in debrid service first, then plays its link.
        Stream torrent = pick(links, "Torrentio 1080p");
        // The picked stream stops being a torrent once the signed-in service has unrestricted it,
        // so that flag signals when to look for the player intent.
        waitFor(() -> !torrent.isTorrent(), () -> "not unrestricted");
        Intent played = shadowOf(links).getNextStartedActivity();
        assertTrue(played.getStringExtra("stream_url"), played.getStringExtra("stream_url")
                .endsWith("/Snowbound.Express.1995.1080p.WEB.mkv.m3u8"));

        setPlayer("org.videolan.vlc");
        // Registered for https only, which is the scheme of MULTI_URL.
        installPlayer(new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity"), "https");
        pick(links, "MultiEmbed");
        Intent external = shadowOf(links).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("org.videolan.vlc", external.getPackage());
        assertEquals(MULTI_URL, external.getDataString());
        assertEquals("Snowbound Express", external.getStringExtra("title"));
        // The headers extra is a flat array of names and values, so a header's value sits right
        // after its name.
        List<String> headers = Arrays.asList(external.getStringArrayExtra("headers"));
        assertEquals("https://multiembed.mov/", headers.get(headers.indexOf("Referer") + 1));
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(app);
        // Playing in an external player still records watch progress under movie_1001 with the
        // film's title.
        assertEquals("Snowbound Express", db.getWatchProgress("movie_1001").title);
        db.close();

        setPlayer("always_ask");
        pick(links, "MultiEmbed");
        // always_ask shows the player picker as a dialog fragment tagged player_selection.
        assertTrue(links.getSupportFragmentManager().findFragmentByTag("player_selection") instanceof PlayerSelectionDialog);

        // A player picked from the "Other Player..." list closes that list along with the picker.
        installPlayer(new ComponentName("org.example.player", "org.example.player.Play"), "content", "https");
        Dialog picker = ((PlayerSelectionDialog) links.getSupportFragmentManager().findFragmentByTag("player_selection")).getDialog();
        ListView players = picker.findViewById(R.id.players_list);
        // The picker's last row opens the list of other players.
        players.getAdapter().getView(players.getAdapter().getCount() - 1, null, players).performClick();
        Dialog others = ShadowDialog.getLatestDialog();
        ListView otherPlayers = others.findViewById(R.id.players_list);
        // Choosing that list's first entry starts the player and must close both dialogs.
        otherPlayers.getAdapter().getView(0, null, otherPlayers).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("org.example.player", shadowOf(links).getNextStartedActivity().getPackage());
        assertFalse(others.isShowing());
        assertFalse(picker.isShowing());

        // With two services signed in, the user picks one.
        signIn("torbox_prefs", "tb-8d41e0c7");
        pick(links, "Torrentio 2160p");
        // With two services holding keys, a torrent first asks which service to use.
        assertTrue(links.getSupportFragmentManager().findFragmentByTag("service_selection") instanceof ServiceSelectionDialogFragment);
    }

    @Test
    public void downloadModeEnqueuesTheStreamUnderTheTitleWithItsHeaders() throws Exception {
        signIn("premiumize_prefs", "pm-key-4f2a9c");
        LinksActivity links = open(true);
        pick(links, "MultiEmbed");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) links.getSystemService(Context.DOWNLOAD_SERVICE));
        // The first request is the direct stream, with the film title, a description naming the
        // provider and the Referer header.
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(MULTI_URL, shadowOf(request).getUri().toString());
        assertEquals("Snowbound Express", shadowOf(request).getTitle().toString());
        assertEquals("From MultiEmbed", shadowOf(request).getDescription().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Referer", "https://multiembed.mov/")));

        // A torrent is downloaded from the debrid service's link, not as a magnet.
        pick(links, "Torrentio 1080p");
        // The torrent's request is added only after it has been unrestricted, so the test waits
        // for a second request.
        waitFor(() -> downloads.getRequestCount() == 2, () -> "no torrent download");
        assertTrue(shadowOf(downloads.getRequest(1)).getUri().toString().endsWith("/Snowbound.Express.1995.1080p.WEB.mkv.m3u8"));
    }
}
