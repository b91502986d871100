/*
 * Shows the stream sources found for one movie, TV episode, anime episode or adult video, then
 * plays, downloads or debrid-resolves the one the user picks. onCreate reads the intent extras
 * into fields and refuses to go on unless movie, anime or adult data is present. It then builds
 * the views, the SysalinApi client, the grid adapter and the button handlers, and only then calls
 * loadStreams. loadStreams runs the provider search on a single worker thread and hands results
 * and log lines back through a main-thread Handler, which fills streamsList and switches between
 * the loading, grid and error panels. A picked stream goes through playStream: a torrent is first
 * turned into a direct URL by a logged-in debrid manager and fed back into playStream, then
 * download mode, the internal player or an external player is chosen.
 */
package com.app.mlounge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.adapters.StreamAdapter;
import com.app.mlounge.premiumize.PremiumizeManager;
import com.app.mlounge.realdebrid.RealDebridManager;
import com.app.mlounge.utils.Logger;
import com.sysalin.api.SysalinApi;
import com.sysalin.api.ProgressCallback;
import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinksActivity extends AppCompatActivity {
    private static final String TAG = "LinksActivity";
    
    /**
     * Intent extra keys a caller uses to describe what to search for. The minimum onCreate accepts
     * is one of three sets: a movie id with a title, media type "anime" with an episode id, or
     * media type "adult" with a video id.
     */
    public static final String EXTRA_MOVIE_ID = "movie_id";
    public static final String EXTRA_MOVIE_TITLE = "movie_title";
    public static final String EXTRA_MOVIE_YEAR = "movie_year";
    public static final String EXTRA_POSTER_PATH = "poster_path";
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_SEASON = "season";
    public static final String EXTRA_EPISODE = "episode";
    public static final String EXTRA_EPISODE_ID = "episode_id";
    public static final String EXTRA_EPISODE_NUMBER = "episode_number";
    public static final String EXTRA_ANIME_ID = "anime_id";
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_IMDB_ID = "imdb_id";
    /**
     * When true, a picked stream with a usable URL goes to the system download manager instead of
     * a player. Torrents are still resolved first and reach this check on their second pass
     * through playStream.
     */
    public static final String EXTRA_DOWNLOAD_MODE = "download_mode";

    private GridView streamsGridView;
    private StreamAdapter streamAdapter;
    private View loadingLayout;
    private ProgressBar loadingBar;
    private TextView loadingStatus;
    private TextView logViewer;
    private ScrollView logScroll;
    private View errorLayout;
    private TextView errorMessage;
    private Button retryButton;
    private Button backButton;
    private TextView titleText;
    private TextView subtitleText;

    /**
     * Media kind that drives the title, the query, the content ID and the history key. onCreate
     * replaces null or empty with "movie", so later string comparisons never see null.
     */
    private String mediaType;
    /**
     * Season and episode stay null unless their extras are present. Title, query, player and
     * history code treat an item as a TV episode only when both are non-null.
     */
    private Integer season;
    private Integer episode;
    private String episodeId;  // For anime
    private Integer episodeNumber;  // For anime
    private String animeId;  // For anime watch history
    private String videoId;  // For adult content
    private boolean downloadMode = false;  // Download mode flag

    private SysalinApi sysalinApi;
    private ExecutorService executorService;
    private Handler mainHandler;
    /**
     * Backing list shared by reference with streamAdapter and the GridView click handler. It is
     * cleared and refilled in place on the main thread, never reassigned after setupAdapter.
     */
    private List<Stream> streamsList;
    /**
     * Accumulated HTML for the log panel. It is read and written only inside main-thread posts, so
     * the worker thread never appends to it directly.
     */
    private StringBuilder logBuffer;
    /**
     * Used only inside addLog's main-thread post, which matters because SimpleDateFormat keeps
     * internal state and is not thread-safe.
     */
    private SimpleDateFormat timeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_links);

        // Get movie details from intent
        movieId = getIntent().getIntExtra(EXTRA_MOVIE_ID, -1);
        movieTitle = getIntent().getStringExtra(EXTRA_MOVIE_TITLE);
        // movieYear becomes 0 when the extra is absent; only the movie and TV branch of the query
        // sends it.
        movieYear = getIntent().getIntExtra(EXTRA_MOVIE_YEAR, 0);
        posterPath = getIntent().getStringExtra(EXTRA_POSTER_PATH);
        mediaType = getIntent().getStringExtra(EXTRA_MEDIA_TYPE);
        
        // Each optional extra is read only if present, so the boxed fields stay null rather than
        // holding a default. A present extra of the wrong type reads as -1.
        if (getIntent().hasExtra(EXTRA_SEASON)) {
            season = getIntent().getIntExtra(EXTRA_SEASON, -1);
        }
        if (getIntent().hasExtra(EXTRA_EPISODE)) {
            episode = getIntent().getIntExtra(EXTRA_EPISODE, -1);
        }
        if (getIntent().hasExtra(EXTRA_EPISODE_ID)) {
            episodeId = getIntent().getStringExtra(EXTRA_EPISODE_ID);
        }
        if (getIntent().hasExtra(EXTRA_EPISODE_NUMBER)) {
            episodeNumber = getIntent().getIntExtra(EXTRA_EPISODE_NUMBER, -1);
        }
        if (getIntent().hasExtra(EXTRA_ANIME_ID)) {
            animeId = getIntent().getStringExtra(EXTRA_ANIME_ID);
        }
        if (getIntent().hasExtra(EXTRA_VIDEO_ID)) {
            videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        }
        if (getIntent().hasExtra(EXTRA_IMDB_ID)) {
            imdbId = getIntent().getStringExtra(EXTRA_IMDB_ID);
        }
        if (getIntent().hasExtra(EXTRA_DOWNLOAD_MODE)) {
            downloadMode = getIntent().getBooleanExtra(EXTRA_DOWNLOAD_MODE, false);
        }
        
        // Default to movie if not specified
        if (mediaType == null || mediaType.isEmpty()) {
            mediaType = "movie";
        }

        // Validate we have either movie data, anime data, or adult data
        boolean hasMovieData = (movieId != -1 && movieTitle != null);
        boolean hasAnimeData = "anime".equals(mediaType) && episodeId != null;
        boolean hasAdultData = "adult".equals(mediaType) && videoId != null;
        
        // finish() does not end onCreate, so the return is what keeps the setup calls below from
        // running for an item with no usable data.
        if (!hasMovieData && !hasAnimeData && !hasAdultData) {
            Toast.makeText(this, "Invalid media data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The order matters. Views must exist before setupAdapter binds the grid, and setupApi
        // must create the executor and handler before loadStreams uses them.
        initializeViews();
        setupApi();
        setupAdapter();
        setupClickListeners();
        loadStreams();
    }

    private String imdbId;
    private String posterPath;

    /**
     * Binds layout views to fields and sets the header text. It reads season, episode and
     * episodeNumber, so it must run after the intent is parsed.
     */
    private void initializeViews() {
        streamsGridView = findViewById(R.id.streams_grid);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingBar = findViewById(R.id.loading_progress);
        loadingStatus = findViewById(R.id.loading_status);
        logViewer = findViewById(R.id.log_viewer);
        logScroll = findViewById(R.id.log_scroll);
        errorLayout = findViewById(R.id.error_layout);
        errorMessage = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.retry_button);
        backButton = findViewById(R.id.back_button);
        titleText = findViewById(R.id.links_title);
        subtitleText = findViewById(R.id.links_subtitle);

        // Set title based on media type
        if ("tv".equals(mediaType) && season != null && episode != null) {
            titleText.setText(movieTitle + " - S" + season + "E" + episode);
        } else if ("anime".equals(mediaType) && episodeNumber != null) {
            titleText.setText(movieTitle + " - EP " + episodeNumber);
        } else {
            titleText.setText(movieTitle);
        }
        
        // Set subtitle based on mode
        if (downloadMode) {
            subtitleText.setText("Select a source to download");
        } else {
            subtitleText.setText("Select a source to play");
        }
    }

    /**
     * Builds the search client from user settings, then creates the worker executor, main handler,
     * log buffer and time format that loadStreams and addLog depend on.
     */
    private void setupApi() {
        // Initialize SysalinApi with enabled providers and debrid checker
        sysalinApi = new SysalinApi();

        // Load and apply disabled providers
        java.util.Set<String> disabledProviders = SettingsFragment.getDisabledProviders(this);
        // Only a non-empty set is passed, so the client keeps its own provider defaults when the
        // user has disabled nothing.
        if (!disabledProviders.isEmpty()) {
            sysalinApi.setDisabledProviders(disabledProviders);
        }

        // Create TorrentChecker to inform TorrentioProvider about logged-in debrid services
        final com.app.mlounge.realdebrid.RealDebridManager rdManager =
            new com.app.mlounge.realdebrid.RealDebridManager(this);
        final com.app.mlounge.premiumize.PremiumizeManager pmManager =
            new com.app.mlounge.premiumize.PremiumizeManager(this);
        final com.app.mlounge.torbox.TorBoxManager tbManager =
            new com.app.mlounge.torbox.TorBoxManager(this);

        // Login states are read once here and captured as finals. The checker therefore reports
        // the state at activity start, even if the user logs in or out while this screen is open.
        final boolean isRdLoggedIn = rdManager.isLoggedIn();
        final boolean isPmLoggedIn = pmManager.isLoggedIn();
        final boolean isTbLoggedIn = tbManager.isLoggedIn();

        // Set TorrentChecker if any debrid service is logged in
        if (isRdLoggedIn || isPmLoggedIn || isTbLoggedIn) {
            sysalinApi.setTorrentChecker(new com.sysalin.api.providers.TorrentioProvider.TorrentChecker() {
                @Override
                public boolean isRealDebridLoggedIn() {
                    return isRdLoggedIn;
                }

                @Override
                public boolean isPremiumizeLoggedIn() {
                    return isPmLoggedIn;
                }

                @Override
                public boolean isTorBoxLoggedIn() {
                    return isTbLoggedIn;
                }
            });
        }

        // A single-thread executor runs one search at a time, so a retry queues behind any search
        // that is still running.
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        logBuffer = new StringBuilder();
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }

    /**
     * Creates the adapter over streamsList and wires two click paths and a key handler, all of
     * which end in playStream.
     */
    private void setupAdapter() {
        streamsList = new ArrayList<>();
        streamAdapter = new StreamAdapter(this, streamsList);
        
        // Set click listener in adapter
        streamAdapter.setOnStreamClickListener((stream, position) -> {
            Logger.d(TAG, "Stream clicked via adapter: " + stream.getProvider() + " - " + stream.getQuality());
            playStream(stream);
        });
        
        streamsGridView.setAdapter(streamAdapter);
        Logger.d(TAG, "Adapter set up with click listener");
        
        // Also add GridView click listener as backup
        streamsGridView.setOnItemClickListener((parent, view, position, id) -> {
            Logger.d(TAG, "GridView item clicked at position: " + position);
            if (streamsList != null && !streamsList.isEmpty()) {
                if (position >= 0 && position < streamsList.size()) {
                    Stream stream = streamsList.get(position);
                    Logger.d(TAG, "Selected stream: " + stream.getProvider() + " - " + stream.getQuality());
                    playStream(stream);
                } else {
                    Logger.e(TAG, "Invalid position: " + position + ", list size: " + streamsList.size());
                }
            } else {
                Logger.e(TAG, "Streams list is null or empty");
                Toast.makeText(this, "No streams available", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Set key listener on GridView for remote control support
        streamsGridView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                        keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                        // Get the currently selected item
                        int position = streamsGridView.getSelectedItemPosition();
                        // Manually trigger the item click
                        streamsGridView.performItemClick(
                            streamsGridView.getSelectedView(), 
                            position,
                            streamAdapter.getItemId(position)
                        );
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> finish());

        // Retry reruns the whole search, which clears the log and switches back to the loading
        // panel.
        retryButton.setOnClickListener(v -> loadStreams());
    }

    /**
     * Shows the loading panel, resets the log, writes the opening line and queues one search on
     * the worker. Every view change made from the worker goes through mainHandler.
     */
    private void loadStreams() {
        showLoading();
        // clearLog posts its reset to the main thread before addLog posts the opening line, so the
        // queue order keeps the reset from wiping the new line.
        clearLog();
        
        if ("tv".equals(mediaType) && season != null && episode != null) {
            addLog("Starting search for: " + movieTitle + " - Season " + season + " Episode " + episode);
        } else if ("anime".equals(mediaType) && episodeNumber != null) {
            addLog("Starting search for: " + movieTitle + " - Episode " + episodeNumber);
        } else {
            addLog("Starting search for: " + movieTitle);
        }

        executorService.execute(() -> {
            try {
                // Create search query based on media type
                // For adult content, use videoId
                // For anime, use episodeId
                // Otherwise use movieId
                SearchQuery query;
                // Anime and adult searches key the query on their string id, substituting "" when
                // it is null. Every other type keys on the numeric movieId and also sends year and
                // IMDb id.
                if ("anime".equals(mediaType)) {
                    query = new SearchQuery(episodeId != null ? episodeId : "", mediaType);
                    query.setTitle(movieTitle);
                    query.setEpisodeId(episodeId);
                } else if ("adult".equals(mediaType)) {
                    query = new SearchQuery(videoId != null ? videoId : "", mediaType);
                    query.setTitle(movieTitle);
                } else {
                    query = new SearchQuery(String.valueOf(movieId), mediaType);
                    query.setTitle(movieTitle);
                    query.setYear(movieYear);
                    query.setImdbId(imdbId);
                    // Season and episode are set only for TV, and they can still be null if their
                    // extras were missing.
                    if ("tv".equals(mediaType)) {
                        query.setSeason(season);
                        query.setEpisode(episode);
                    }
                }

                // Create progress callback for live updates
                ProgressCallback callback = new ProgressCallback() {
                    @Override
                    public void onProviderStart(String providerName) {
                        // "Sysalin" is the provider name reported by the API; only the log label
                        // differs for it.
                        if (providerName.equals("Sysalin")) {
                            addLog("→ Checking Cinema HQ...");
                        } else {
                            addLog("→ Checking " + providerName + "...");
                        }
                    }

                    @Override
                    public void onProviderComplete(String providerName, int streamCount) {
                        // A count of zero is logged in red as "no streams"; any positive count is
                        // logged in green with the number.
                        if (streamCount > 0) {
                            if (providerName.equals("Sysalin")) {
                                addLog("✓ Cinema HQ found " + streamCount + " stream(s)", "#4CAF50");
                            } else {
                                addLog("✓ " + providerName + " found " + streamCount + " stream(s)", "#4CAF50");
                            }
                        } else {
                            if (providerName.equals("Sysalin")) {
                                addLog("○ Cinema HQ no streams", "#F44336");
                            } else {
                                addLog("○ " + providerName + " no streams", "#F44336");
                            }
                        }
                    }

                    @Override
                    public void onProviderError(String providerName, String error) {
                        if (providerName.equals("Sysalin")) {
                            addLog("✗ Cinema HQ failed", "#F44336");
                        } else {
                            addLog("✗ " + providerName + " failed", "#F44336");
                        }
                    }

                    @Override
                    public void onProgress(String status) {
                        // Status text goes straight to the loading label and is not added to the
                        // log.
                        mainHandler.post(() -> loadingStatus.setText(status));
                    }
                };

                // Fetch streams with progress callback - single unified fetch
                List<Stream> allStreams = sysalinApi.getStreams(query, callback);
                
                // Result handling runs on the main thread because it changes streamsList and the
                // adapter.
                mainHandler.post(() -> {
                    if (allStreams == null || allStreams.isEmpty()) {
                        Logger.w(TAG, "No streams found");
                        addLog("✗ No streams found from any provider", "#F44336");
                        // The error panel appears after one second so the last log lines can be
                        // read before the panel covers them.
                        mainHandler.postDelayed(() -> {
                            showError("No sources available for this movie.\nPlease try again later.");
                        }, 1000);
                        return;
                    }

                    addLog("━━━━━━━━━━━━━━━━━━━━━━", "#BB86FC");
                    addLog("✓ Search complete! Found " + allStreams.size() + " total streams", "#BB86FC");
                    
                    // Add all streams directly to list
                    streamsList.clear();
                    streamsList.addAll(allStreams);
                    streamAdapter.notifyDataSetChanged();
                    
                    // Show content after a short delay
                    mainHandler.postDelayed(LinksActivity.this::showContent, 800);
                });
            } catch (Exception e) {
                // Any exception from building the query or from the search ends here. Its message
                // goes into the log, and the error panel follows after one second.
                Logger.e(TAG, "Error loading streams", e);
                addLog("✗ Error: " + e.getMessage(), "#F44336");
                mainHandler.postDelayed(() -> {
                    showError("Failed to load sources.\nPlease check your connection.");
                }, 1000);
            }
        });
    }

    /**
     * Plain progress lines use grey.
     */
    private void addLog(String message) {
        addLog(message, "#AAAAAA");
    }
    
    /**
     * Appends one timestamped HTML line and re-renders the whole log; posting keeps buffer and
     * view access on the main thread. Example: message "x" in "#4CAF50" at 14:03:07 adds a dark
     * grey "[14:03:07]", then "x" in green, then a line break.
     */
    private void addLog(String message, String color) {
        mainHandler.post(() -> {
            String time = timeFormat.format(new java.util.Date());
            logBuffer.append("<font color='#666666'>[").append(time).append("]</font> ");
            logBuffer.append("<font color='").append(color).append("'>").append(message).append("</font><br/>");
            
            // Use Html.fromHtml with FROM_HTML_MODE_LEGACY for API 24+ compatibility
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                logViewer.setText(android.text.Html.fromHtml(logBuffer.toString(), android.text.Html.FROM_HTML_MODE_LEGACY));
            } else {
                logViewer.setText(android.text.Html.fromHtml(logBuffer.toString()));
            }
            // Scrolling is posted again so it runs after the new text has been laid out. Scrolling
            // immediately could stop short of the last line.
            logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
        });
    }
    
    /**
     * Resets both the buffer and the view on the main thread, so the next addLog starts from an
     * empty log.
     */
    private void clearLog() {
        mainHandler.post(() -> {
            logBuffer.setLength(0);
            logViewer.setText("");
        });
    }

    /**
     * Entry point for every picked stream. The steps run in this order: URL rewrite, torrent
     * resolution, download mode, empty-URL check, then the player chosen in settings.
     */
    private void playStream(Stream stream) {
        // Fix pixeldra URLs - convert /u/ to /api/file/
        String streamUrl = stream.getUrl();
        if (streamUrl != null && streamUrl.contains("pixeldra")) {
            streamUrl = stream.getUrl().replace("/u/", "/api/file/");
            // The rewritten URL is stored back on the stream, so every later getUrl call in this
            // flow sees it.
            stream.setUrl(streamUrl);
        }
        
        Logger.d(TAG, "playStream called");
        Logger.d(TAG, "Stream URL: " + streamUrl);
        Logger.d(TAG, "Stream Type: " + stream.getStreamType());
        Logger.d(TAG, "Stream Provider: " + stream.getProvider());
        Logger.d(TAG, "Is Torrent: " + stream.isTorrent());
        Logger.d(TAG, "Download Mode: " + downloadMode);

        // Check if this is a torrent stream that needs debrid unrestriction
        if (stream.isTorrent() && stream.getInfoHash() != null) {
            Logger.d(TAG, "Torrent stream detected, unrestricting...");
            handleTorrentStream(stream);
            return;
        }

        // Check if download mode is enabled
        if (downloadMode) {
            downloadStream(stream);
            return;
        }

        if (stream.getUrl() == null || stream.getUrl().isEmpty()) {
            Toast.makeText(this, "Stream URL is empty", Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "Cannot play stream - URL is null or empty");
            return;
        }

        // Setting values work as follows: "always_ask" opens the picker, "internal" uses
        // PlayerActivity, and any other value is taken as an external player's package name.
        String defaultPlayer = SettingsFragment.getDefaultPlayer(this);
        
        if ("always_ask".equals(defaultPlayer)) {
            // Show player selection dialog
            showPlayerSelectionDialog(stream);
        } else if ("internal".equals(defaultPlayer)) {
            // Use internal player
            playWithInternalPlayer(stream);
        } else {
            // Use saved external player preference
            playWithExternalPlayer(stream, defaultPlayer);
        }
    }
    
    /**
     * Leaves the player choice to a dialog; its listener routes either to the internal player or
     * to the chosen package.
     */
    private void showPlayerSelectionDialog(Stream stream) {
        PlayerSelectionDialog dialog = PlayerSelectionDialog.newInstance();
        dialog.setPlayerSelectionListener(playerOption -> {
            if (playerOption.isInternalPlayer) {
                playWithInternalPlayer(stream);
            } else {
                playWithExternalPlayer(stream, playerOption.packageName);
            }
        });
        dialog.show(getSupportFragmentManager(), "player_selection");
    }
    
    /**
     * Saves a history entry, resolves the package, and sends an ACTION_VIEW intent limited to that
     * package, with the title and headers as extras.
     */
    private void playWithExternalPlayer(Stream stream, String packageName) {
        String urlToPlay = stream.getUrl();
        if (stream.getUrl().contains("pixeldra")) {
            urlToPlay = stream.getUrl().replace("/u/", "/api/file/");
        }
        
        // Save to watch history
        saveToWatchHistory();
        
        // Handle MX Player variants: use the first installed one
        if (packageName.startsWith("com.mxtech")) {
            // Any package from this family is replaced by the first name in this list that is
            // installed. A saved preference for one variant therefore still works when a different
            // variant is present.
            String[] alternateNames = {
                "com.mxtech.dvdeplayer.ad",
                "com.mxtech.dvdeplayer.pro",
                "com.mxtech.videoplayer.ad",
                "com.mxtech.videoplayer.pro",
                "com.mxtech.videoplayer"
            };
            boolean found = false;
            for (String altName : alternateNames) {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and the loop treats that as "try the next name".
                    getPackageManager().getPackageInfo(altName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                Logger.d(TAG, "Found MX Player variant: " + altName);
                packageName = altName;
                found = true;
                break;
            }
            if (!found) {
                Toast.makeText(this, "MX Player is not installed", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        try {
            // Parse the URI
            android.net.Uri videoUri = android.net.Uri.parse(urlToPlay);
            
            // Create intent with ACTION_VIEW and proper MIME type
            Intent playerIntent = new Intent(Intent.ACTION_VIEW);
            playerIntent.setDataAndType(videoUri, "video/*");
            playerIntent.putExtra("title", movieTitle);
            
            // Add headers if present as an array of key-value pairs
            if (stream.getHeaders() != null && !stream.getHeaders().isEmpty()) {
                // Headers are flattened into alternating keys and values. Example: a map with
                // Referer r and Cookie c becomes [Referer, r, Cookie, c], in the map's iteration
                // order.
                String[] headerArray = new String[stream.getHeaders().size() * 2];
                int i = 0;
                for (java.util.Map.Entry<String, String> entry : stream.getHeaders().entrySet()) {
                    headerArray[i++] = entry.getKey();
                    headerArray[i++] = entry.getValue();
                }
                playerIntent.putExtra("headers", headerArray);
            }
            
            // setPackage limits resolution to this one app, so resolveActivity returns null when
            // that app cannot handle a video view.
            playerIntent.setPackage(packageName);
            
            // Check if the player can handle the intent
            if (playerIntent.resolveActivity(getPackageManager()) != null) {
                Logger.d(TAG, "Opening with " + packageName);
                startActivity(playerIntent);
            } else {
                Toast.makeText(this, "Player not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error launching external player", e);
            Toast.makeText(this, "Error launching player: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Launches PlayerActivity with the URL, title, type, headers and subtitles. When the media
     * kind and its ids allow, it also sends the content ID, poster and episode numbers used for
     * progress tracking.
     */
    private void playWithInternalPlayer(Stream stream) {
        try {
            Intent playerIntent = new Intent(LinksActivity.this, PlayerActivity.class);
            playerIntent.putExtra("stream_url", stream.getUrl());
            playerIntent.putExtra("stream_title", movieTitle);
            playerIntent.putExtra("stream_type", stream.getStreamType());

            Logger.d(TAG, "Intent extras set - URL: " + stream.getUrl());

            // Add headers if present
            if (stream.getHeaders() != null && !stream.getHeaders().isEmpty()) {
                // Each header becomes one string entry in a nested Bundle under "stream_headers".
                Bundle headersBundle = new Bundle();
                for (Map.Entry<String, String> entry : stream.getHeaders().entrySet()) {
                    headersBundle.putString(entry.getKey(), entry.getValue());
                }
                playerIntent.putExtra("stream_headers", headersBundle);
                Logger.d(TAG, "Added " + stream.getHeaders().size() + " headers");
            }

            // Add subtitles if any
            if (stream.getSubtitles() != null && !stream.getSubtitles().isEmpty()) {
                // Subtitles become one string of language:url pairs joined by ";". Example: tracks
                // "en" at u1 and "fr" at u2 give "en:u1;fr:u2".
                StringBuilder subtitlesString = new StringBuilder();
                for (com.sysalin.api.models.Subtitle subtitle : stream.getSubtitles()) {
                    if (subtitlesString.length() > 0) {
                        subtitlesString.append(";");
                    }
                    subtitlesString.append(subtitle.getLanguage()).append(":").append(subtitle.getUrl());
                }
                playerIntent.putExtra("stream_subtitles", subtitlesString.toString());
            }
            
            // Generate content ID for watch progress tracking
            if ("tv".equals(mediaType) && season != null && episode != null) {
                // Content IDs follow the same patterns saveToWatchHistory uses. Example: TV id 42,
                // season 1, episode 3 gives "tv_42_s1_e3".
                String contentId = "tv_" + movieId + "_s" + season + "_e" + episode;
                playerIntent.putExtra("content_id", contentId);
                playerIntent.putExtra("content_type", "tv");
                playerIntent.putExtra("poster_path", posterPath);
                playerIntent.putExtra("season", season);
                playerIntent.putExtra("episode", episode);
                Logger.d(TAG, "Watch progress tracking enabled for: " + contentId);
            } else if ("anime".equals(mediaType) && episodeId != null && episodeNumber != null) {
                // Anime always sends season 1. Example: episodeId "abc" with episode 7 gives
                // "anime_abc_1_7".
                String contentId = "anime_" + episodeId + "_1_" + episodeNumber;
                playerIntent.putExtra("content_id", contentId);
                playerIntent.putExtra("content_type", "anime");
                playerIntent.putExtra("poster_path", posterPath);
                playerIntent.putExtra("season", 1);
                playerIntent.putExtra("episode", episodeNumber);
                if (animeId != null) {
                    playerIntent.putExtra("anime_id", animeId);
                }
                Logger.d(TAG, "Watch progress tracking enabled for: " + contentId);
            } else if ("movie".equals(mediaType)) {
                String contentId = "movie_" + movieId;
                playerIntent.putExtra("content_id", contentId);
                playerIntent.putExtra("content_type", "movie");
                playerIntent.putExtra("poster_path", posterPath);
                playerIntent.putExtra("season", 0);
                playerIntent.putExtra("episode", 0);
                Logger.d(TAG, "Watch progress tracking enabled for: " + contentId);
            } else if ("adult".equals(mediaType) && videoId != null) {
                String contentId = "adult_" + videoId;
                playerIntent.putExtra("content_id", contentId);
                playerIntent.putExtra("content_type", "adult");
                playerIntent.putExtra("poster_path", posterPath);
                playerIntent.putExtra("season", 0);
                playerIntent.putExtra("episode", 0);
                Logger.d(TAG, "Watch progress tracking enabled for: " + contentId);
            }

            Logger.d(TAG, "Starting PlayerActivity...");
            startActivity(playerIntent);
            Logger.d(TAG, "PlayerActivity started successfully");
        } catch (Exception e) {
            Logger.e(TAG, "Error launching player", e);
            Toast.makeText(this, "Error launching player: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Picks the debrid service for a torrent. With no login it shows a prompt, with one login it
     * uses that service directly, and with several it opens a chooser.
     */
    private void handleTorrentStream(Stream stream) {
        RealDebridManager rdManager = new RealDebridManager(this);
        PremiumizeManager pmManager = new PremiumizeManager(this);
        com.app.mlounge.torbox.TorBoxManager tbManager = new com.app.mlounge.torbox.TorBoxManager(this);
        
        // Logins are read fresh here, unlike setupApi's values captured at start, so a login made
        // after the search is still honoured.
        boolean rdLoggedIn = rdManager.isLoggedIn();
        boolean pmLoggedIn = pmManager.isLoggedIn();
        boolean tbLoggedIn = tbManager.isLoggedIn();
        
        if (!rdLoggedIn && !pmLoggedIn && !tbLoggedIn) {
            Toast.makeText(this, "Please login to Real-Debrid, Premiumize, or TorBox", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Build list of available services
        List<String> availableServices = new ArrayList<>();
        if (rdLoggedIn) availableServices.add("Real-Debrid");
        if (pmLoggedIn) availableServices.add("Premiumize");
        if (tbLoggedIn) availableServices.add("TorBox");
        
        // Show selection dialog if multiple services are logged in
        if (availableServices.size() > 1) {
            showServiceSelectionDialog(stream, availableServices);
        } else {
            // Single service, use it directly
            if (rdLoggedIn) {
                unrestrictWithRealDebrid(stream);
            } else if (pmLoggedIn) {
                unrestrictWithPremiumize(stream);
            } else {
                unrestrictWithTorBox(stream);
            }
        }
    }
    
    /**
     * The names in the switch must match the strings added in handleTorrentStream exactly; an
     * unmatched name does nothing.
     */
    private void showServiceSelectionDialog(Stream stream, List<String> availableServices) {
        ServiceSelectionDialogFragment dialog = ServiceSelectionDialogFragment.newInstance(availableServices);
        dialog.setServiceSelectionListener(serviceName -> {
            switch (serviceName) {
                case "Real-Debrid":
                    unrestrictWithRealDebrid(stream);
                    break;
                case "Premiumize":
                    unrestrictWithPremiumize(stream);
                    break;
                case "TorBox":
                    unrestrictWithTorBox(stream);
                    break;
            }
        });
        dialog.show(getSupportFragmentManager(), "service_selection");
    }
    
    /**
     * Requests a direct link for the info hash and file index. On success, on the UI thread, the
     * stream gets that URL, loses its torrent flag and goes back through playStream, where
     * download mode or the player choice applies. Clearing the flag is what stops playStream from
     * sending it here again.
     */
    private void unrestrictWithRealDebrid(Stream stream) {
        Toast.makeText(this, "Getting playable link from Real-Debrid...", Toast.LENGTH_SHORT).show();
        RealDebridManager rdManager = new RealDebridManager(this);
        rdManager.unrestrictTorrent(stream.getInfoHash(), stream.getFileIdx(),
            new RealDebridManager.UnrestrictCallback() {
                @Override
                public void onSuccess(String playableUrl) {
                    runOnUiThread(() -> {
                        Logger.d(TAG, "Real-Debrid unrestrict successful: " + playableUrl);
                        stream.setUrl(playableUrl);
                        stream.setTorrent(false);
                        playStream(stream);
                    });
                }
                
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Logger.e(TAG, "Real-Debrid unrestrict error: " + error);
                        Toast.makeText(LinksActivity.this, "Error: " + error, Toast.LENGTH_LONG).show();
                    });
                }
            });
    }
    
    /**
     * Same flow as the Real-Debrid path through the Premiumize manager; errors are shown as a long
     * toast and the stream is left unchanged.
     */
    private void unrestrictWithPremiumize(Stream stream) {
        Toast.makeText(this, "Getting playable link from Premiumize...", Toast.LENGTH_SHORT).show();
        PremiumizeManager pmManager = new PremiumizeManager(this);
        pmManager.unrestrictTorrent(stream.getInfoHash(), stream.getFileIdx(),
            new PremiumizeManager.UnrestrictCallback() {
                @Override
                public void onSuccess(String playableUrl) {
                    runOnUiThread(() -> {
                        Logger.d(TAG, "Premiumize unrestrict successful: " + playableUrl);
                        stream.setUrl(playableUrl);
                        stream.setTorrent(false);
                        playStream(stream);
                    });
                }
                
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Logger.e(TAG, "Premiumize unrestrict error: " + error);
                        Toast.makeText(LinksActivity.this, "Error: " + error, Toast.LENGTH_LONG).show();
                    });
                }
            });
    }
    
    /**
     * Same flow again through the TorBox manager, rerouting into playStream once the direct URL is
     * set.
     */
    private void unrestrictWithTorBox(Stream stream) {
        Toast.makeText(this, "Getting playable link from TorBox...", Toast.LENGTH_SHORT).show();
        com.app.mlounge.torbox.TorBoxManager tbManager = new com.app.mlounge.torbox.TorBoxManager(this);
        tbManager.unrestrictTorrent(stream.getInfoHash(), stream.getFileIdx(),
            new com.app.mlounge.torbox.TorBoxManager.UnrestrictCallback() {
                @Override
                public void onSuccess(String playableUrl) {
                    runOnUiThread(() -> {
                        Logger.d(TAG, "TorBox unrestrict successful: " + playableUrl);
                        stream.setUrl(playableUrl);
                        stream.setTorrent(false);
                        playStream(stream);
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Logger.e(TAG, "TorBox unrestrict error: " + error);
                        Toast.makeText(LinksActivity.this, "Error: " + error, Toast.LENGTH_LONG).show();
                    });
                }
            });
    }

    /**
     * Each of the three panel methods makes exactly one of the loading, grid and error panels
     * visible.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        streamsGridView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        streamsGridView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError(String message) {
        loadingLayout.setVisibility(View.GONE);
        streamsGridView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // Newlines in the message, as in loadStreams' texts, display as separate lines.
        errorMessage.setText(message);
    }

    /**
     * Queues the stream URL with the system DownloadManager into the public Downloads folder. The
     * file is named after the display title plus an extension guessed from the URL.
     */
    private void downloadStream(Stream stream) {
        String url = stream.getUrl();
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Stream URL is empty", Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "Cannot download stream - URL is null or empty");
            return;
        }
        
        // Check if it's HLS - not supported by DownloadManager but we can try
        if (url.contains(".m3u8")) {
            Toast.makeText(this, "HLS streams (.m3u8) require a download manager app that supports HLS", Toast.LENGTH_LONG).show();
            // Still try to download, but warn the user
        }
        
        // Request headers, title and destination are all set before enqueue, and any exception
        // here, such as a URI the request rejects, is caught and shown as a toast.
        try {
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(url));
            
            // Set title based on media type
            String downloadTitle = movieTitle;
            // The download title uses the same formats as the header, so "Show - S2E5" becomes the
            // file name "Show - S2E5.mp4" for an mp4 URL.
            if ("tv".equals(mediaType) && season != null && episode != null) {
                downloadTitle = movieTitle + " - S" + season + "E" + episode;
            } else if ("anime".equals(mediaType) && episodeNumber != null) {
                downloadTitle = movieTitle + " - EP " + episodeNumber;
            }
            
            request.setTitle(downloadTitle);
            request.setDescription("From " + stream.getProvider());
            
            // Add headers if present (e.g., Referer)
            if (stream.getHeaders() != null && !stream.getHeaders().isEmpty()) {
                for (java.util.Map.Entry<String, String> header : stream.getHeaders().entrySet()) {
                    request.addRequestHeader(header.getKey(), header.getValue());
                }
            }
            
            // Set destination; a "/" in the title would name a folder, so it becomes "_".
            request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, 
                String.valueOf(downloadTitle).replace('/', '_') + getFileExtension(url));
            
            // Allow notification
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            
            // Allow from any network
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // getSystemService can return null, and that case gets a toast instead of an enqueue.
            if (downloadManager != null) {
                long downloadId = downloadManager.enqueue(request);
                Toast.makeText(this, "Download started: " + downloadTitle, Toast.LENGTH_SHORT).show();
                // The returned id is only logged and is not kept for later tracking.
                Logger.d(TAG, "Download started with ID: " + downloadId);
            } else {
                Toast.makeText(this, "Download manager not available", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error starting download", e);
            Toast.makeText(this, "Error starting download: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Checks substrings in a fixed order and falls back to ".mp4". Because a match can be anywhere
     * in the URL, "v.mkv?x=.mp4" gives ".mp4".
     */
    private String getFileExtension(String url) {
        // Try to determine file extension from URL
        if (url.contains(".mp4")) return ".mp4";
        if (url.contains(".mkv")) return ".mkv";
        if (url.contains(".avi")) return ".avi";
        if (url.contains(".m3u8")) return ".m3u8";
        return ".mp4"; // Default
    }

    private String movieTitle;
    private int movieId;
    private Integer movieYear;

    /**
     * Writes a zero-progress history entry using the same content IDs the internal player
     * receives. Any exception is logged and swallowed so that launching the external player still
     * goes ahead.
     */
    private void saveToWatchHistory() {
        try {
            com.app.mlounge.database.WatchlistDatabaseHelper dbHelper =
                new com.app.mlounge.database.WatchlistDatabaseHelper(this);

            if ("tv".equals(mediaType) && season != null && episode != null) {
                String contentId = "tv_" + movieId + "_s" + season + "_e" + episode;
                dbHelper.saveWatchProgress(contentId, "tv", movieTitle, posterPath, season, episode,
                    0L, 0L, null, null, null);
                Logger.d(TAG, "Saved TV show to history: " + contentId);
            } else if ("anime".equals(mediaType) && episodeId != null && episodeNumber != null) {
                String contentId = "anime_" + episodeId + "_1_" + episodeNumber;
                // Anime entries again use season 1 and are the only kind that pass animeId to the
                // database.
                dbHelper.saveWatchProgress(contentId, "anime", movieTitle, posterPath, 1, episodeNumber,
                    0L, 0L, animeId, null, null);
                Logger.d(TAG, "Saved anime to history: " + contentId);
            } else if ("movie".equals(mediaType)) {
                String contentId = "movie_" + movieId;
                dbHelper.saveWatchProgress(contentId, "movie", movieTitle, posterPath, 0, 0,
                    0L, 0L, null, null, null);
                Logger.d(TAG, "Saved movie to history: " + contentId);
            } else if ("adult".equals(mediaType) && videoId != null) {
                String contentId = "adult_" + videoId;
                dbHelper.saveWatchProgress(contentId, "adult", movieTitle, posterPath, 0, 0,
                    0L, 0L, null, null, null);
                Logger.d(TAG, "Saved adult content to history: " + contentId);
            }

            dbHelper.close();
        } catch (Exception e) {
            Logger.e(TAG, "Error saving to watch history", e);
        }
    }

    /**
     * Shuts down the search client and then the executor; executor shutdown lets a running task
     * finish but accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sysalinApi != null) {
            sysalinApi.shutdown();
        }
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
