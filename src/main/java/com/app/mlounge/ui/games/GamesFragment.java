/*
 * Fetches a catalog of SNES games as JSON over HTTP, marks which ones already exist in the app's
 * local games directory, and shows them in a grid that works with a D-pad and has a search filter.
 * loadGames runs the fetch and the file checks on a single background thread, then on the UI
 * thread replaces allGames and calls applySearch. applySearch rebuilds filteredGames, the list the
 * adapter was built over, and picks the content or empty layout. Choosing a game by touch, OK or
 * Enter opens GameDetailsActivity with the game's fields as extras.
 */
package com.app.mlounge.ui.games;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.app.mlounge.GameDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.adapters.GameAdapter;
import com.app.mlounge.models.Game;
import com.app.mlounge.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamesFragment extends Fragment {
    private static final String TAG = "GamesFragment";
    private static final String SNES_GAMES_JSON_URL = "https://catalog.example/games/snes_games.json";

    private GridView gamesGrid;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout emptyLayout;
    private TextView errorText;
    private Button retryButton;

    private GameAdapter gameAdapter;
    /**
     * Full catalog from the last successful load; it is replaced only on the UI thread.
     */
    private List<Game> allGames;
    /**
     * The games from allGames that match currentSearchQuery; the adapter reads this list, so it is
     * cleared and refilled rather than reassigned.
     */
    private List<Game> filteredGames;
    /**
     * Starts empty, meaning no filter; the search view updates it, and collapsing search resets it
     * to empty.
     */
    private String currentSearchQuery = "";

    /**
     * One thread, so a retry queued while a load is running waits for that load instead of
     * fetching in parallel.
     */
    private ExecutorService executorService;
    /**
     * Stays null if there is no context in onCreate; each Game checks this folder for its local
     * file.
     */
    private File gamesDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where the search view is wired up.
        setHasOptionsMenu(true);

        allGames = new ArrayList<>();
        filteredGames = new ArrayList<>();
        executorService = Executors.newSingleThreadExecutor();

        // Initialize games directory
        if (getContext() != null) {
            gamesDir = new File(getContext().getFilesDir(), "games/snes");
            if (!gamesDir.exists()) {
                gamesDir.mkdirs();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_games, container, false);

        initViews(view);
        setupGridView();
        loadGames();

        return view;
    }

    private void initViews(View view) {
        gamesGrid = view.findViewById(R.id.games_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);

        retryButton.setOnClickListener(v -> loadGames());
    }

    private void setupGridView() {
        gameAdapter = new GameAdapter(getContext(), filteredGames);
        gamesGrid.setAdapter(gameAdapter);

        // Set number of columns based on screen width
        setGridViewColumns();

        // Make GridView focusable for D-pad navigation
        gamesGrid.setFocusable(true);
        // Focusable for remotes but not in touch mode, so touch taps do not leave the grid holding
        // focus.
        gamesGrid.setFocusableInTouchMode(false);

        // Handle item click
        gamesGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The bound check stops a click from using a position that is no longer in
            // filteredGames after a search changed the list.
            if (position >= 0 && position < filteredGames.size()) {
                Game game = filteredGames.get(position);
                openGameDetails(game);
            }
        });

        // Handle D-pad center key press (OK button on remote)
        gamesGrid.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled; returning false for everything else lets the
            // GridView keep its own arrow-key navigation.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int selectedPosition = gamesGrid.getSelectedItemPosition();
                    // INVALID_POSITION means no item is selected, for example before the user has
                    // moved into the grid, and then the key falls through unhandled.
                    if (selectedPosition != AdapterView.INVALID_POSITION && selectedPosition < filteredGames.size()) {
                        Game game = filteredGames.get(selectedPosition);
                        openGameDetails(game);
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.isLongPress()) {
                        return true;
                    }
                }
            }
            return false;
        });

        // Handle focus changes for proper D-pad navigation
        setupToolbarFocusHandling();
    }

    private void setGridViewColumns() {
        // Calculate number of columns based on screen width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width in dp, e.g. 1920 px at density 2.0 gives 960 dp.
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;

        // Roughly 110dp per column, between 2 and 6 columns
        int columns = Math.max(2, Math.min(6, (int) (widthDp / 110)));

        gamesGrid.setNumColumns(columns);
    }

    /**
     * The toolbar belongs to the activity, so it is looked up there. Pressing down from it lands
     * on the first game, and when the grid is empty the event is returned unhandled so the default
     * focus search applies.
     */
    private void setupToolbarFocusHandling() {
        // Handle D-pad down navigation from the toolbar to the GridView
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            // Jump from toolbar to GridView
                            if (gamesGrid != null && gamesGrid.getAdapter() != null && gamesGrid.getAdapter().getCount() > 0) {
                                gamesGrid.requestFocus();
                                gamesGrid.setSelection(0);
                                return true;
                            }
                        }
                    }
                    return false;
                });
            }
        }
    }

    /**
     * Passes each field as a string-keyed extra; the receiving activity must read them under these
     * exact names.
     */
    private void openGameDetails(Game game) {
        Intent intent = new Intent(getContext(), GameDetailsActivity.class);
        intent.putExtra("game_name", game.getName());
        intent.putExtra("game_filename", game.getFileName());
        intent.putExtra("game_download_url", game.getDownloadUrl());
        intent.putExtra("game_size", game.getFileSize());
        intent.putExtra("game_platform", game.getPlatform());
        intent.putExtra("game_region", game.getRegion());
        intent.putExtra("game_local_path", game.getLocalPath());
        intent.putExtra("game_is_downloaded", game.isDownloaded());
        intent.putExtra("game_cover_url", game.getCoverUrl());
        startActivity(intent);
    }

    /**
     * Shows loading, then fetches off the main thread; the results or the error message are posted
     * back only if the fragment still has an activity, otherwise they are dropped.
     */
    private void loadGames() {
        showLoading();

        executorService.execute(() -> {
            try {
                // Fetch games from JSON URL
                List<Game> fetchedGames = fetchGamesFromJson(SNES_GAMES_JSON_URL, "snes");

                // Check local files for downloaded games
                for (Game game : fetchedGames) {
                    // The file checks run on the background thread too, because they touch the
                    // disk.
                    game.checkLocalFile(gamesDir);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        allGames.clear();
                        allGames.addAll(fetchedGames);
                        // Applies the current query at once, so a search typed during the load
                        // still filters the new list.
                        applySearch();
                        Logger.d(TAG, "Loaded " + allGames.size() + " games");
                    });
                }

            } catch (Exception e) {
                Logger.e(TAG, "Error loading games: " + e.getMessage(), e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Network errors, timeouts, a non-200 status and malformed JSON all end
                        // here; the retry button runs loadGames again.
                        showError("Failed to load games: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Expects a top-level object holding an array under the platform key, e.g. {"snes": [{"title":
     * ..., "file": ..., "image": ...}]}; a missing key or field throws and aborts the whole load
     * rather than skipping that entry.
     */
    private List<Game> fetchGamesFromJson(String jsonUrl, String platform) throws Exception {
        List<Game> games = new ArrayList<>();
        HttpURLConnection connection = null;

        try {
            URL url = new URL(jsonUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 15 seconds, so a stalled server shows up as an error instead of
            // leaving the spinner up.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("Server returned HTTP " + responseCode);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which the JSON parser accepts because newlines
            // between tokens are only whitespace.
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            reader.close();

            String jsonResponse = responseBuilder.toString();
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray gamesArray = jsonObject.getJSONArray(platform);

            for (int i = 0; i < gamesArray.length(); i++) {
                JSONObject gameObj = gamesArray.getJSONObject(i);
                String title = gameObj.getString("title");
                String file = gameObj.getString("file");
                String image = gameObj.getString("image");

                Game game = Game.fromJson(title, file, image, platform);
                games.add(game);

                Logger.d(TAG, "Found game: " + game.getName());
            }

        } finally {
            // The connection is disconnected on both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return games;
    }

    /**
     * The grid stays visible while loading, so an earlier list remains on screen during a reload.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        gamesGrid.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        gamesGrid.setVisibility(View.VISIBLE);
    }

    private void showError(String message) {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        gamesGrid.setVisibility(View.GONE);
        errorText.setText(message);
    }

    private void showEmpty() {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        gamesGrid.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-check local files when fragment becomes visible
        if (allGames != null && !allGames.isEmpty()) {
            for (Game game : allGames) {
                game.checkLocalFile(gamesDir);
            }
            if (gameAdapter != null) {
                gameAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.games_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setQueryHint("Search games...");
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        currentSearchQuery = query;
                        applySearch();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        currentSearchQuery = newText;
                        applySearch();
                        return true;
                    }
                });

                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Clear search when collapsed
                        currentSearchQuery = "";
                        applySearch();
                        return true;
                    }
                });
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Case-insensitive substring match on the trimmed query, e.g. " Mario " becomes "mario" and
     * matches "Super Mario World", while an empty query keeps every game. Must run on the UI
     * thread, since it notifies the adapter and changes view visibility.
     */
    private void applySearch() {
        filteredGames.clear();

        String query = currentSearchQuery.toLowerCase().trim();

        for (Game game : allGames) {
            if (query.isEmpty() || game.getName().toLowerCase().contains(query)) {
                filteredGames.add(game);
            }
        }

        if (gameAdapter != null) {
            gameAdapter.notifyDataSetChanged();
        }

        // An empty catalog and a query with no matches both end in the empty layout; only a
        // non-empty result shows the grid.
        if (filteredGames.isEmpty() && !allGames.isEmpty()) {
            showEmpty();
        } else if (filteredGames.isEmpty()) {
            showEmpty();
        } else {
            showContent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGridViewColumns();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
