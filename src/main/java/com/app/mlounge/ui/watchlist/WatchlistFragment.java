/*
 * Shows the user's saved watchlist as a grid, one category at a time, with each category read from
 * a local database helper. A spinner keeps two parallel lists of display names and type keys, and
 * the selected key is stored in currentContentType. That one field decides which list is loaded,
 * how the adapter renders it and how a click is routed. Clicking a movie, TV show, anime or adult
 * item opens its details screen. Clicking a live TV channel turns its stored provider data into a
 * stream URL and headers, sometimes through a Retrofit call or a page fetch on a single-thread
 * executor, and then hands it to the internal player or an external app according to the player
 * setting. When Trakt is logged in, the view setup also starts a watchlist import that reloads the
 * grid if anything changed.
 */
package com.app.mlounge.ui.watchlist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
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
import com.app.mlounge.adapters.WatchlistGridAdapter;
import com.app.mlounge.api.LiveTvApiClient;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.Anime;
import com.app.mlounge.models.DDLLinkResponse;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.TVNowLinkResponse;
import com.app.mlounge.models.TvShow;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the view references, the database helper and the executor for one fragment instance; the
 * helper and executor live from onCreate to onDestroy.
 */
public class WatchlistFragment extends Fragment {
    private static final String TAG = "WatchlistFragment";

    private Spinner categorySpinner;
    private GridView watchlistGrid;
    private TextView emptyView;
    /**
     * One adapter serves every category; switching categories changes its content type and items
     * in place rather than building a new adapter.
     */
    private WatchlistGridAdapter adapter;
    /**
     * Queried synchronously by loadCurrentCategory and also used to remove channels and save
     * history, so it must stay open until onDestroy closes it.
     */
    private WatchlistDatabaseHelper dbHelper;
    /**
     * A single thread runs the CDN page fetches one at a time, in the order they are submitted.
     */
    private ExecutorService executorService;
    /**
     * Holds one of the keys added to categoryTypes; a key that the switch in loadCurrentCategory
     * doesn't handle leaves the items null and shows the generic empty message.
     */
    private String currentContentType = "movie"; // Default to movies

    // Dynamic category lists
    private List<String> categoryNames = new ArrayList<>();
    /**
     * Indexed in step with categoryNames, so a spinner position maps to its key by index; both
     * lists must always be appended together.
     */
    private List<String> categoryTypes = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because onCreateView already loads a category from
        // it.
        dbHelper = new WatchlistDatabaseHelper(getContext());
        executorService = Executors.newSingleThreadExecutor();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_watchlist, container, false);

        // Sync Trakt watchlist if user is logged in
        syncTraktWatchlist();

        // loadCurrentCategory dereferences the adapter, the grid and the empty view, so it has to
        // run after initViews and setupGridView have assigned them.
        initViews(view);
        setupCategorySpinner();
        setupGridView();
        loadCurrentCategory();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up navigation from Toolbar to Spinner
        if (getActivity() != null) {
            // The toolbar comes from the hosting activity's layout, not the fragment's, so it is
            // absent when the activity has no view with that id.
            androidx.appcompat.widget.Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Find the first toolbar button and set its nextFocusDown
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    if (child instanceof ImageButton) {
                        // Only the first ImageButton child is linked, so pressing D-pad Down from
                        // that button moves focus onto the category spinner.
                        child.setNextFocusDownId(R.id.watchlist_category_spinner);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload current category to reflect any changes made elsewhere
        loadCurrentCategory();
    }

    private void initViews(View view) {
        categorySpinner = view.findViewById(R.id.watchlist_category_spinner);
        watchlistGrid = view.findViewById(R.id.watchlist_grid);
        emptyView = view.findViewById(R.id.watchlist_empty);
    }

    /**
     * Rebuilds both lists from scratch each time the view is created, so the adult setting is only
     * read at that moment. The four fixed entries always take positions 0 to 3, and the optional
     * adult entry, when present, comes last at position 4.
     */
    private void setupCategorySpinner() {
        // Build dynamic category list based on user settings
        categoryNames.clear();
        categoryTypes.clear();

        // Always show Movies, TV Shows, Live TV and Anime
        categoryNames.add("Movies");
        categoryTypes.add("movie");

        categoryNames.add("TV Shows");
        categoryTypes.add("tv");

        categoryNames.add("Live TV");
        categoryTypes.add("livetv");

        categoryNames.add("Anime");
        categoryTypes.add("anime");

        // XXX only if enabled in settings
        if (SettingsFragment.shouldShowAdultInLists(requireContext())) {
            categoryNames.add("Adult XXX");
            categoryTypes.add("adult");
        }

        // The adapter uses categoryNames for its labels, while categoryTypes supplies the key for
        // each position.
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(requireContext(),
                R.layout.spinner_item, categoryNames);
        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in categoryTypes, so position 2 gives "livetv" whether
                // or not the adult entry is present.
                currentContentType = categoryTypes.get(position);
                loadCurrentCategory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupGridView() {
        // Set default content type for adapter
        adapter = new WatchlistGridAdapter(getContext(), currentContentType);
        // Both this listener and the grid's item click listener read currentContentType at click
        // time, not at setup time.
        adapter.setOnItemClickListener((item, position) -> {
            onWatchlistItemClick(item, currentContentType);
        });
        watchlistGrid.setAdapter(adapter);

        // Set dynamic number of columns based on screen width
        setGridViewColumns();

        // Enable navigation
        watchlistGrid.setFocusable(true);
        // The grid can take focus for D-pad navigation, but touching it does not move it into
        // focus mode.
        watchlistGrid.setFocusableInTouchMode(false);

        // Handle key events for selection
        watchlistGrid.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled, so one press of center or enter opens an item once
            // rather than again on key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int position = watchlistGrid.getSelectedItemPosition();
                    if (position != GridView.INVALID_POSITION) {
                        // performItemClick calls the grid's OnItemClickListener set below, so a
                        // key press follows the same path as a tap.
                        watchlistGrid.performItemClick(
                                watchlistGrid.getSelectedView(),
                                position,
                                adapter.getItemId(position));
                        return true;
                    }
                }
            }
            // Returning false when nothing is selected, or for any other key, lets the event
            // continue to the default handling.
            return false;
        });

        // Handle focus
        watchlistGrid.setOnFocusChangeListener((v, hasFocus) -> {
            // Selects the first visible tile when the grid gains focus with no selection, so a
            // center press right after focusing has a target.
            if (hasFocus && watchlistGrid.getSelectedItemPosition() == GridView.INVALID_POSITION) {
                watchlistGrid.setSelection(watchlistGrid.getFirstVisiblePosition());
            }
        });

        // Set up click listener based on content type
        watchlistGrid.setOnItemClickListener((parent, view, position, id) -> {
            // getItem returns an untyped object; the content type and the instanceof checks in
            // onWatchlistItemClick decide how it is used.
            Object item = adapter.getItem(position);
            onWatchlistItemClick(item, currentContentType);
        });

        // Set up long click listener for Live TV removal
        watchlistGrid.setOnItemLongClickListener((parent, view, position, id) -> {
            // Long press is only acted on for live TV; for other categories it returns false and
            // the press is not consumed.
            if ("livetv".equals(currentContentType)) {
                Object item = adapter.getItem(position);
                onWatchlistItemLongClick(item, currentContentType, position);
                return true;
            }
            return false;
        });
    }

    /**
     * Divides the screen width in dp by a 110 dp column and clamps the result to 2 to 6, using
     * integer division. For example, 1080 px at density 3.0 is 360 dp, which gives 3 columns. A
     * width of 1920 px at 2.0 is 960 dp, which gives 8 and is capped to 6. A width of 540 px at
     * 3.0 is 180 dp, which gives 1 and is raised to 2.
     */
    private void setGridViewColumns() {
        int columnWidth = 110; // dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidthDp = (int) (metrics.widthPixels / metrics.density);
        int columns = screenWidthDp / columnWidth;
        columns = Math.max(2, Math.min(columns, 6)); // Min 2 columns, max 6 columns
        watchlistGrid.setNumColumns(columns);
    }

    /**
     * Reads the list for currentContentType straight from the database on the calling thread. It
     * is called from onCreateView, onResume, spinner selection, live TV removal and, through the
     * UI thread, the Trakt import callback.
     */
    private void loadCurrentCategory() {
        Logger.d(TAG, "Loading watchlist category: " + currentContentType);
        // Stays null when the key matches no case, and that path is treated the same as an empty
        // list.
        List<?> items = null;
        String emptyMessage = "No items in watchlist";

        switch (currentContentType) {
            case "movie":
                items = dbHelper.getAllWatchlistMovies();
                emptyMessage = "No movies in watchlist";
                break;
            case "tv":
                items = dbHelper.getAllWatchlistTvShows();
                emptyMessage = "No TV shows in watchlist";
                break;
            case "livetv":
                items = dbHelper.getAllWatchlistLiveTvChannels();
                emptyMessage = "No live TV channels in watchlist";
                break;
            case "anime":
                items = dbHelper.getAllWatchlistAnime();
                emptyMessage = "No anime in watchlist";
                break;
            case "adult":
                items = dbHelper.getAllWatchlistAdultVideos();
                emptyMessage = "No adult content in watchlist";
                break;
        }

        // Update adapter content type
        adapter.setContentType(currentContentType);

        // Always update adapter to clear old data
        if (items == null || items.isEmpty()) {
            // Clearing the adapter as well as hiding the grid keeps the previous category's items
            // from appearing if the grid becomes visible again.
            adapter.updateItems(java.util.Collections.emptyList());
            watchlistGrid.setVisibility(View.GONE);
            emptyView.setText(emptyMessage);
            emptyView.setVisibility(View.VISIBLE);
            Logger.d(TAG, currentContentType + " watchlist: empty");
        } else {
            adapter.updateItems(items);
            watchlistGrid.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            Logger.d(TAG, currentContentType + " watchlist: " + items.size() + " items");
        }
    }

    /**
     * Builds a details intent for movie, TV and anime only when the item is also of the matching
     * class; otherwise the intent stays null and the click does nothing. The live TV branch always
     * returns before the final startActivity. The live TV and adult branches cast the item to
     * WatchlistItem directly, so those categories must supply that type.
     */
    private void onWatchlistItemClick(Object item, String contentType) {
        Intent intent = null;

        if ("movie".equals(contentType) && item instanceof Movie) {
            Movie movie = (Movie) item;
            intent = new Intent(getContext(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            Logger.d(TAG, "Opening movie: " + movie.getTitle());

        } else if ("tv".equals(contentType) && item instanceof TvShow) {
            TvShow tvShow = (TvShow) item;
            intent = new Intent(getContext(), TvShowDetailsActivity.class);
            intent.putExtra("tv_show_id", tvShow.getId());
            Logger.d(TAG, "Opening TV show: " + tvShow.getName());

        } else if ("anime".equals(contentType) && item instanceof Anime) {
            Anime anime = (Anime) item;
            intent = new Intent(getContext(), AnimeDetailsActivity.class);
            intent.putExtra("anime_id", anime.getId());
            Logger.d(TAG, "Opening anime: " + anime.getName());

        } else if ("livetv".equals(contentType)) {
            // Live TV - play directly
            WatchlistDatabaseHelper.WatchlistItem watchlistItem = (WatchlistDatabaseHelper.WatchlistItem) item;
            // The provider label is read from the item's subtitle field, and every branch below
            // compares against it.
            String provider = watchlistItem.subtitle;

            Logger.d(TAG, "Live TV clicked - Channel: " + watchlistItem.title +
                    ", Provider: " + provider +
                    ", linksUrl: " + watchlistItem.linksUrl +
                    ", pkId: " + watchlistItem.pkId);

            // Check if it's a CDN Live channel
            if ((provider != null && provider.toLowerCase().contains("cdn")) ||
                    (watchlistItem.linksUrl != null && watchlistItem.linksUrl.contains("cdn-live.tv"))) {
                if (watchlistItem.linksUrl != null && !watchlistItem.linksUrl.isEmpty()) {
                    Logger.d(TAG, "Playing CDN Live channel from watchlist: " + watchlistItem.title);
                    Toast.makeText(getContext(), "Loading CDN Live stream...", Toast.LENGTH_SHORT).show();
                    resolveCDNLiveStreamAndShowPlayerSelection(watchlistItem);
                } else {
                    Logger.w(TAG, "CDN Live channel has no player URL");
                    Toast.makeText(getContext(), "CDN Live channel missing player URL", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Live TV - Play directly with player selection
            if ("Pluto TV".equalsIgnoreCase(provider) && watchlistItem.linksUrl != null) {
                Logger.d(TAG, "Playing Pluto TV channel from watchlist: " + watchlistItem.title);
                playLiveTvWithPlayerSelection(watchlistItem, watchlistItem.linksUrl, null);
                return;
            }

            // Check if it's an IPTV Org channel
            if ("IPTV Org".equalsIgnoreCase(provider) && watchlistItem.linksUrl != null) {
                Logger.d(TAG, "Playing IPTV Org channel from watchlist: " + watchlistItem.title);
                playLiveTvWithPlayerSelection(watchlistItem, watchlistItem.linksUrl, null);
                return;
            }

            // Check if it's a DDL channel
            if ("DDL".equalsIgnoreCase(provider) && watchlistItem.linksUrl != null) {
                fetchDDLLinkAndShowPlayerSelection(watchlistItem);
                return;
            }

            // Check if it's a TVNow channel
            if ("TVNow".equalsIgnoreCase(provider) && watchlistItem.pkId != null) {
                fetchTVNowLinkAndShowPlayerSelection(watchlistItem);
                return;
            }

            Logger.w(TAG, "Unable to determine provider or missing stream info");
            // Reached for an unknown provider, or a known one whose required field is null; the
            // provider is shown in the message and may print as "null".
            Toast.makeText(getContext(), "Unable to play: missing stream information (Provider: " + provider + ")", Toast.LENGTH_SHORT)
                    .show();
            return;

        } else if ("adult".equals(contentType)) {
            WatchlistDatabaseHelper.WatchlistItem watchlistItem = (WatchlistDatabaseHelper.WatchlistItem) item;
            intent = new Intent(getContext(), AdultDetailsActivity.class);
            // Adult items pass the watchlist row's id as the video id.
            intent.putExtra("video_id", watchlistItem.id);
            Logger.d(TAG, "Opening adult video: " + watchlistItem.title);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Only the live TV category removes anything here, since the long-press listener already
     * filters on that type.
     */
    private void onWatchlistItemLongClick(Object item, String contentType, int position) {
        if ("livetv".equals(contentType)) {
            // Remove the channel from the watchlist
            WatchlistDatabaseHelper.WatchlistItem watchlistItem = (WatchlistDatabaseHelper.WatchlistItem) item;
            String channelName = watchlistItem.title;
            // Removal matches on the title together with extraData as the provider value, not on
            // subtitle as the click path does.
            String provider = watchlistItem.extraData;

            if (dbHelper.removeLiveTvChannelFromWatchlist(channelName, provider)) {
                Toast.makeText(getContext(), channelName + " removed from watchlist", Toast.LENGTH_SHORT).show();
                // Reloading after a successful delete removes the tile, and it switches to the
                // empty view if that was the last channel.
                loadCurrentCategory(); // Reload to refresh grid
                Logger.d(TAG, "Removed Live TV channel: " + channelName);
            } else {
                Toast.makeText(getContext(), "Failed to remove from watchlist", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Live TV Playback Methods
    private void fetchDDLLinkAndShowPlayerSelection(WatchlistDatabaseHelper.WatchlistItem liveTvItem) {
        // Retrofit runs the callback on the Android main thread, so the toasts and player launch
        // below can touch the UI directly.
        LiveTvApiClient.getDDLApiService().getDDLLink(liveTvItem.linksUrl).enqueue(new Callback<DDLLinkResponse>() {
            @Override
            public void onResponse(Call<DDLLinkResponse> call, Response<DDLLinkResponse> response) {
                // An answer that comes after the user left the screen has nowhere to show.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    DDLLinkResponse.DDLLinkData linkData = response.body().getData();
                    if (linkData != null && linkData.getSource() != null) {
                        // Build headers map - use an empty map if the API doesn't provide one
                        java.util.Map<String, String> headers = linkData.getHeaders();
                        // Substituting an empty map means this path never passes null headers;
                        // both player methods skip headers when the map is empty.
                        if (headers == null) {
                            headers = new java.util.HashMap<>();
                        }

                        Logger.d(TAG, "DDL Headers from API: " + headers.toString());

                        playLiveTvWithPlayerSelection(liveTvItem, linkData.getSource(), headers);
                    } else {
                        // The request succeeded but returned no data or no source URL.
                        Toast.makeText(requireActivity(), "No stream available", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Covers a non-2xx status or a missing body, as opposed to a transport
                    // failure, which arrives in onFailure.
                    Toast.makeText(requireActivity(), "Failed to fetch stream link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DDLLinkResponse> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireActivity(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchTVNowLinkAndShowPlayerSelection(WatchlistDatabaseHelper.WatchlistItem liveTvItem) {
        LiveTvApiClient.getTVNowApiService().getTVNowLink(liveTvItem.pkId).enqueue(new Callback<TVNowLinkResponse>() {
            @Override
            public void onResponse(Call<TVNowLinkResponse> call, Response<TVNowLinkResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<TVNowLinkResponse.TVNowLink> links = response.body().getLinks();
                    if (links != null && !links.isEmpty()) {
                        // Get the first link's URL and user agent
                        TVNowLinkResponse.TVNowLink link = links.get(0);
                        List<TVNowLinkResponse.TVNowUrlItem> urlItems = link.getUrl();

                        String selectedUrl = null;
                        String selectedUserAgent = null;

                        // Extract URL and userAgent from the URL items
                        // The last non-empty link wins
                        if (urlItems != null) {
                            for (TVNowLinkResponse.TVNowUrlItem item : urlItems) {
                                // Both branches take the item's link, so any non-empty link
                                // replaces the earlier one, and null or empty links are skipped.
                                // For example, links "a", "" and "b" give "b".
                                if ("Link".equals(item.getLink())) {
                                    selectedUrl = item.getLink();
                                } else if (item.getLink() != null && !item.getLink().isEmpty()) {
                                    selectedUrl = item.getLink();
                                }

                                // Always capture userAgent if it exists
                                if (item.getUserAgent() != null) {
                                    selectedUserAgent = item.getUserAgent();
                                }
                            }
                        }

                        if (selectedUrl != null) {
                            // The map is empty when no user agent was found, so the player then
                            // receives no headers.
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            if (selectedUserAgent != null) {
                                headers.put("User-Agent", selectedUserAgent);
                            }

                            playLiveTvWithPlayerSelection(liveTvItem, selectedUrl, headers);
                        } else {
                            Toast.makeText(requireActivity(), "No stream available", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireActivity(), "No links available", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(requireActivity(), "Failed to fetch stream link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<TVNowLinkResponse> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireActivity(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resolveCDNLiveStreamAndShowPlayerSelection(WatchlistDatabaseHelper.WatchlistItem item) {
        // The fetch runs on the executor because HttpURLConnection blocks, and network I/O on the
        // Android main thread throws NetworkOnMainThreadException.
        executorService.execute(() -> {
            try {
                // For watchlist, linksUrl stores the original player page URL
                String playerPageUrl = item.linksUrl;

                Logger.d(TAG, "Resolving CDN Live stream from watchlist: " +
                        item.title + ", URL: " + playerPageUrl);

                // Fetch the player page
                java.net.URL url = new java.net.URL(playerPageUrl);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                // Connecting and reading each have their own 10 second limit, so a slow page can
                // take up to about 20 seconds before the timeout error reaches the catch.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                // Only a 200 response is parsed; any other code is turned into an exception so it
                // shows through the same error toast, for example "Error: HTTP Error: 404".
                if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(connection.getInputStream()));
                    StringBuilder htmlContent = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // The page is rebuilt line by line with newline separators before being
                        // handed to the decoder as a single string.
                        htmlContent.append(line).append("\n");
                    }
                    reader.close();

                    // Extract playlist URL from HTML
                    String directUrl = com.app.mlounge.utils.CDNLiveDecoder.extractPlaylistUrl(
                            htmlContent.toString());

                    // The result is posted to the UI thread because toasts, dialogs and activity
                    // launches must run there; if the activity is already gone, the result is
                    // dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (directUrl != null && !directUrl.isEmpty()) {
                                Logger.d(TAG, "Successfully resolved CDN Live stream: " + directUrl);

                                Map<String, String> headers = new HashMap<>();
                                // The resolved stream is played with the CDN Live origin and
                                // referer headers attached, while the page URL goes along as the
                                // original URL.
                                headers.put("Origin", "https://cdn-live.tv");
                                headers.put("Referer", "https://cdn-live.tv/");

                                // Store original URL for history, pass resolved URL for playback
                                playLiveTvWithPlayerSelection(item, directUrl, headers, playerPageUrl);
                            } else {
                                Toast.makeText(requireActivity(), "Failed to extract CDN Live stream URL",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // Throwing here routes non-200 responses into the same catch as I/O errors and
                    // timeouts.
                    throw new Exception("HTTP Error: " + responseCode);
                }

            } catch (Exception e) {
                // The catch covers malformed URLs, connection and read failures, timeouts and the
                // HTTP status error above.
                Logger.e(TAG, "Error resolving CDN Live stream from watchlist", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(requireActivity(),
                                "Error: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void playLiveTvWithPlayerSelection(WatchlistDatabaseHelper.WatchlistItem item, String streamUrl,
            java.util.Map<String, String> headers) {
        // Delegates with a null original URL, so for DDL, TVNow, Pluto TV and IPTV Org channels
        // the internal player never receives the live_tv_links_url extra.
        playLiveTvWithPlayerSelection(item, streamUrl, headers, null);
    }

    private void playLiveTvWithPlayerSelection(WatchlistDatabaseHelper.WatchlistItem item, String streamUrl,
            java.util.Map<String, String> headers, String originalUrl) {
        // "always_ask" and "internal" are special values; any other value, including null, is
        // treated as the package name of an external player.
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        Logger.d(TAG, "Player preference: " + defaultPlayer);

        if ("always_ask".equals(defaultPlayer)) {
            // Show player selection dialog
            if (isAdded() && !isStateSaved()) {
                PlayerSelectionDialog dialog = new PlayerSelectionDialog();
                // The listener captures the stream, headers and original URL, so the choice made
                // in the dialog plays exactly what was resolved before it opened.
                dialog.setPlayerSelectionListener(selectedOption -> {
                    if (selectedOption.isInternalPlayer) {
                        playWithInternalPlayer(item, streamUrl, headers, originalUrl);
                    } else {
                        playWithExternalPlayer(item, streamUrl, headers, selectedOption.packageName);
                    }
                });
                dialog.show(getParentFragmentManager(), "player_selection");
            } else {
                Logger.w(TAG, "Cannot show dialog - fragment not attached or state already saved");
            }
        } else if ("internal".equals(defaultPlayer)) {
            // Play with internal player
            playWithInternalPlayer(item, streamUrl, headers, originalUrl);
        } else {
            // Play with external player (defaultPlayer contains the package name)
            playWithExternalPlayer(item, streamUrl, headers, defaultPlayer);
        }
    }

    private void playWithInternalPlayer(WatchlistDatabaseHelper.WatchlistItem item, String streamUrl,
            java.util.Map<String, String> headers, String originalUrl) {
        // The content id keeps letters and digits and turns every other character into an
        // underscore. For example, "News 24 HD" becomes "livetv_News_24_HD", the same id the
        // external player path builds.
        Intent intent = new Intent(requireActivity(), PlayerActivity.class);
        intent.putExtra("stream_url", streamUrl);
        intent.putExtra("stream_title", item.title);
        intent.putExtra("content_id", "livetv_" + item.title.replaceAll("[^a-zA-Z0-9]", "_"));
        intent.putExtra("content_type", "livetv");
        intent.putExtra("poster_path", item.posterPath);
        // Live channels have no season or episode, so both are sent as 0.
        intent.putExtra("season", 0);
        intent.putExtra("episode", 0);

        // Pass original URL if provided
        if (originalUrl != null) {
            // Only the CDN Live path supplies this, so the extra is absent for other providers.
            intent.putExtra("live_tv_links_url", originalUrl);
        }

        // Pass headers if available
        if (headers != null && !headers.isEmpty()) {
            // Each header becomes one string entry in a Bundle under its own name, and the whole
            // Bundle travels as a single extra.
            android.os.Bundle headersBundle = new android.os.Bundle();
            for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
                headersBundle.putString(header.getKey(), header.getValue());
            }
            intent.putExtra("stream_headers", headersBundle);
        }

        requireActivity().startActivity(intent);
    }

    private void playWithExternalPlayer(WatchlistDatabaseHelper.WatchlistItem item, String streamUrl,
            java.util.Map<String, String> headers, String packageName) {
        try {
            // Save to watch history
            String contentId = "livetv_" + item.title.replaceAll("[^a-zA-Z0-9]", "_");
            // History is saved before the launch, so the entry exists even when the launch below
            // fails and the catch shows an error. Position and duration values are all zero.
            dbHelper.saveWatchProgress(
                    contentId,
                    "livetv",
                    item.title,
                    item.posterPath,
                    0, 0, 0L, 0L,
                    null,
                    item.pkId, // Store pkId for TVNow channels
                    item.linksUrl // Store links_url for DDL and CDN Live channels
            );
            Logger.d(TAG, "Saved Live TV to history before external player: " + contentId);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(streamUrl);
            intent.setDataAndType(uri, "video/*");
            // A null package name leaves the intent open to any app that can view video, while a
            // real package name limits it to that app.
            intent.setPackage(packageName);

            // Add headers
            if (headers != null && !headers.isEmpty()) {
                // Headers are flattened into alternating name and value strings. For example,
                // Origin o and Referer r become ["Origin", o, "Referer", r]; map order can vary,
                // but each pair stays adjacent.
                java.util.ArrayList<String> headerList = new java.util.ArrayList<>();
                for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
                    headerList.add(header.getKey());
                    headerList.add(header.getValue());
                }
                intent.putExtra("headers", headerList.toArray(new String[0]));
            }
            intent.putExtra("title", item.title);

            requireActivity().startActivity(intent);
        } catch (Exception e) {
            // Catches the ActivityNotFoundException that startActivity throws when the chosen
            // package is missing or cannot handle the intent, as well as errors from saving
            // history.
            Logger.e(TAG, "Error opening external player", e);
            Toast.makeText(requireActivity(), "Error opening player: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sync Trakt watchlist to local database on fragment load
     * Handles token refresh if needed
     */
    private void syncTraktWatchlist() {
        com.app.mlounge.managers.TraktManager traktManager = com.app.mlounge.managers.TraktManager.getInstance(
                requireContext());

        // When not logged in, no import runs and the grid shows only what is already in the local
        // database.
        if (!traktManager.isLoggedIn()) {
            return; // Not logged in to Trakt
        }

        Logger.d(TAG, "Starting Trakt watchlist sync...");

        // Check if token needs refresh
        if (traktManager.needsTokenRefresh()) {
            // The import runs only after a successful refresh; on an error it is skipped, and
            // onPending does nothing, so no import follows in that case either.
            traktManager.refreshAccessToken(new com.app.mlounge.managers.TraktManager.TokenCallback() {
                @Override
                public void onSuccess() {
                    Logger.d(TAG, "Trakt token refreshed, now importing watchlist");
                    performTraktWatchlistImport();
                }

                @Override
                public void onError(String error) {
                    Logger.e(TAG, "Failed to refresh Trakt token: " + error);
                }

                @Override
                public void onPending() {
                }
            });
        } else {
            // Token is valid, proceed with import
            performTraktWatchlistImport();
        }
    }

    private void performTraktWatchlistImport() {
        com.app.mlounge.managers.WatchlistSyncManager syncManager = com.app.mlounge.managers.WatchlistSyncManager
                .getInstance(requireContext());

        // Import results are applied to the local database, and this callback decides whether the
        // grid needs reloading.
        syncManager.importTraktWatchlist(new com.app.mlounge.managers.WatchlistSyncManager.ImportCallback() {
            @Override
            public void onComplete(int importedMovies, int importedShows, int removedMovies, int removedShows) {
                // The grid reloads only when something was imported or removed. Counts of 0, 0, 0,
                // 0 only log, while 1, 0, 0, 0 triggers a reload.
                if (importedMovies + importedShows > 0 || removedMovies + removedShows > 0) {
                    Logger.d(TAG, "Trakt sync complete. Imported: " + importedMovies +
                            " movies, " + importedShows + " shows. Removed: " + removedMovies +
                            " movies, " + removedShows + " shows.");
                    // Reload current category to show new watchlist items
                    if (getActivity() != null) {
                        // Posted to the UI thread because loadCurrentCategory changes views and
                        // the callback's thread is not guaranteed to be the main one.
                        getActivity().runOnUiThread(() -> loadCurrentCategory());
                    }
                } else {
                    Logger.d(TAG, "Trakt sync complete. Watchlist already up to date.");
                }
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, "Trakt sync failed: " + error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the helper here matches its creation in onCreate, so it stays usable across view
        // rebuilds while the fragment lives.
        if (dbHelper != null) {
            dbHelper.close();
        }
        if (executorService != null) {
            // shutdown refuses new tasks but lets a running CDN fetch finish; that task posts to
            // the UI only if getActivity still returns an activity.
            executorService.shutdown();
        }
    }
}
