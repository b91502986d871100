/*
 * Plays a video stream on the platform VideoView and tries the next URL in a fallback list when
 * the player reports an error. Each source gets the shared header map, with its own user agent set
 * or removed first, and subtitle downloads reuse the same headers. The first time a source
 * prepares, the saved position for the content id is restored; on every pause the position is
 * stored so it can be used on resume and written back. Subtitles are fetched on a worker,
 * converted from WebVTT to SubRip when needed and added to the MediaPlayer as a timed-text track,
 * while audio tracks come from the MediaPlayer's own track list. The controls hide after four
 * seconds of playback and come back on a tap, a key or any control use.
 */
package com.app.mlounge;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Internal player on the platform VideoView. Plays stream_url with the stream_headers, tries the
 * fallback URLs (each with its user agent) in order when a source fails, offers the subtitles of
 * stream_subtitles and the audio tracks of the stream, and saves the watch progress under
 * content_id when the user leaves. Started again on the same content id, it resumes there.
 */
public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "PlayerActivity";
    /**
     * Rewind and forward step by 10 seconds.
     */
    private static final int SEEK_STEP_MS = 10000;
    private static final int HIDE_DELAY_MS = 4000;
    /**
     * aspectMode indexes this array and cycles 0, 1, 2, 0.
     */
    private static final String[] ASPECT_MODES = {"Fit", "Stretch", "Zoom"};

    private VideoView videoView;
    private View topBar;
    private View bottomBar;
    private View centerControls;
    private TextView positionText;
    private TextView durationText;
    private TextView bufferingText;
    private TextView subtitleText;
    private ImageButton playPauseButton;
    private Button aspectRatioButton;
    private SeekBar seekBar;

    /**
     * The MediaPlayer of the current source, set when it prepares and cleared when a new source
     * starts, so track and subtitle actions only act on a prepared player.
     */
    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, used only to download subtitle files.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // The fallback list repeats the first URL; the user agents run parallel to it ("" for none).
    private final List<String> urls = new ArrayList<>();
    private List<String> userAgents;
    /**
     * Index of the playing source in urls, and in userAgents too.
     */
    private int sourceIndex;
    /**
     * Request headers for the stream and for subtitle downloads; the User-Agent entry is replaced
     * per source in playSource.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Each entry is a {label, url} pair from the subtitles extra.
     */
    private final List<String[]> subtitles = new ArrayList<>();
    /**
     * Index into subtitles of the chosen track, or -1 when subtitles are off.
     */
    private int selectedSubtitle = -1;
    private int aspectMode;
    /**
     * Set on the first prepare only, so the saved position is restored once even when a later
     * fallback source prepares.
     */
    private boolean prepared;
    /**
     * Playback position taken in onPause; seeked back to in onResume and written by saveProgress.
     */
    private int lastPosition;

    private String title;
    private String contentId;
    private String contentType;
    private String posterPath;
    private String animeId;
    private String linksUrl;
    private int season;
    private int episode;
    /**
     * Stays null when the intent has no live_tv_pk_id extra.
     */
    private Integer pkId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        String streamUrl = intent.getStringExtra("stream_url");
        title = intent.getStringExtra("stream_title");
        contentId = intent.getStringExtra("content_id");
        contentType = intent.getStringExtra("content_type");
        posterPath = intent.getStringExtra("poster_path");
        season = intent.getIntExtra("season", 0);
        episode = intent.getIntExtra("episode", 0);
        animeId = intent.getStringExtra("anime_id");
        linksUrl = intent.getStringExtra("live_tv_links_url");
        // A channel without a links URL (Pluto TV, IPTV Org) replays from history by its stream URL.
        if (linksUrl == null && "livetv".equals(contentType)) {
            linksUrl = streamUrl;
        }
        if (intent.hasExtra("live_tv_pk_id")) {
            pkId = intent.getIntExtra("live_tv_pk_id", 0);
        }

        Bundle headerBundle = intent.getBundleExtra("stream_headers");
        if (headerBundle != null) {
            for (String key : headerBundle.keySet()) {
                headers.put(key, headerBundle.getString(key));
            }
        }

        List<String> fallbacks = intent.getStringArrayListExtra("EXTRA_FALLBACK_STREAM_URLS");
        userAgents = intent.getStringArrayListExtra("EXTRA_FALLBACK_USER_AGENTS");
        if (fallbacks != null && !fallbacks.isEmpty()) {
            // A non-empty fallback list takes the place of stream_url as the list of sources.
            urls.addAll(fallbacks);
        } else if (streamUrl != null) {
            urls.add(streamUrl);
        }

        // "lang:url;lang:url", each entry split at its first colon since URLs hold colons too.
        String subtitleExtra = intent.getStringExtra("stream_subtitles");
        if (subtitleExtra != null) {
            for (String entry : subtitleExtra.split(";")) {
                int colon = entry.indexOf(':');
                // An entry without a label before its first colon is skipped; "fr:subs/fr.srt"
                // becomes {"fr", "subs/fr.srt"}.
                if (colon > 0) {
                    subtitles.add(new String[]{entry.substring(0, colon), entry.substring(colon + 1)});
                }
            }
        }

        // Closes before any view is set up when there is no URL at all.
        if (urls.isEmpty()) {
            Toast.makeText(this, "No stream to play", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initializeViews();
        // Listeners are installed before playSource so the first prepare and any first error are
        // caught.
        setupPlayer();
        playSource(0);
    }

    private void initializeViews() {
        videoView = findViewById(R.id.player_view);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        centerControls = findViewById(R.id.center_controls);
        positionText = findViewById(R.id.position_text);
        durationText = findViewById(R.id.duration_text);
        bufferingText = findViewById(R.id.buffering_text);
        subtitleText = findViewById(R.id.subtitle_text);
        playPauseButton = findViewById(R.id.play_pause_button);
        aspectRatioButton = findViewById(R.id.aspect_ratio_button);
        seekBar = findViewById(R.id.seek_bar);
        ((TextView) findViewById(R.id.player_title)).setText(title);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        findViewById(R.id.rewind_button).setOnClickListener(v -> {
            // Rewind clamps at 0; forward passes the position on without a bound.
            videoView.seekTo(Math.max(0, videoView.getCurrentPosition() - SEEK_STEP_MS));
            showControls();
        });
        findViewById(R.id.forward_button).setOnClickListener(v -> {
            videoView.seekTo(videoView.getCurrentPosition() + SEEK_STEP_MS);
            showControls();
        });
        findViewById(R.id.subtitles_button).setOnClickListener(v -> showSubtitleDialog());
        findViewById(R.id.audio_track_button).setOnClickListener(v -> showAudioTrackDialog());
        aspectRatioButton.setOnClickListener(v -> cycleAspectRatio());
        videoView.setOnClickListener(v -> {
            if (topBar.getVisibility() == View.VISIBLE) {
                hideControls.run();
            } else {
                showControls();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek, so the updater's setProgress calls do not seek the
                // video back.
                if (fromUser) {
                    videoView.seekTo(progress);
                    positionText.setText(formatTime(progress));
                    showControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    private void setupPlayer() {
        videoView.setOnPreparedListener(mp -> {
            // Runs once for every source that prepares, so the stored player always belongs to the
            // current source.
            mediaPlayer = mp;
            bufferingText.setVisibility(View.GONE);
            int duration = videoView.getDuration();
            // getDuration is negative for a stream without a known length, so the bar gets a
            // maximum of 0 there.
            seekBar.setMax(Math.max(duration, 0));
            durationText.setText(formatTime(duration));
            if (!prepared) {
                prepared = true;
                resumeFromHistory();
            }
            mp.setOnTimedTextListener((player, text) ->
                    subtitleText.setText(text != null && selectedSubtitle >= 0 ? text.getText() : ""));
            showControls();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            Logger.e(TAG, "Playback error " + what + "/" + extra + " on source " + (sourceIndex + 1));
            // The next source starts only if one is left; after the last one fails, the message
            // stays on screen.
            if (sourceIndex + 1 < urls.size()) {
                Toast.makeText(this, "Source failed, trying the next one...", Toast.LENGTH_SHORT).show();
                playSource(sourceIndex + 1);
            } else {
                bufferingText.setText("Cannot play this stream");
                bufferingText.setVisibility(View.VISIBLE);
            }
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and calls no completion listener.
            return true;
        });
        videoView.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferingText.setVisibility(View.VISIBLE);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                    || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                bufferingText.setVisibility(View.GONE);
            }
            return false;
        });
        videoView.setOnCompletionListener(mp -> {
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            showControls();
        });
    }

    private void playSource(int index) {
        sourceIndex = index;
        mediaPlayer = null;
        // If userAgents is missing or shorter than the list, the previous source's User-Agent
        // stays in the headers.
        if (userAgents != null && index < userAgents.size()) {
            String userAgent = userAgents.get(index);
            if (userAgent != null && !userAgent.isEmpty()) {
                headers.put("User-Agent", userAgent);
            } else {
                // A null or empty agent removes the header so an earlier source's agent is not
                // sent with this one.
                headers.remove("User-Agent");
            }
        }
        Logger.d(TAG, "Playing source " + (index + 1) + "/" + urls.size() + ": " + urls.get(index));
        bufferingText.setVisibility(View.VISIBLE);
        // The headers map is passed as it stands now, so its User-Agent change above applies to
        // this source.
        videoView.setVideoURI(Uri.parse(urls.get(index)), headers);
        videoView.start();
    }

    private void resumeFromHistory() {
        if (contentId == null) {
            return;
        }
        WatchlistDatabaseHelper dbHelper = new WatchlistDatabaseHelper(this);
        WatchlistDatabaseHelper.WatchProgress saved = dbHelper.getWatchProgress(contentId);
        dbHelper.close();
        // A finished item starts again from the beginning; live streams (no duration) never seek.
        float percent = saved == null ? 0f : saved.getProgressPercentage();
        // Only a position strictly between 0 and 95 percent is restored.
        if (percent > 0 && percent < 95) {
            videoView.seekTo((int) saved.position);
        }
    }

    private void saveProgress() {
        // Nothing is written before the stream has played, so a quick leave keeps the old position.
        if (contentId == null || !prepared) {
            return;
        }
        WatchlistDatabaseHelper dbHelper = new WatchlistDatabaseHelper(this);
        dbHelper.saveWatchProgress(contentId, contentType, title, posterPath, season, episode,
                lastPosition, Math.max(videoView.getDuration(), 0), animeId, pkId, linksUrl);
        dbHelper.close();
        Logger.d(TAG, "Saved progress " + lastPosition + " for " + contentId);
    }

    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            videoView.start();
            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        }
        showControls();
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();
            seekBar.setProgress(position);
            positionText.setText(formatTime(position));
            // Runs every 500 ms from onResume until onPause removes it.
            handler.postDelayed(this, 500);
        }
    };

    private final Runnable hideControls = () -> {
        // The controls stay on screen while the video is paused or finished.
        if (videoView.isPlaying()) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            centerControls.setVisibility(View.GONE);
        }
    };

    private void showControls() {
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        centerControls.setVisibility(View.VISIBLE);
        // Each call restarts the four-second timer, so the controls hide four seconds after the
        // last interaction.
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, HIDE_DELAY_MS);
    }

    private void showSubtitleDialog() {
        if (subtitles.isEmpty()) {
            Toast.makeText(this, "No subtitles available", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> labels = new ArrayList<>();
        // "Off" sits at row 0, so a dialog row maps to subtitles at row minus 1: row 2 picks
        // subtitles[1], and the current choice shows at selectedSubtitle + 1.
        labels.add("Off");
        for (String[] subtitle : subtitles) {
            labels.add(subtitle[0]);
        }
        showTrackDialog("Subtitles", labels, selectedSubtitle + 1, position -> {
            selectedSubtitle = position - 1;
            // Clears the old cue at once; the new track appears once its download finishes.
            subtitleText.setText("");
            if (selectedSubtitle >= 0) {
                loadSubtitle(subtitles.get(selectedSubtitle)[1]);
            }
        });
    }

    /**
     * Fetches the file with the stream's headers and hands it to the player as a SubRip track;
     * WebVTT is turned into SubRip first since MediaPlayer reads no other text format.
     */
    private void loadSubtitle(String url) {
        executor.execute(() -> {
            // Uses a new OkHttpClient for each download, with the same headers as the stream.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url)
                    .headers(Headers.of(headers)).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                String text = response.body().string();
                if (text.startsWith("WEBVTT") || text.startsWith("\uFEFFWEBVTT")) {
                    StringBuilder srt = new StringBuilder();
                    int cue = 0;
                    // Blocks are split at blank lines; a block without "-->", such as the WEBVTT
                    // header, is dropped.
                    for (String block : text.split("\\r?\\n\\r?\\n")) {
                        int arrow = block.indexOf("-->");
                        if (arrow >= 0) {
                            // Starting at the line holding the arrow drops a cue identifier line.
                            // The first pattern adds hours to a short time only when no digit or
                            // colon precedes it, so "01:02.500" becomes "00:01:02.500" but an
                            // existing hour form is left alone; the second swaps the dot for a
                            // comma, giving "00:01:02,500".
                            String body = block.substring(block.lastIndexOf('\n', arrow) + 1)
                                    .replaceAll("(?<![\\d:])(\\d\\d:\\d\\d\\.\\d{3})", "00:$1")
                                    .replaceAll("(\\d\\d:\\d\\d:\\d\\d)\\.(\\d{3})", "$1,$2");
                            // Cues are numbered from 1 in the order they appear.
                            srt.append(++cue).append('\n').append(body).append("\n\n");
                        }
                    }
                    text = srt.toString();
                }
                // Every download writes to the same cache file, replacing the previous subtitle.
                File file = new File(getCacheDir(), "subtitle.srt");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                runOnUiThread(() -> selectSubtitleFile(file));
            } catch (IOException | RuntimeException e) {
                Logger.e(TAG, "Error loading subtitles", e);
                runOnUiThread(() -> Toast.makeText(this, "Could not load subtitles", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void selectSubtitleFile(File file) {
        // No prepared player, for example while a fallback source loads, means the downloaded file
        // is not added.
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.addTimedTextSource(file.getPath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            // Searches from the end and selects the last timed-text track in the player's list.
            for (int i = tracks.length - 1; i >= 0; i--) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mediaPlayer.selectTrack(i);
                    break;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "Error adding subtitles", e);
        }
    }

    private void showAudioTrackDialog() {
        // trackIndices maps each dialog row to its index in the player's full track list, which
        // also holds video and text tracks.
        List<Integer> trackIndices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        int selected = -1;
        if (mediaPlayer != null) {
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            int current = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (i == current) {
                        // The current audio track's row is marked; if none matches, selected stays
                        // -1 and no row is marked.
                        selected = labels.size();
                    }
                    String language = tracks[i].getLanguage();
                    trackIndices.add(i);
                    // Rows are numbered among audio tracks only, with the language added unless it
                    // is missing or "und": "Track 2 (eng)".
                    labels.add("Track " + (labels.size() + 1)
                            + (language != null && !"und".equals(language) ? " (" + language + ")" : ""));
                }
            }
        }
        if (labels.isEmpty()) {
            Toast.makeText(this, "No audio tracks available", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads mediaPlayer when a row is picked, not when the dialog opened.
        showTrackDialog("Audio", labels, selected, position -> mediaPlayer.selectTrack(trackIndices.get(position)));
    }

    private interface TrackPicker {
        void onPick(int position);
    }

    private void showTrackDialog(String dialogTitle, List<String> labels, int selected, TrackPicker picker) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_track_selector, null);
        RecyclerView recycler = view.findViewById(R.id.tracks_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setView(view).create();
        // The dialog is dismissed before the picker runs.
        recycler.setAdapter(new TrackAdapter(labels, selected, position -> {
            dialog.dismiss();
            picker.onPick(position);
        }));
        dialog.show();
    }

    private static class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {
        private final List<String> labels;
        /**
         * Row that shows the indicator; -1 marks none.
         */
        private final int selected;
        private final TrackPicker picker;

        TrackAdapter(List<String> labels, int selected, TrackPicker picker) {
            this.labels = labels;
            this.selected = selected;
            this.picker = picker;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track_selector, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.label.setText(labels.get(position));
            holder.indicator.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
            // Reads the holder's current position at click time, not the position this row was
            // bound with.
            holder.itemView.setOnClickListener(v -> picker.onPick(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView label;
            final View indicator;

            Holder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.track_label);
                indicator = itemView.findViewById(R.id.selected_indicator);
            }
        }
    }

    /**
     * VideoView always keeps the video's ratio inside its box, so Stretch and Zoom scale the view
     * to the screen: unevenly to fill it, or evenly to cover it.
     */
    private void cycleAspectRatio() {
        aspectMode = (aspectMode + 1) % ASPECT_MODES.length;
        View parent = (View) videoView.getParent();
        // Scale that would make the view fill its parent in each direction, or 1 before layout
        // gives it a size: a 1440 by 1080 view in a 1920 by 1080 parent gives 1.33 and 1.
        float scaleX = videoView.getWidth() > 0 ? (float) parent.getWidth() / videoView.getWidth() : 1f;
        float scaleY = videoView.getHeight() > 0 ? (float) parent.getHeight() / videoView.getHeight() : 1f;
        if (aspectMode == 0) {
            scaleX = scaleY = 1f;
        } else if (aspectMode == 2) {
            // Zoom uses the larger scale for both axes, so the 1.33 example covers the full width
            // and crops the top and bottom.
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        videoView.setScaleX(scaleX);
        videoView.setScaleY(scaleY);
        aspectRatioButton.setText(ASPECT_MODES[aspectMode]);
        showControls();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayPause();
            return true;
        }
        // The range covers D-pad up, down, left, right and center.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            boolean hidden = topBar.getVisibility() != View.VISIBLE;
            showControls();
            // The first press while the controls are hidden only brings them back and focuses
            // play/pause; later presses move focus as usual.
            if (hidden) {
                playPauseButton.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private static String formatTime(int ms) {
        // Negative times show as 0:00; 3725000 ms shows as "1:02:05" and 65000 ms as "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the stream goes back to the stored position; on the first resume
        // lastPosition is 0 and no seek happens.
        if (lastPosition > 0) {
            videoView.seekTo(lastPosition);
        }
        videoView.start();
        handler.post(progressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressUpdater);
        // The position is read before the pause so saveProgress and the next onResume use where
        // playback stopped.
        lastPosition = videoView.getCurrentPosition();
        saveProgress();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending hide and progress callbacks together.
        handler.removeCallbacksAndMessages(null);
        // Interrupts a subtitle download that may still be running.
        executor.shutdownNow();
        // videoView is null when onCreate finished before setting up the views.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
