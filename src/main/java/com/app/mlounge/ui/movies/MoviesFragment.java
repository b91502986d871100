/*
 * Shows movies from the API service in a grid that works with a D-pad, with endless paging,
 * debounced search and filters. onCreateView wires the grid and starts loadGenres and
 * loadMovies(true); scrolling near the end calls loadMoreMovies, which raises currentPage and
 * calls loadMovies(false) to append the next page. A search replaces the list with one page of
 * results and turns paging off, while retry, a cleared query or new filters go through
 * resetAndReload back to page 1. Every movie request is stored in pendingCall and cancels the one
 * before it, and the failure callback of a cancelled call returns early.
 */
package com.app.mlounge.ui.movies;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.app.mlounge.MovieDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.adapters.MovieAdapter;
import com.app.mlounge.api.ApiClient;
import com.app.mlounge.api.TMDBApiService;
import com.app.mlounge.models.Genre;
import com.app.mlounge.models.GenreResponse;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.MovieResponse;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoviesFragment extends Fragment {

    private GridView moviesGrid;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout emptyLayout;
    private TextView errorText;
    private Button retryButton;

    /**
     * Owned by this fragment and handed to MovieAdapter in setupGridView; item clicks index into
     * it by grid position, and loadMovies checks it to choose between the empty and content views.
     */
    private MovieAdapter movieAdapter;
    private TMDBApiService apiService;
    private List<Movie> movies;
    private List<Genre> genres;

    // Pagination variables
    private int currentPage = 1;
    /**
     * True from the start of loadMovies until its response or a failure that was not a cancel;
     * while set, scrolling cannot start another page.
     */
    private boolean isLoading = false;
    /**
     * Cleared when the last page arrives or a search starts, which stops the scroll listener from
     * paging; resetAndReload sets it again.
     */
    private boolean hasMorePages = true;
    /** The latest search or page request; a new search or fresh load cancels it. */
    private Call<MovieResponse> pendingCall;

    // Filter variables
    private String selectedGenre = null;
    /**
     * A null genre and a null year mean no such filter; any non-null value, a sort other than
     * popularity.desc, or includeAdult switches loadMovies to the filtered endpoint.
     */
    private Integer selectedYear = null;
    private String selectedSortBy = "popularity.desc";
    private boolean includeAdult = false;

    /**
     * Created with the looper of the thread that builds the fragment and used only to post and
     * cancel the debounced search runnable.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;
    /**
     * A query is sent only after the text has stayed unchanged this long, e.g. typing "ab" then
     * "abc" within a second sends just "abc", one second after the last change.
     */
    private static final long SEARCH_DELAY_MS = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The lists and the service are created once per fragment instance, so they outlive a
        // destroyed view; onCreateView loads page 1 again into the same list.
        apiService = ApiClient.getApiService();
        movies = new ArrayList<>();
        genres = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);

        // initViews must run first, because setupGridView and the loaders use the views it looks
        // up.
        initViews(view);
        setupGridView();
        loadGenres();
        loadMovies(true);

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
        // Refresh adapter to update progress bars of the loaded items
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
            Logger.d("MoviesFragment", "Refreshing movie adapter to update progress bars");
        }
    }

    private void initViews(View view) {
        moviesGrid = view.findViewById(R.id.movies_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);

        // Retry reloads the default or filtered list from page 1, not the last search query.
        retryButton.setOnClickListener(v -> resetAndReload());
    }

    private void setupGridView() {
        movieAdapter = new MovieAdapter(getContext(), movies);
        moviesGrid.setAdapter(movieAdapter);
        setGridViewColumns();

        // Make grid focusable for D-pad navigation but don't steal focus initially
        moviesGrid.setFocusable(true);
        moviesGrid.setFocusableInTouchMode(false);

        // Add key listener for D-pad center button clicks
        moviesGrid.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events of Enter and D-pad center are consumed; every other key returns
            // false, so the grid's own D-pad navigation still moves the selection.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    int selectedPosition = moviesGrid.getSelectedItemPosition();
                    if (selectedPosition != GridView.INVALID_POSITION) {
                        // Manually trigger the item click
                        moviesGrid.performItemClick(moviesGrid.getSelectedView(), selectedPosition,
                                movieAdapter.getItemId(selectedPosition));
                        return true;
                    }
                }
            }
            return false;
        });

        Logger.d("MoviesFragment", "GridView setup - focusable: " + moviesGrid.isFocusable() +
                ", focusableInTouchMode: " + moviesGrid.isFocusableInTouchMode());

        // Log focus changes and select an item when focus arrives without a selection
        moviesGrid.setOnFocusChangeListener((v, hasFocus) -> {
            Logger.d("MoviesFragment", "GridView focus changed: " + hasFocus);
            Logger.d("MoviesFragment", "  - Selected position: " + moviesGrid.getSelectedItemPosition());
            Logger.d("MoviesFragment", "  - First visible: " + moviesGrid.getFirstVisiblePosition());
            Logger.d("MoviesFragment", "  - Last visible: " + moviesGrid.getLastVisiblePosition());
            Logger.d("MoviesFragment", "  - Child count: " + moviesGrid.getChildCount());

            // If we gained focus but no item is selected, select the first visible item
            if (hasFocus) {
                View selectedView = moviesGrid.getSelectedView();
                Logger.d("MoviesFragment", "  - Selected view: " + (selectedView != null ? "exists" : "null"));
                if (selectedView != null) {
                    Logger.d("MoviesFragment", "  - Selected view focusable: " + selectedView.isFocusable());
                }

                // Without this, focus could land on the grid with nothing highlighted, and Enter
                // would find INVALID_POSITION and do nothing.
                if (moviesGrid.getSelectedItemPosition() == GridView.INVALID_POSITION) {
                    int firstVisible = moviesGrid.getFirstVisiblePosition();
                    Logger.d("MoviesFragment", "  - No selection, setting to first visible: " + firstVisible);
                    moviesGrid.setSelection(firstVisible);
                }
            }
        });

        // Setup scroll listener for pagination
        moviesGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.d("MoviesFragment", "Scroll state changed: " + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible item is within five of the end: with
                // 20 items, first visible 9 and 6 visible, 15 >= 15 triggers it. The
                // totalItemCount > 0 check stops an empty grid, where 0 >= -5 would hold, from
                // paging.
                if (!isLoading && hasMorePages && (firstVisibleItem + visibleItemCount >= totalItemCount - 5) && totalItemCount > 0) {
                    loadMoreMovies();
                }
            }
        });

        moviesGrid.setOnItemClickListener((parent, view, position, id) -> {
            Logger.d("MoviesFragment", "Item clicked at position: " + position);
            // Indexes movies directly with the grid position, so that list must hold the items in
            // the order the adapter shows them.
            Movie movie = movies.get(position);
            Intent intent = new Intent(requireActivity(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            // The details screen receives the movie's id and title under the keys movie_id and
            // movie_title.
            intent.putExtra("movie_title", movie.getTitle());
            startActivity(intent);
        });
    }

    // Calculates the number of columns based on screen width
    private void setGridViewColumns() {
        // Calculate columns based on available width and desired item width
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Worked example: 1080 px at density 2.625 is about 411 dp, and 411 / 110 gives 3 columns;
        // 1920 px at density 1 gives 17, clamped to 6, and any width under 220 dp is raised to 2.
        float screenWidthDp = metrics.widthPixels / metrics.density;

        // Desired column width in dp (including spacing)
        float desiredColumnWidth = 110;

        int minColumns = 2; // Always at least 2 columns
        int maxColumns = 6; // Never more than 6 columns
        int calculatedColumns = (int) (screenWidthDp / desiredColumnWidth);

        int columns = Math.max(minColumns, Math.min(maxColumns, calculatedColumns));

        moviesGrid.setNumColumns(columns);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update columns when the configuration changes
        setGridViewColumns();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Removes items already in the menu before inflating movies_menu, so these actions are not
        // added twice.
        menu.clear();
        inflater.inflate(R.menu.movies_menu, menu);

        // Wait for toolbar to be fully inflated, then handle focus
        moviesGrid.post(() -> setupToolbarFocusHandling(menu));

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Looks up the action views through the activity, so it only finds them once the toolbar has
     * laid out the menu; a view that is not found just gets no listener.
     */
    private void setupToolbarFocusHandling(Menu menu) {
        // Setup filter button
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        if (filterItem != null) {
            // Set up key listener for DOWN arrow to go to GridView
            View filterView = requireActivity().findViewById(R.id.action_filter);
            if (filterView != null) {
                filterView.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            Logger.d("MoviesFragment", "DOWN key from filter, forcing GridView focus");
                            // requestFocusFromTouch leaves touch mode first, since the grid is not
                            // focusable in touch mode; the selection then highlights the first
                            // visible movie.
                            moviesGrid.requestFocusFromTouch();
                            moviesGrid.setSelection(moviesGrid.getFirstVisiblePosition());
                            return true;
                        }
                    }
                    return false;
                });
            }
        }

        // Setup search functionality
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setQueryHint("Search movies...");
            // Let the search view expand to the full available width
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setFocusable(true);
            searchView.setIconifiedByDefault(true);
            searchView.setFocusableInTouchMode(true);

            // Set up key listener for DOWN arrow to go to GridView
            View searchViewButton = requireActivity().findViewById(R.id.action_search);
            if (searchViewButton != null) {
                searchViewButton.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            Logger.d("MoviesFragment", "DOWN key from search, forcing GridView focus");
                            moviesGrid.requestFocusFromTouch();
                            moviesGrid.setSelection(moviesGrid.getFirstVisiblePosition());
                            return true;
                        }
                    }
                    return false;
                });
            }

            // Both callbacks return true, so the menu item is allowed to expand and collapse.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Force the SearchView to be ready for input
                    searchView.requestFocus();
                    // Request focus again once the view has been laid out
                    searchView.post(() -> {
                        searchView.requestFocus();
                        // Move focus to the search text field
                        View searchField = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                        if (searchField != null) {
                            searchField.requestFocus();
                        }
                    });
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Force focus back to the GridView when search is closed
                    Logger.d("MoviesFragment", "SearchView collapsed, forcing GridView focus");
                    moviesGrid.requestFocusFromTouch();
                    if (movieAdapter != null && movieAdapter.getCount() > 0) {
                        moviesGrid.setSelection(moviesGrid.getFirstVisiblePosition());
                    }
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A blank submission is ignored, but true is still returned so the SearchView
                    // takes no default action; a real one cancels the pending debounced search so
                    // the same query is not sent twice.
                    if (!query.trim().isEmpty()) {
                        // Cancel any pending search
                        if (searchRunnable != null) {
                            searchHandler.removeCallbacks(searchRunnable);
                        }
                        performSearch(query.trim());
                        // Clear focus from the search view after submitting
                        searchView.clearFocus();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Cancel previous search
                    if (searchRunnable != null) {
                        searchHandler.removeCallbacks(searchRunnable);
                    }

                    // Clearing the text skips the debounce and reloads the default or filtered
                    // list at once, which also turns paging back on.
                    if (newText.trim().isEmpty()) {
                        // Empty search, reload the default list immediately
                        resetAndReload();
                        return true;
                    }

                    // Create new search with delay
                    String trimmedText = newText.trim();
                    searchRunnable = () -> {
                        if (!trimmedText.isEmpty()) {
                            performSearch(trimmedText);
                        }
                    };

                    // Execute search after delay
                    searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void performSearch(String query) {
        // Clear existing movies and reset pagination
        movies.clear();
        currentPage = 1;
        // Only page 1 of the results is fetched; setting this false stops the scroll listener from
        // appending popular or filtered pages to the search results.
        hasMorePages = false;
        // Notified right after clearing, so the grid drops the old movies while the search runs.
        movieAdapter.notifyDataSetChanged();

        showLoading(true);

        // An earlier search or page still pending would add its movies to these results.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        Call<MovieResponse> call = apiService.searchMovies(
                "YOUR_TMDB_API_KEY",
                query,
                currentPage,
                includeAdult
        );
        pendingCall = call;

        call.enqueue(new Callback<MovieResponse>() {
            @Override
            public void onResponse(Call<MovieResponse> call, Response<MovieResponse> response) {
                // The loading indicator is hidden for every response, successful or not, before
                // the result decides which view is shown.
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    List<Movie> searchResults = response.body().getResults();

                    if (searchResults != null && !searchResults.isEmpty()) {
                        // Add search results
                        movies.addAll(searchResults);

                        // Notify adapter that data has changed
                        movieAdapter.notifyDataSetChanged();

                        showContent(true);

                        // Reports the API's total result count, which can be larger than what is
                        // shown because only the first page is loaded.
                        Toast.makeText(requireContext(), "Found " + response.body().getTotalResults() + " movies",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        showEmpty(true);
                        Toast.makeText(requireContext(), "No movies found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showError("Search failed");
                }
            }

            @Override
            public void onFailure(Call<MovieResponse> call, Throwable t) {
                // A cancelled call was replaced by a newer one, which owns the screen.
                if (call.isCanceled()) return;
                showLoading(false);
                showError("Error: " + t.getMessage());
            }
        });
    }

    private void loadGenres() {
        // On success, genres becomes an All Genres entry with id 0 followed by the API's list; on
        // failure it keeps its earlier content. The filter dialog receives whatever the list holds
        // when it is opened.
        Call<GenreResponse> call = apiService.getMovieGenres("YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<GenreResponse>() {
            @Override
            public void onResponse(Call<GenreResponse> call, Response<GenreResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    genres.clear();
                    genres.add(new Genre(0, "All Genres")); // Add "All" option
                    genres.addAll(response.body().getGenres());
                }
            }

            @Override
            public void onFailure(Call<GenreResponse> call, Throwable t) {
                // Failures are ignored; the genre list stays as it is
            }
        });
    }

    private void loadMovies(boolean resetPagination) {
        // Prevents overlapping requests. A scroll that arrives during a load does nothing; a reset
        // (retry, filter, cleared search) cancels the pending request instead.
        if (isLoading && !resetPagination) return;
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        // Set before the request is sent, so scroll events that arrive while it runs return early
        // in the check above.
        isLoading = true;
        showLoading(true);

        if (resetPagination) {
            currentPage = 1;
            hasMorePages = true;
        }

        Call<MovieResponse> call;

        // Check if we have any filters applied
        boolean hasFilters = selectedGenre != null || selectedYear != null ||
                !selectedSortBy.equals("popularity.desc") || includeAdult;

        if (hasFilters) {
            // Use filtered discovery endpoint
            call = apiService.getMovies(
                    "YOUR_TMDB_API_KEY",
                    currentPage,
                    selectedGenre,
                    selectedYear,
                    selectedSortBy,
                    includeAdult
            );
        } else {
            // Use popular movies endpoint
            call = apiService.getPopularMovies("YOUR_TMDB_API_KEY", currentPage);
        }
        pendingCall = call;

        call.enqueue(new Callback<MovieResponse>() {
            @Override
            public void onResponse(Call<MovieResponse> call, Response<MovieResponse> response) {
                isLoading = false;
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    MovieResponse movieResponse = response.body();
                    List<Movie> newMovies = movieResponse.getResults();

                    // A reset replaces the adapter's items with the new page, while a scroll page
                    // is appended after the ones already shown.
                    if (resetPagination) {
                        movies.clear();
                        movieAdapter.updateMovies(newMovies);
                    } else {
                        movieAdapter.addMovies(newMovies);
                    }

                    // Check if there are more pages
                    hasMorePages = currentPage < movieResponse.getTotalPages();

                    if (movies.isEmpty()) {
                        showEmpty(true);
                    } else {
                        showContent(true);
                    }
                } else {
                    // An unsuccessful HTTP response hides the grid behind the error view;
                    // isLoading was already cleared above.
                    showError("Failed to load movies");
                }
            }

            @Override
            public void onFailure(Call<MovieResponse> call, Throwable t) {
                // isLoading must also be cleared on failure, or paging would stay blocked. A
                // cancelled call leaves it to the request that replaced it.
                if (call.isCanceled()) return;
                isLoading = false;
                showLoading(false);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * currentPage is raised before the request, so loadMovies(false) fetches the next page; with
     * currentPage 1 the request asks for page 2.
     */
    private void loadMoreMovies() {
        if (hasMorePages) {
            currentPage++;
            loadMovies(false);
        }
    }

    /**
     * Used by retry, an emptied search query and new filters; loadMovies(true) also resets the
     * page, so every path starts again at page 1.
     */
    private void resetAndReload() {
        currentPage = 1;
        hasMorePages = true;
        loadMovies(true);
    }

    /**
     * A null genre or year removes that filter; together the values decide the endpoint in
     * loadMovies.
     */
    private void applyFilters(String genre, Integer year, String sortBy, boolean includeAdult) {
        selectedGenre = genre;
        selectedYear = year;
        selectedSortBy = sortBy;
        this.includeAdult = includeAdult;

        // Reset pagination and reload
        resetAndReload();
    }

    private void showFilterDialog() {
        // Passes the current genres and filter values to the dialog; its listener feeds the chosen
        // values back through applyFilters.
        FilterDialogFragment filterDialog = FilterDialogFragment.newInstance(
                genres, selectedGenre, selectedYear, selectedSortBy, includeAdult);

        filterDialog.setFilterListener((genre, year, sortBy, includeAdult) -> {
            applyFilters(genre, year, sortBy, includeAdult);
        });

        filterDialog.show(getParentFragmentManager(), "filter_dialog");
    }

    /**
     * Toggles only the loading layout; the grid, error and empty views are set by the helpers
     * below.
     */
    private void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * showError, showEmpty(true) and showContent(true) each show one of the grid, error and empty
     * views and hide the other two.
     */
    private void showError(String error) {
        errorText.setText(error);
        errorLayout.setVisibility(View.VISIBLE);
        moviesGrid.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    private void showEmpty(boolean show) {
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        moviesGrid.setVisibility(show ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showContent(boolean show) {
        moviesGrid.setVisibility(show ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }
}
