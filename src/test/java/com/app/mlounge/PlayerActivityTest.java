/*
 * Exercises PlayerActivity's playback paths through Robolectric's VideoView shadow, with no real
 * media decoding. movieIntent builds the extras the activity reads. prepare sets a duration on the
 * shadow and fires its prepared listener, which is how each test makes the player ready. The tests
 * check the subtitle track dialog, progress saved to WatchlistDatabaseHelper on teardown and read
 * back by the movie grid and a second player, subtitles converted and handed to a MediaPlayer
 * subclass that records calls, and fallback across stream URLs after errors.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The subtitles extra is a semicolon-separated list of label:url pairs, two tracks here.
     * content_id "movie_1001" keys the saved progress that the grid later shows for movie id 1001;
     * season and episode are 0 for a movie.
     */
    private static Intent movieIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("stream_url", "https://cdn.example/film.mp4");
        intent.putExtra("stream_title", "Snowbound Express");
        Bundle headers = new Bundle();
        headers.putString("Referer", "https://embed.example/");
        intent.putExtra("stream_headers", headers);
        intent.putExtra("stream_subtitles", "en:https://subs.example/en.vtt;fr:https://subs.example/fr.srt");
        intent.putExtra("content_id", "movie_1001");
        intent.putExtra("content_type", "movie");
        intent.putExtra("season", 0);
        intent.putExtra("episode", 0);
        return intent;
    }

    private static VideoView video(ActivityController<PlayerActivity> controller) {
        return controller.get().findViewById(R.id.player_view);
    }

    /**
     * The duration is set on the shadow before the prepared listener runs, so it is already in
     * place when the listener reads the view.
     */
    private static void prepare(VideoView view, int durationMs) {
        shadowOf(view).setDuration(durationMs);
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    @Test
    public void offersSubtitlesSavesProgressOnLeaveShownInTheGridAndResumes() throws Exception {
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, movieIntent()).setup();
        VideoView view = video(first);

        first.get().findViewById(R.id.subtitles_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView tracks = dialog.findViewById(R.id.tracks_recycler);
        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // below would return null without these two calls.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 500, 1000);
        // Three rows for two subtitle URLs means one extra row comes before the tracks, which puts
        // "fr", the second track, at position 2.
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("fr", ((TextView) tracks.getChildAt(2).findViewById(R.id.track_label)).getText().toString());
        dialog.dismiss();

        prepare(view, 100000);
        // Seeking to 40000 of 100000 ms gives the 40 percent checked below: 40000 / 100000 × 100 =
        // 40.
        view.seekTo(40000);
        // Progress is expected to be written during this teardown; a new database helper then
        // reads it back.
        first.pause().stop().destroy();

        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(RuntimeEnvironment.getApplication());
        WatchlistDatabaseHelper.WatchProgress saved = db.getWatchProgress("movie_1001");
        assertEquals(40000, saved.position);
        assertEquals(100000, saved.duration);
        assertEquals("Snowbound Express", saved.title);
        assertEquals(40f, db.getProgressPercentage("movie_1001"), 0.01f);
        db.close();

        stubs.StubServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.movies_grid);
        // Polls up to 400 times until the grid has items. Each turn advances the main looper by
        // 100 ms of simulated time and sleeps 50 ms of real time, so answers from other threads
        // can arrive.
        for (int i = 0; i < 400 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        int film = 0;
        // Finds the grid position of movie 1001, whose progress was saved above.
        while (((Movie) grid.getAdapter().getItem(film)).getId() != 1001) {
            film++;
        }
        // getView binds a row outside the grid's layout; the bar's 40 must match the percentage
        // stored above.
        ProgressBar bar = grid.getAdapter().getView(film, null, grid).findViewById(R.id.movie_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());

        ActivityController<PlayerActivity> again = Robolectric.buildActivity(PlayerActivity.class, movieIntent()).setup();
        prepare(video(again), 100000);
        ShadowLooper.idleMainLooper();
        // The second player, with the same content_id and duration, is expected to have sought to
        // the saved 40000 ms once prepared.
        assertEquals(40000, video(again).getCurrentPosition());
    }

    /**
     * Opens the track dialog, forces a layout so the row views exist, and clicks the row at the
     * given position.
     */
    private static void pickSubtitle(ActivityController<PlayerActivity> controller, int position) {
        controller.get().findViewById(R.id.subtitles_button).performClick();
        RecyclerView tracks = ShadowDialog.getLatestDialog().findViewById(R.id.tracks_recycler);
        tracks.measure(0, 0);
        tracks.layout(0, 0, 500, 1000);
        tracks.getChildAt(position).performClick();
    }

    @Test
    public void chosenSubtitleReachesThePlayerAsSubRipAndOneThatFailsSaysSo() throws Exception {
        stubs.StubServer.start();
        Intent intent = movieIntent().putExtra("stream_subtitles", "English:https://streamingnow.mov/subs/tt9001001/en.vtt;"
                + "German:https://streamingnow.mov/subs/tt9001001/de.vtt");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Single-element arrays let the anonymous MediaPlayer below hand back what it receives,
        // since an inner class can capture only effectively final locals.
        String[] added = new String[1];
        MediaPlayer.OnTimedTextListener[] cues = new MediaPlayer.OnTimedTextListener[1];
        // Records the subtitle path and the timed-text listener instead of passing them to the
        // media framework; getTrackInfo reports no tracks.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void addTimedTextSource(String path, String mimeType) {
                added[0] = path;
            }

            @Override
            public TrackInfo[] getTrackInfo() {
                return new TrackInfo[0];
            }

            @Override
            public void setOnTimedTextListener(OnTimedTextListener listener) {
                cues[0] = listener;
            }
        };
        shadowOf(video(controller)).getOnPreparedListener().onPrepared(player);

        // Position 1 is the first track, English.
        pickSubtitle(controller, 1);
        // The subtitle loads off the main thread, so the test waits until addTimedTextSource has
        // been called.
        UpdateCheckTest.waitFor(() -> added[0] != null);
        // The path given to the player names a local file holding SubRip cues, numbered and with
        // comma-separated milliseconds, although the source URL named a .vtt file.
        assertEquals("1\n00:00:01,000 --> 00:00:04,000\n[en] tt9001001\n\n2\n00:00:05,500 --> 00:00:09,000\n"
                + "tt9001001 (en), line 2", new String(Files.readAllBytes(Paths.get(added[0])), StandardCharsets.UTF_8).trim());
        // Fires a cue through the captured listener; its text is expected to appear in
        // subtitle_text.
        cues[0].onTimedText(player, new TimedText("[en] tt9001001", null));
        TextView subtitle = controller.get().findViewById(R.id.subtitle_text);
        assertEquals("[en] tt9001001", subtitle.getText().toString());

        // The stand-in has no German file: its 404 is a failure, not an empty track.
        added[0] = null;
        pickSubtitle(controller, 2);
        UpdateCheckTest.waitFor(() -> "Could not load subtitles".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Could not load subtitles", ShadowToast.getTextOfLatestToast());
        assertNull(added[0]);
    }

    @Test
    public void failingSourceFallsBackToNextUrlWithItsUserAgent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("stream_url", "https://live1.example/a.m3u8");
        // The two fallback lists pair URL i with user agent i. The first URL equals stream_url, so
        // the first error moves playback to index 1.
        intent.putStringArrayListExtra("EXTRA_FALLBACK_STREAM_URLS",
                new ArrayList<>(Arrays.asList("https://live1.example/a.m3u8", "https://live2.example/b.m3u8")));
        intent.putStringArrayListExtra("EXTRA_FALLBACK_USER_AGENTS", new ArrayList<>(Arrays.asList("UA-1", "UA-2")));
        Bundle headers = new Bundle();
        headers.putString("User-Agent", "UA-1");
        intent.putExtra("stream_headers", headers);
        intent.putExtra("content_id", "livetv_News");
        intent.putExtra("content_type", "livetv");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        VideoView view = video(controller);

        MediaPlayer.OnErrorListener onError = shadowOf(view).getOnErrorListener();
        // After the first error the activity is expected to point the VideoView at the second URL
        // and send UA-2 as its User-Agent header.
        onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // mUri and mHeaders are VideoView's private fields, read by reflection because VideoView
        // offers no getters for them.
        assertEquals("https://live2.example/b.m3u8", ReflectionHelpers.getField(view, "mUri").toString());
        Map<String, String> sent = ReflectionHelpers.getField(view, "mHeaders");
        assertEquals("UA-2", sent.get("User-Agent"));

        // The second error leaves no URL to try, so the failure message is expected in
        // buffering_text.
        onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Cannot play this stream",
                ((TextView) controller.get().findViewById(R.id.buffering_text)).getText().toString());
        // Nothing played, so leaving writes no history.
        controller.pause();
        WatchlistDatabaseHelper db = new WatchlistDatabaseHelper(RuntimeEnvironment.getApplication());
        assertNull(db.getWatchProgress("livetv_News"));
        db.close();
    }
}
