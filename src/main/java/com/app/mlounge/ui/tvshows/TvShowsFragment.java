/*
 * Shows a scrolling grid of TV shows fetched through the TMDB API service, and lets the user page,
 * filter and search it. onCreateView builds the grid, starts a genre fetch and loads page one.
 * Scrolling near the end requests the next page, and the filter dialog and search box replace the
 * list. All requests share the pending-call field, so starting a new one cancels the old. The
 * isLoading, hasMorePages and currentPage fields decide when another page may be requested. The
 * toolbar key handlers let a D-pad user move focus from the toolbar icons down into the grid.
 */
package com.app.mlounge.ui.tvshows;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.app.mlounge.R;
import com.app.mlounge.TvShowDetailsActivity;
import com.app.mlounge.adapters.TvShowAdapter;
import com.app.mlounge.api.ApiClient;
import com.app.mlounge.api.TMDBApiService;
import com.app.mlounge.models.Genre;
import com.app.mlounge.models.GenreResponse;
import com.app.mlounge.models.TvShow;
import com.app.mlounge.models.TvShowResponse;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TvShowsFragment extends Fragment {
    // TV Shows grid and adapter
    private GridView tvShowsGrid;
    private TvShowAdapter tvShowAdapter;
    /**
     * The list the grid shows. A click position indexes straight into it, so the adapter must show
     * these shows in this same order.
     */
    private List<TvShow> tvShows;

    // TV Shows layouts and views
    private LinearLayout loadingLayout, errorLayout, emptyLayout;
    private TextView errorText;
    private Button retryButton;

    // TV Shows API service and data
    private TMDBApiService apiService;
    /**
     * Filled by loadGenres with "All Genres" (id 0) first, then the server's genres. It stays
     * empty if that request fails or has not returned yet.
     */
    private List<Genre> genres;
    
    // TV Show pagination and filtering
    private int currentPage = 1;
    /**
     * True only while a loadTvShows request is in flight. It keeps the scroll listener from firing
     * the same next-page request again on every scroll event.
     */
    private boolean isLoading = false;
    private boolean hasMorePages = true;
    /** The latest search or page request; a new search or fresh load cancels it. */
    private Call<TvShowResponse> pendingCall;
    
    // TV Show filter variables
    private String selectedGenre = null;
    /**
     * A null genre or year means that filter is off. hasFiltersApplied treats any non-default
     * value here as a reason to use the discover endpoint.
     */
    private Integer selectedYear = null;
    private String selectedSortBy = "popularity.desc";
    private boolean includeAdult = false;

    // TV Show search functionality
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;
    private static final long SEARCH_DELAY_MS = 500; // 500ms delay for debouncing

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Lists are created here, not in onCreateView, so they keep their contents across view
        // rebuilds while the fragment lives.
        apiService = ApiClient.getApiService();
        tvShows = new ArrayList<>();
        genres = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_shows, container, false);

        initViews(view);
        setupGridView();
        loadGenres();
        // The genre and show requests run in parallel. Neither waits for the other.
        loadTvShows(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending search and request end with the view they would fill; a new view loads again.
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
        if (pendingCall != null) {
            pendingCall.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the TV show adapter when fragment resumes to update progress bars
        if (tvShowAdapter != null) {
            tvShowAdapter.notifyDataSetChanged();
            Logger.d("TvShowsFragment", "Refreshing TV show adapter to update progress bars");
        }
    }

    /**
     * Looks up every view the show* helpers toggle. It must run before any load, because those
     * helpers use these fields without null checks.
     */
    private void initViews(View view) {
        tvShowsGrid = view.findViewById(R.id.tv_shows_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);

        retryButton.setOnClickListener(v -> resetAndReload());
    }

    private void setupGridView() {
        // The adapter is given the fragment's own list object, which the item click handler reads
        // back by position.
        tvShowAdapter = new TvShowAdapter(getContext(), tvShows);
        tvShowsGrid.setAdapter(tvShowAdapter);

        // Set initial columns based on screen width
        setGridViewColumns();
        
        // Ensure GridView can receive focus but allow natural navigation
        tvShowsGrid.setFocusable(true);
        // Not focusable in touch mode, so touching the screen does not leave the grid highlighted.
        // The toolbar handlers call requestFocusFromTouch to force focus when a D-pad is used.
        tvShowsGrid.setFocusableInTouchMode(false);
        
        // Add key listener only for center/enter key clicks
        tvShowsGrid.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Handle center click
                    int selectedPosition = tvShowsGrid.getSelectedItemPosition();
                    if (selectedPosition != AdapterView.INVALID_POSITION) {
                        // Routing through performItemClick reuses the item click listener below,
                        // so D-pad centre and touch both open the same details screen.
                        tvShowsGrid.performItemClick(tvShowsGrid.getSelectedView(), selectedPosition, tvShowAdapter.getItemId(selectedPosition));
                        return true;
                    }
                }
            }
            // Let GridView handle all other navigation naturally
            return false;
        });

        // Handle scroll for pagination
        tvShowsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isLoading && hasMorePages) {
                    // Loads the next page once the last visible item is within five of the end.
                    // Example: first 10, visible 6, total 20 gives 16 >= 15, so it loads. The
                    // totalItemCount > 0 check stops an empty grid from requesting page 2 before
                    // page 1 arrives.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && totalItemCount > 0) {
                        loadMoreTvShows();
                    }
                }
            }
        });

        tvShowsGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The id and name extras are the only data the details activity receives from here.
            TvShow tvShow = tvShows.get(position);
            // Open TV show detail activity
            Intent intent = new Intent(requireActivity(), TvShowDetailsActivity.class);
            intent.putExtra("tv_show_id", tvShow.getId());
            intent.putExtra("tv_show_name", tvShow.getName());
            startActivity(intent);
        });
    }

    private void setGridViewColumns() {
        // Calculate number of columns based on screen width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts pixel width to dp so the column count matches physical size rather than pixel
        // density.
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;

        // Between 2 and 6 columns of roughly 110dp each
        int columns = Math.max(2, Math.min(6, (int)(screenWidthDp / 110)));

        tvShowsGrid.setNumColumns(columns);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or a window resize changes the width, so the column count is worked out again.
        setGridViewColumns();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first means this menu's items appear once, even when the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.tv_shows_menu, menu);

        // Set up toolbar focus handling once the views are laid out
        tvShowsGrid.post(() -> {
            setupToolbarFocusHandling(menu);
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Toolbar action views are found on the activity by id. This works only after the toolbar has
     * laid them out, which is why the call is posted. A DOWN key on either icon moves focus into
     * the grid at its first visible item.
     */
    private void setupToolbarFocusHandling(Menu menu) {
        // Handle filter icon if it has menu item
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        if (filterItem != null) {
            // Use setOnKeyListener for DOWN navigation
            View filterView = requireActivity().findViewById(R.id.action_filter);
            if (filterView != null) {
                filterView.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN on toolbar icon: move to grid
                        tvShowsGrid.requestFocusFromTouch();
                        tvShowsGrid.setSelection(tvShowsGrid.getFirstVisiblePosition());
                        return true;
                    }
                    return false;
                });
            }
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // getActionView returns the SearchView declared for this menu item. The cast fails if the
        // menu gives it another view type.
        SearchView searchView = (SearchView) searchItem.getActionView();

        if (searchView != null) {
            searchView.setQueryHint("Search TV shows...");
            // Integer.MAX_VALUE lets the expanded search field take the whole toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            // Ensure SearchView can be focused directly
            searchView.setFocusable(true);
            searchView.setIconifiedByDefault(true); // Start collapsed
            searchView.setFocusableInTouchMode(true);

            // Intercept DOWN key on the toolbar search icon
            View searchActionView = requireActivity().findViewById(R.id.action_search);
            if (searchActionView != null) {
                searchActionView.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN on toolbar icon: move to grid
                        tvShowsGrid.requestFocusFromTouch();
                        tvShowsGrid.setSelection(tvShowsGrid.getFirstVisiblePosition());
                        return true;
                    }
                    return false;
                });
            }

            // Custom expand behavior for better TV navigation
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Focus the search view when expanded
                    searchView.requestFocus();

                    // Ensure the search text field gets focus
                    searchView.post(() -> {
                        searchView.requestFocus();
                        // Try to focus the internal EditText
                        View searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                        if (searchText != null) {
                            searchText.requestFocus();
                        }
                    });
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Return focus to grid when search is collapsed
                    tvShowsGrid.requestFocusFromTouch();
                    // With no items, setSelection has nothing to select, so only focus is moved.
                    if (tvShowAdapter != null && tvShowAdapter.getCount() > 0) {
                        tvShowsGrid.setSelection(tvShowsGrid.getFirstVisiblePosition());
                    }
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A blank submit is ignored and leaves the current list in place.
                    if (!query.trim().isEmpty()) {
                        // Cancel any pending auto-search
                        if (searchRunnable != null) {
                            searchHandler.removeCallbacks(searchRunnable);
                        }
                        performSearch(query.trim());
                        // Taking focus off the field lets D-pad keys reach the results again.
                        searchView.clearFocus();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Cancel previous search if user is still typing
                    if (searchRunnable != null) {
                        searchHandler.removeCallbacks(searchRunnable);
                    }

                    // Clearing the box brings back the filtered or popular feed from page 1, not
                    // the last search.
                    if (newText.trim().isEmpty()) {
                        // Clear search and reload TV shows when empty
                        resetAndReload();
                        return true;
                    }

                    // Create new search task with delay
                    final String finalQuery = newText.trim();
                    // Debounce: typing "ab" then "abc" within 500ms removes the "ab" task above,
                    // so only "abc" is searched.
                    searchRunnable = () -> {
                        if (!finalQuery.isEmpty()) {
                            performSearch(finalQuery);
                        }
                    };

                    // Schedule search after delay
                    searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Search results come back as one page and are never paged. Setting hasMorePages to false
     * keeps the scroll listener from mixing feed pages into them.
     */
    private void performSearch(String query) {
        // Clear existing results and reset pagination
        tvShows.clear();
        currentPage = 1;
        hasMorePages = false;
        tvShowAdapter.notifyDataSetChanged();

        showLoading(true);

        // An earlier search or page still pending would add its shows to these results.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        Call<TvShowResponse> call = apiService.searchTvShows("YOUR_TMDB_API_KEY", query, currentPage, includeAdult);
        pendingCall = call;

        call.enqueue(new Callback<TvShowResponse>() {
            @Override
            public void onResponse(Call<TvShowResponse> call, Response<TvShowResponse> response) {
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    List<TvShow> searchResults = response.body().getResults();

                    if (searchResults != null && !searchResults.isEmpty()) {
                        tvShows.addAll(searchResults);
                        tvShowAdapter.notifyDataSetChanged();
                        showContent(true);

                        // The toast reports the server's total match count, which can be larger
                        // than the one page shown.
                        Toast.makeText(requireContext(), "Found " + response.body().getTotalResults() + " TV shows", Toast.LENGTH_SHORT).show();
                    } else {
                        showEmpty(true);
                        Toast.makeText(requireContext(), "No TV shows found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showError("Search failed");
                }
            }

            @Override
            public void onFailure(Call<TvShowResponse> call, Throwable t) {
                // A cancelled call was replaced by a newer one, which owns the screen.
                if (call.isCanceled()) return;
                showLoading(false);
                showError("Error: " + t.getMessage());
            }
        });
    }

    private void loadGenres() {
        Call<GenreResponse> call = apiService.getTvGenres("YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<GenreResponse>() {
            @Override
            public void onResponse(Call<GenreResponse> call, Response<GenreResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    genres.clear();
                    // The id 0 placeholder goes first, so the dialog can offer a "no genre" choice
                    // at the top.
                    genres.add(new Genre(0, "All Genres"));
                    genres.addAll(response.body().getGenres());
                }
            }

            @Override
            public void onFailure(Call<GenreResponse> call, Throwable t) {
                // Genres loading failed, but continue without them
            }
        });
    }

    /**
     * When clearList is true the list is replaced and pagination restarts at page 1. When it is
     * false the next page is appended. Its callbacks are the only code that sets isLoading back to
     * false.
     */
    private void loadTvShows(boolean clearList) {
        // A next page is dropped, not queued, while another request is pending. A fresh load
        // cancels the pending request instead.
        if (isLoading && !clearList) return;
        // This also runs for next-page loads, where no other request is normally pending because
        // the isLoading check above has passed.
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        isLoading = true;
        showLoading(true);

        // Reset pagination state when loading fresh data
        if (clearList) {
            currentPage = 1;
            hasMorePages = true;
        }

        Call<TvShowResponse> call;

        // If no filters applied, load popular TV shows; otherwise use discover with filters
        if (!hasFiltersApplied()) {
            // The popular endpoint takes only a page number. Any filter switches to the discover
            // call below.
            call = apiService.getPopularTvShows("YOUR_TMDB_API_KEY", currentPage);
        } else {
            call = apiService.getTvShows("YOUR_TMDB_API_KEY", currentPage, selectedGenre, selectedYear, selectedSortBy, includeAdult);
        }
        pendingCall = call;

        call.enqueue(new Callback<TvShowResponse>() {
            @Override
            public void onResponse(Call<TvShowResponse> call, Response<TvShowResponse> response) {
                isLoading = false;
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    TvShowResponse tvShowResponse = response.body();
                    List<TvShow> newTvShows = tvShowResponse.getResults();

                    // The clear flag is read when the response arrives, so it applies to this
                    // request only, even though the fields may have changed since.
                    if (clearList) {
                        tvShows.clear();
                        tvShowAdapter.updateTvShows(newTvShows);
                    } else {
                        tvShowAdapter.addTvShows(newTvShows);
                    }

                    // Example: page 3 of 3 sets this to false, and the scroll listener then stops
                    // asking for more.
                    hasMorePages = currentPage < tvShowResponse.getTotalPages();

                    if (tvShows.isEmpty()) {
                        showEmpty(true);
                    } else {
                        showContent(true);
                    }
                } else {
                    showError("Failed to load TV shows");
                }
            }

            @Override
            public void onFailure(Call<TvShowResponse> call, Throwable t) {
                if (call.isCanceled()) return;
                // Only a live failure resets isLoading. A cancelled call leaves that to the
                // request that replaced it.
                isLoading = false;
                showLoading(false);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    private void loadMoreTvShows() {
        // The page number is raised before the request, so loadTvShows asks for the page after the
        // last one loaded.
        if (hasMorePages) {
            currentPage++;
            loadTvShows(false);
        }
    }

    /**
     * Returns true when any setting differs from the default. The defaults are no genre, no year,
     * sort "popularity.desc" and adult content off, which together match the popular feed.
     */
    private boolean hasFiltersApplied() {
        return selectedGenre != null ||
               selectedYear != null ||
               !selectedSortBy.equals("popularity.desc") ||
               includeAdult;
    }

    /**
     * Pagination is reset here and again inside loadTvShows(true). Both retry and filter changes
     * go through this path.
     */
    private void resetAndReload() {
        currentPage = 1;
        hasMorePages = true;
        loadTvShows(true);
    }

    /**
     * Called back by the filter dialog with all four values at once. All of them replace the
     * current ones, and the list reloads from page 1.
     */
    private void applyFilters(String genre, Integer year, String sortBy, boolean includeAdult) {
        this.selectedGenre = genre;
        this.selectedYear = year;
        this.selectedSortBy = sortBy;
        this.includeAdult = includeAdult;

        resetAndReload();
    }

    private void showFilterDialog() {
        // The dialog gets the current selections, so it opens showing the filters already in
        // force.
        TvShowFilterDialogFragment dialog = TvShowFilterDialogFragment.newInstance(
            genres, selectedGenre, selectedYear, selectedSortBy, includeAdult
        );
        dialog.setFilterListener(this::applyFilters);
        dialog.show(getParentFragmentManager(), "tv_filter_dialog");
    }

    private void showLoading(boolean show) {
        // Only the spinner is toggled. Grid, empty and error visibility are set by the other show*
        // helpers.
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides both the grid and the empty view, so the message and retry button stand alone until a
     * successful load calls showContent or showEmpty.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
        tvShowsGrid.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    private void showEmpty(boolean show) {
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // The grid and the empty view swap visibility, and the error view is always hidden.
        tvShowsGrid.setVisibility(show ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showContent(boolean show) {
        // showContent(false) hides the grid but leaves the empty and error views hidden as well.
        tvShowsGrid.setVisibility(show ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }
}
