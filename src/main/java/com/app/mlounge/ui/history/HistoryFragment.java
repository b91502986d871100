/*
 * Shows the user's recent watch history for one content category at a time in a grid and reopens a
 * chosen entry. A spinner sets currentContentType, and each selection and each resume reloads rows
 * from the watchlist database into the one shared HistoryGridAdapter. A click routes on the row's
 * own content type. Movies, TV, anime and adult rows open a details screen. Live TV rows first
 * resolve a playable stream through one of several remote sources, either as enqueued Retrofit
 * calls or on a single-thread executor, then hide a modal loading dialog and hand off to internal
 * or external player selection. The database helper and executor are created in onCreate and
 * released in onDestroy.
 */
package com.app.mlounge.ui.history;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.mlounge.AdultDetailsActivity;
import com.app.mlounge.AnimeDetailsActivity;
import com.app.mlounge.MovieDetailsActivity;
import com.app.mlounge.PlayerActivity;
import com.app.mlounge.PlayerSelectionDialog;
import com.app.mlounge.R;
import com.app.mlounge.SettingsFragment;
import com.app.mlounge.TvShowDetailsActivity;
import com.app.mlounge.adapters.HistoryGridAdapter;
import com.app.mlounge.api.LiveTvApiClient;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.DDLLinkResponse;
import com.app.mlounge.models.TVNowLinkResponse;
import com.app.mlounge.utils.CDNLiveDecoder;
import com.app.mlounge.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryFragment extends Fragment {

    private static final String TAG = "HistoryFragment";
    /**
     * Passed as the limit argument to getWatchHistory on every category load.
     */
    private static final int HISTORY_LIMIT = 20;

    private Spinner categorySpinner;
    private GridView historyGrid;
    private TextView emptyView;
    /**
     * Created once in onCreate. It is read in loadCurrentCategory, written in
     * playWithExternalPlayer and closed in onDestroy, so it must exist before onCreateView runs
     * its first load.
     */
    private WatchlistDatabaseHelper dbHelper;
    private HistoryGridAdapter adapter;
    /**
     * Created lazily by the first showLoading and reused afterwards, so a later showLoading only
     * swaps the message on the same dialog.
     */
    private ProgressDialog loadingDialog;
    /**
     * Runs CDN Live page fetches one at a time in submission order, off the main thread.
     */
    private ExecutorService executorService;

    /**
     * Must hold one of the values in categoryTypes. It starts as "movie", which matches spinner
     * position 0, so the load in onCreateView agrees with the label the spinner first shows.
     */
    private String currentContentType = "movie"; // Default

    /**
     * Parallel lists: index i of categoryNames is the label for index i of categoryTypes. The
     * spinner position is used as an index into categoryTypes, so entries must always be appended
     * to both lists together.
     */
    private List<String> categoryNames = new ArrayList<>();
    private List<String> categoryTypes = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize database helper
        dbHelper = new WatchlistDatabaseHelper(getContext());
        executorService = Executors.newSingleThreadExecutor();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The order below matters. initViews fills the view fields the setup methods use, and
        // setupGridView creates the adapter that loadCurrentCategory calls into. onResume follows
        // this, so the first display loads the history more than once.
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Initialize views
        initViews(view);

        // Setup category spinner
        setupCategorySpinner();

        // Setup grid view
        setupGridView();

        // Load current category (movies by default)
        loadCurrentCategory();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup DPAD navigation: Down from toolbar buttons to category spinner
        if (getActivity() != null) {
            // The toolbar belongs to the activity layout, so it is looked up through the activity
            // rather than this fragment's view. Only the first ImageButton child gets the
            // focus-down link, because of the break.
            androidx.appcompat.widget.Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    if (child instanceof android.widget.ImageButton) {
                        child.setNextFocusDownId(R.id.history_category_spinner);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up rows written while another screen was on top, for example after
        // returning from the player or a details screen.
        loadCurrentCategory();
    }

    private void initViews(View view) {
        categorySpinner = view.findViewById(R.id.history_category_spinner);
        historyGrid = view.findViewById(R.id.history_grid);
        emptyView = view.findViewById(R.id.history_empty);
    }

    /**
     * The lists are fields, and onCreateView can run again on the same fragment instance. Clearing
     * them first keeps a rebuilt spinner from showing each category twice.
     */
    private void setupCategorySpinner() {
        // Prepare category names and types
        categoryNames.clear();
        categoryTypes.clear();

        categoryNames.add("Movies");
        categoryTypes.add("movie");

        categoryNames.add("TV Shows");
        categoryTypes.add("tv");

        categoryNames.add("Live TV");
        categoryTypes.add("livetv");

        categoryNames.add("Anime");
        categoryTypes.add("anime");

        // Add Adult XXX section only if enabled in settings
        if (SettingsFragment.shouldShowAdultInLists(requireContext())) {
            categoryNames.add("Adult XXX");
            categoryTypes.add("adult");
        }

        // Create adapter
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                requireContext(),
                R.layout.spinner_item,
                categoryNames);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(spinnerAdapter);

        // Handle selection changes
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes categoryTypes, which is in the same order as the labels the
                // spinner shows.
                currentContentType = categoryTypes.get(position);
                loadCurrentCategory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    private void setupGridView() {
        // The constructor flag only sets the adapter's starting state. loadCurrentCategory calls
        // setShowProgress on every load because this one adapter serves every category.
        adapter = new HistoryGridAdapter(getContext(), "movie".equals(currentContentType));
        adapter.setOnItemClickListener((item, position) -> onHistoryItemClick(item));
        historyGrid.setAdapter(adapter);

        // Set columns based on screen width
        setGridViewColumns();

        // Make GridView focusable for DPAD navigation
        historyGrid.setFocusable(true);
        // Touch taps do not move focus into the grid, while a remote or DPAD can still focus it
        // and move the selection.
        historyGrid.setFocusableInTouchMode(false);

        // Click the selected item on DPAD center or Enter
        historyGrid.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled, so one press gives one click and not a second one on
            // key-up. Returning false for every other key leaves arrow navigation to the GridView.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                    int selectedPosition = historyGrid.getSelectedItemPosition();
                    // With no selected item there is nothing to click, so the key falls through
                    // unconsumed.
                    if (selectedPosition != AdapterView.INVALID_POSITION) {
                        historyGrid.performItemClick(
                                historyGrid.getSelectedView(),
                                selectedPosition,
                                adapter.getItemId(selectedPosition));
                        return true;
                    }
                }
            }
            return false;
        });

        // Auto-select first visible item when the grid gains focus
        historyGrid.setOnFocusChangeListener((v, hasFocus) -> {
            // Selecting the first visible cell when focus arrives gives an immediate center press
            // a target. Without it the key handler above would see INVALID_POSITION.
            if (hasFocus && historyGrid.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                historyGrid.setSelection(historyGrid.getFirstVisiblePosition());
            }
        });

        // Handle click events
        historyGrid.setOnItemClickListener((parent, view, position, id) -> {
            // performItemClick from the key handler also arrives here, so DPAD and touch clicks
            // share this path into onHistoryItemClick.
            WatchlistDatabaseHelper.WatchProgress item = adapter.getItem(position);
            onHistoryItemClick(item);
        });
    }

    private void setGridViewColumns() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        // The width in dp is divided by about 110 dp per cell and clamped to 2–6 columns. Example:
        // 1080 px at density 3.0 is 360 dp, 360/110 = 3.27, giving 3 columns. 1920 px at density
        // 2.0 is 960 dp, giving 8, which is capped to 6. A 200 dp width gives 1, which is raised
        // to 2.
        int columns = Math.max(2, Math.min(6, (int) (widthDp / 110))); // ~110dp per column

        historyGrid.setNumColumns(columns);
    }

    private void loadCurrentCategory() {
        Logger.d(TAG, "Loading history category: " + currentContentType);

        // Fetch history from database
        List<WatchlistDatabaseHelper.WatchProgress> history = dbHelper.getWatchHistory(
                currentContentType,
                HISTORY_LIMIT);

        String emptyMessage;
        // The default branch is reached only if currentContentType holds something outside the
        // five values the spinner can assign.
        switch (currentContentType) {
            case "movie":
                emptyMessage = "No movie history";
                break;
            case "tv":
                emptyMessage = "No TV show history";
                break;
            case "livetv":
                emptyMessage = "No live TV history";
                break;
            case "anime":
                emptyMessage = "No anime history";
                break;
            case "adult":
                emptyMessage = "No adult history";
                break;
            default:
                emptyMessage = "No history";
                break;
        }

        // Show progress only for movies
        adapter.setShowProgress("movie".equals(currentContentType));

        // Null and empty results are handled alike. The adapter is still cleared so the hidden
        // grid keeps no stale items from the previous category.
        if (history == null || history.isEmpty()) {
            adapter.updateItems(Collections.emptyList());
            historyGrid.setVisibility(View.GONE);
            emptyView.setText(emptyMessage);
            emptyView.setVisibility(View.VISIBLE);
            Logger.d(TAG, currentContentType + " history: empty");
        } else {
            adapter.updateItems(history);
            historyGrid.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            Logger.d(TAG, currentContentType + " history: " + history.size() + " items");
        }
    }

    private void onHistoryItemClick(WatchlistDatabaseHelper.WatchProgress item) {
        Logger.d(TAG, "History item clicked: " + item.contentId + " - " + item.title + " (type: "
                + item.contentType + ")");

        Intent intent = null;

        // Routing uses the row's own contentType, not the category currently selected in the
        // spinner.
        switch (item.contentType) {
            case "movie":
                // Extract movie ID and open movie details
                String movieId = item.contentId.replace("movie_", "");
                try {
                    int id = Integer.parseInt(movieId);
                    intent = new Intent(getContext(), MovieDetailsActivity.class);
                    intent.putExtra("movie_id", id);
                    Logger.d(TAG, "Opening movie ID: " + id);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Invalid movie ID: " + movieId, e);
                    Toast.makeText(getContext(), "Error: Invalid movie ID", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;

            case "tv":
                // Extract TV show ID and open TV show details
                String[] parts = item.contentId.split("_");
                if (parts.length >= 2) {
                    try {
                        int id = Integer.parseInt(parts[1]);
                        intent = new Intent(getContext(), TvShowDetailsActivity.class);
                        intent.putExtra("tv_show_id", id);
                        Logger.d(TAG, "Opening TV show ID: " + id);
                    } catch (NumberFormatException e) {
                        Logger.e(TAG, "Invalid TV show ID: " + parts[1], e);
                        Toast.makeText(getContext(), "Error: Invalid TV show ID", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    Toast.makeText(getContext(), "Error: Invalid TV show format", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;

            case "livetv":
                // For Live TV, resolve the stream source and show player selection
                Logger.d(TAG,
                        "Live TV from history - Title: " + item.title + ", linksUrl: " + item.linksUrl + ", pkId: "
                                + item.pkId);

                // Check if this is a CDN Live TV channel
                if (item.linksUrl != null && item.linksUrl.contains("cdn-live.tv")) {
                    // This is a CDN Live channel - need to resolve the stream URL
                    Logger.d(TAG, "Resolving CDN Live stream from history: " + item.title);
                    Toast.makeText(getContext(), "Loading CDN Live stream...", Toast.LENGTH_SHORT).show();
                    resolveCDNLiveStreamAndShowPlayerSelection(item);
                    return;
                } else if (item.linksUrl != null && item.linksUrl.contains("pluto.tv")) {
                    // This is a Pluto TV channel - linksUrl IS the direct playlist URL
                    Logger.d(TAG, "Playing Pluto TV channel from history: " + item.title);
                    // The stored linksUrl is played as-is with null headers. The internal player
                    // then attaches no header bundle.
                    playLiveTvWithPlayerSelection(item, item.linksUrl, null);
                    return;
                } else if (item.linksUrl != null && item.linksUrl.contains("iptv-org.github.io")) {
                    // This is an IPTV Org channel - linksUrl IS the direct stream URL
                    Logger.d(TAG, "Playing IPTV Org channel from history: " + item.title);
                    playLiveTvWithPlayerSelection(item, item.linksUrl, null);
                    return;
                } else if (item.pkId != null && item.linksUrl != null && !item.linksUrl.isEmpty()) {
                    // This is a DDL channel - fetch using the API
                    Logger.d(TAG,
                            "Fetching Live TV stream: pk_id=" + item.pkId + ", links_url=" + item.linksUrl);
                    Toast.makeText(getContext(), "Loading stream...", Toast.LENGTH_SHORT).show();

                    // Check if this is a TVNOW channel
                    if (item.linksUrl.contains("tvnow.to")) {
                        fetchTVNowLinkAndShowPlayerSelection(item);
                    } else {
                        fetchDDLLinkAndShowPlayerSelection(item);
                    }
                    return;
                } else {
                    Logger.w(TAG, "Cannot determine stream source - linksUrl: " + item.linksUrl + ", pkId: "
                            + item.pkId);
                    Toast.makeText(getContext(), "Cannot replay Live TV from history. Stream info not available.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

            case "anime":
                // For anime, we need the anime ID
                if (item.animeId != null && !item.animeId.isEmpty()) {
                    // We have the anime ID stored! Open details page
                    intent = new Intent(getContext(), AnimeDetailsActivity.class);
                    intent.putExtra("anime_id", item.animeId);
                    Logger.d(TAG, "Opening anime ID: " + item.animeId);
                } else {
                    // No anime ID stored - show message that they should continue from anime section
                    Toast.makeText(getContext(),
                            "Please continue watching \"" + item.title + "\" from the Anime section",
                            Toast.LENGTH_LONG).show();
                    Logger.d(TAG, "Anime clicked from history without animeId: " + item.title);
                    return;
                }
                break;

            case "adult":
                // Extract adult video ID and open adult details
                String videoId = item.contentId.replace("adult_", "");
                intent = new Intent(getContext(), AdultDetailsActivity.class);
                intent.putExtra("video_id", videoId);
                Logger.d(TAG, "Opening adult video ID: " + videoId);
                break;

            default:
                Toast.makeText(getContext(), "Unknown content type: " + item.contentType, Toast.LENGTH_SHORT).show();
                Logger.w(TAG, "Unknown content type: " + item.contentType);
                return;
        }

        // Only the branches that end in break get here, and each of them sets intent. Every
        // failing or asynchronous branch returns earlier.
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void showLoading(String message) {
        // Nothing is shown once the host activity is gone or finishing. A later hideLoading then
        // finds no showing dialog and does nothing.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            // The dialog cannot be cancelled, so it only closes through hideLoading. Every
            // callback path below calls it while the fragment is still attached.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        // Safe to call on every outcome path, whether or not the dialog was ever created or shown.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void fetchDDLLinkAndShowPlayerSelection(WatchlistDatabaseHelper.WatchProgress item) {
        Logger.d(TAG, "Fetching DDL link for: " + item.title + ", linksUrl: " + item.linksUrl);
        showLoading("Fetching stream for " + item.title + "...");
        // Retrofit on Android delivers these callbacks on the main thread, so the toasts and
        // dialog calls below need no thread hop.
        LiveTvApiClient.getDDLApiService().getDDLLink(item.linksUrl).enqueue(new Callback<DDLLinkResponse>() {
            @Override
            public void onResponse(@NonNull Call<DDLLinkResponse> call,
                    @NonNull Response<DDLLinkResponse> response) {
                // An answer that comes after the user left the screen has nowhere to show.
                if (!isAdded()) return;
                Logger.d(TAG, "DDL API response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    DDLLinkResponse.DDLLinkData data = response.body().getData();
                    Logger.d(TAG, "DDL response data: " + (data != null ? "present" : "null"));
                    if (data != null) {
                        Logger.d(TAG, "DDL source: " + data.getSource());
                    }
                    // A body with no data, or data without a source, counts as "not available" and
                    // not as an HTTP failure.
                    if (data != null && data.getSource() != null) {
                        hideLoading();
                        // Use headers from API response, or empty map as fallback
                        Map<String, String> headers = data.getHeaders();
                        if (headers == null) {
                            headers = new HashMap<>();
                        }
                        Logger.d(TAG, "DDL Headers from API: " + headers.toString());
                        // An empty header map behaves like null downstream. playWithInternalPlayer
                        // and playWithExternalPlayer both skip an empty map.
                        playLiveTvWithPlayerSelection(item, data.getSource(), headers);
                    } else {
                        hideLoading();
                        Toast.makeText(getContext(), "Stream not available", Toast.LENGTH_SHORT).show();
                        Logger.e(TAG, "DDL data or source is null");
                    }
                } else {
                    hideLoading();
                    Toast.makeText(getContext(), "Failed to fetch stream", Toast.LENGTH_SHORT).show();
                    Logger.e(TAG, "DDL API error: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<DDLLinkResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                hideLoading();
                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                Logger.e(TAG, "DDL API failure: " + t.getMessage(), t);
            }
        });
    }

    private void fetchTVNowLinkAndShowPlayerSelection(WatchlistDatabaseHelper.WatchProgress item) {
        showLoading("Fetching stream for " + item.title + "...");
        // This API is keyed by the row's pkId, while the DDL call is keyed by linksUrl.
        LiveTvApiClient.getTVNowApiService().getTVNowLink(item.pkId).enqueue(new Callback<TVNowLinkResponse>() {
            @Override
            public void onResponse(@NonNull Call<TVNowLinkResponse> call,
                    @NonNull Response<TVNowLinkResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<TVNowLinkResponse.TVNowLink> links = response.body().getLinks();
                    if (links != null && !links.isEmpty()) {
                        // Only the first link entry is examined, and any others in the list are
                        // ignored.
                        TVNowLinkResponse.TVNowLink link = links.get(0); // Get first link
                        String streamUrl = null;
                        String userAgent = null;

                        // Extract stream URL and User-Agent
                        if (link.getUrl() != null) {
                            // Every url item with a non-empty link overwrites streamUrl, and every
                            // non-null user agent overwrites userAgent, so the last ones in list
                            // order win. For example, items [link x] and [link y, agent u] give
                            // stream y with agent u.
                            for (TVNowLinkResponse.TVNowUrlItem urlItem : link.getUrl()) {
                                if ("Link".equals(urlItem.getLink())) {
                                    streamUrl = urlItem.getLink();
                                } else if (urlItem.getLink() != null && !urlItem.getLink().isEmpty()) {
                                    streamUrl = urlItem.getLink();
                                }
                                if (urlItem.getUserAgent() != null) {
                                    userAgent = urlItem.getUserAgent();
                                }
                            }
                        }

                        if (streamUrl != null) {
                            // Prepare headers with User-Agent for TVNOW
                            hideLoading();
                            // When no user agent was found this map stays empty, and the player
                            // receives no headers.
                            Map<String, String> headers = new HashMap<>();
                            if (userAgent != null) {
                                headers.put("User-Agent", userAgent);
                            }
                            playLiveTvWithPlayerSelection(item, streamUrl, headers);
                        } else {
                            hideLoading();
                            Toast.makeText(getContext(), "No stream available", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        hideLoading();
                        Toast.makeText(getContext(), "No links available", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideLoading();
                    Toast.makeText(getContext(), "Failed to fetch stream", Toast.LENGTH_SHORT).show();
                    Logger.e(TAG, "TVNOW API error: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<TVNowLinkResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                hideLoading();
                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                Logger.e(TAG, "TVNOW API failure", t);
            }
        });
    }

    private void resolveCDNLiveStreamAndShowPlayerSelection(WatchlistDatabaseHelper.WatchProgress progress) {
        showLoading("Resolving CDN Live stream...");

        // The blocking HttpURLConnection work runs on the executor, since Android rejects network
        // I/O on the main thread with NetworkOnMainThreadException.
        executorService.execute(() -> {
            try {
                // Fetch HTML page from CDN Live (using stored linksUrl)
                String embedUrl = progress.linksUrl;
                // A malformed stored URL throws here and reaches the catch below, which shows the
                // exception message.
                URL url = new URL(embedUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                // Any status other than 200 is turned into an exception. For example, a 404 is
                // shown to the user as "Error: HTTP Error: 404".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                // The whole page is buffered, and each line gets its newline back so the decoder
                // sees the original line structure.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder htmlContent = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    htmlContent.append(line).append("\n");
                }
                reader.close();

                // Extract playlist URL using CDNLiveDecoder
                String playlistUrl = CDNLiveDecoder.extractPlaylistUrl(htmlContent.toString());

                // Update UI on main thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideLoading();
                        if (playlistUrl != null && !playlistUrl.isEmpty()) {
                            // Prepare headers for CDN Live
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            // The resolved playlist is requested with Origin and Referer headers
                            // naming the CDN Live site. The embed page URL goes on as the
                            // links-URL override for the internal player.
                            headers.put("Origin", "https://cdn-live.tv");
                            headers.put("Referer", "https://cdn-live.tv/");

                            // Play with player selection
                            playLiveTvWithPlayerSelection(progress, playlistUrl, headers, embedUrl);
                        } else {
                            Toast.makeText(getContext(), "Failed to extract CDN Live stream URL", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

            } catch (Exception e) {
                Logger.e(TAG, "Error resolving CDN Live stream from history", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideLoading();
                        Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void playLiveTvWithPlayerSelection(WatchlistDatabaseHelper.WatchProgress item, String sourceUrl,
            Map<String, String> headers) {
        // Passes a null override, so the internal player receives the row's own linksUrl.
        playLiveTvWithPlayerSelection(item, sourceUrl, headers, null);
    }

    private void playLiveTvWithPlayerSelection(WatchlistDatabaseHelper.WatchProgress item, String sourceUrl,
            Map<String, String> headers, String linksUrlOverride) {
        // Check player preference
        String playerPreference = SettingsFragment.getDefaultPlayer(requireContext());
        Logger.d(TAG, "Player preference: " + playerPreference);

        if ("always_ask".equals(playerPreference)) {
            // Check if fragment is attached and state is not saved before showing dialog
            if (isAdded() && !isStateSaved()) {
                // Show player selection dialog
                PlayerSelectionDialog dialog = new PlayerSelectionDialog();
                // The callback runs when the user picks an option. The internal choice carries the
                // headers and override, and an external choice carries that option's package name.
                dialog.setPlayerSelectionListener(option -> {
                    if (option.isInternalPlayer) {
                        playWithInternalPlayer(item, sourceUrl, headers, linksUrlOverride);
                    } else {
                        playWithExternalPlayer(item, sourceUrl, headers, option.packageName);
                    }
                });
                dialog.show(getParentFragmentManager(), "player_selection");
            } else {
                Logger.w(TAG, "Cannot show dialog - fragment not attached or state already saved");
            }
        } else if ("internal".equals(playerPreference)) {
            // Always use internal player
            playWithInternalPlayer(item, sourceUrl, headers, linksUrlOverride);
        } else {
            // Specific app preference selected - use it directly
            playWithExternalPlayer(item, sourceUrl, headers, playerPreference);
        }
    }

    private void playWithInternalPlayer(WatchlistDatabaseHelper.WatchProgress item, String sourceUrl,
            Map<String, String> headers, String linksUrlOverride) {
        // content_type is fixed to "livetv", and season and episode are 0, because only live TV
        // playback comes through here.
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("stream_url", sourceUrl);
        intent.putExtra("stream_title", item.title);
        intent.putExtra("content_id", item.contentId);
        intent.putExtra("content_type", "livetv");
        intent.putExtra("poster_path", item.posterPath);
        intent.putExtra("season", 0);
        intent.putExtra("episode", 0);

        // Pass Live TV DDL parameters for replay from history
        if (item.pkId != null) {
            intent.putExtra("live_tv_pk_id", item.pkId);
        }
        if (item.linksUrl != null) {
            intent.putExtra("live_tv_links_url", item.linksUrl);
        }

        // If linksUrl override is provided (for CDN Live), use it instead
        if (linksUrlOverride != null) {
            // This is written after the row's linksUrl under the same key, so when present it
            // replaces that value.
            intent.putExtra("live_tv_links_url", linksUrlOverride);
        }

        // Pass headers if available
        if (headers != null && !headers.isEmpty()) {
            // Each header becomes one string entry, keyed by the header name, inside the
            // "stream_headers" bundle.
            Bundle headerBundle = new Bundle();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headerBundle.putString(entry.getKey(), entry.getValue());
            }
            intent.putExtra("stream_headers", headerBundle);
        }

        startActivity(intent);
    }

    private void playWithExternalPlayer(WatchlistDatabaseHelper.WatchProgress item, String sourceUrl,
            Map<String, String> headers, String packageName) {
        try {
            // Save watch progress before opening external player
            dbHelper.saveWatchProgress(
                    item.contentId,
                    item.contentType,
                    item.title,
                    item.posterPath,
                    item.season,
                    item.episode,
                    0L, // No progress tracking for external player
                    0L, // No duration tracking for external player
                    item.animeId,
                    item.pkId,
                    item.linksUrl);
            Logger.d(TAG, "Updated Live TV history before external player: " + item.contentId);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(sourceUrl), "video/*");
            intent.setPackage(packageName);

            // Pass headers if available
            if (headers != null && !headers.isEmpty()) {
                // Convert headers to array format: [key1, value1, key2, value2, ...]
                java.util.ArrayList<String> headerList = new java.util.ArrayList<>();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    headerList.add(entry.getKey());
                    headerList.add(entry.getValue());
                }
                intent.putExtra("headers", headerList.toArray(new String[0]));
            }

            intent.putExtra("title", item.title);
            // setPackage limits resolution to that one app. If it is not installed, startActivity
            // throws ActivityNotFoundException, which the catch below turns into a toast.
            startActivity(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Error opening external player", e);
            Toast.makeText(getContext(), "Error opening player: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
        if (executorService != null) {
            // shutdown accepts no new tasks but does not interrupt one already running. That
            // task's UI updates are guarded by its own getActivity check.
            executorService.shutdown();
        }
    }
}
