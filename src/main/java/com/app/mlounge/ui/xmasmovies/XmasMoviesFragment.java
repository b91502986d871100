/*
 * Shows a grid of movies from one TMDB list, loading every page of the list and switching between
 * loading, content, empty and error layouts. A first request for page 1 only reads the total page
 * count, then loadAllPages requests every page, page 1 included, and merges the results once the
 * last callback, successful or not, has arrived. The shared movies list backs the MovieAdapter.
 * The isLoading flag stops a second load from starting while one is in progress. The grid also
 * handles D-pad and Enter keys, and a selected or tapped movie opens MovieDetailsActivity with its
 * id and title.
 */
package com.app.mlounge.ui.xmasmovies;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.mlounge.MovieDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.adapters.MovieAdapter;
import com.app.mlounge.api.ApiClient;
import com.app.mlounge.api.TMDBApiService;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.TMDBListResponse;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class XmasMoviesFragment extends Fragment {
    /**
     * Passed as the list id on every getList call, for the first request and for each page.
     */
    private static final String TMDB_LIST_ID = "5915";

    private GridView moviesGrid;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout emptyLayout;
    private TextView errorText;
    private Button retryButton;

    private TMDBApiService apiService;
    private MovieAdapter movieAdapter;
    /**
     * Created in onCreate and handed to the adapter by reference, so it is only cleared and
     * refilled, never replaced, or the adapter would stop seeing changes.
     */
    private List<Movie> movies;

    /**
     * Set when a load begins and cleared only in a final callback or when the first request fails,
     * so retries made while requests are pending are ignored.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = ApiClient.getApiService();
        movies = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xmas_movies, container, false);

        initViews(view);
        setupGridView();
        // Loading starts from onCreateView, so a recreated view reloads the whole list.
        loadMovies(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh adapter to update progress bars
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
            Logger.d("XmasMoviesFragment", "Refreshing movie adapter to update progress bars");
        }
    }

    private void initViews(View view) {
        moviesGrid = view.findViewById(R.id.movies_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);

        retryButton.setOnClickListener(v -> resetAndReload());
    }

    private void setupGridView() {
        movieAdapter = new MovieAdapter(getContext(), movies);
        moviesGrid.setAdapter(movieAdapter);

        setGridViewColumns();

        // Critical: Enable focus and keyboard handling
        moviesGrid.setFocusable(true);
        // The grid takes key focus but not touch-mode focus, so D-pad navigation can select items
        // while touch taps still go straight to the item click listener.
        moviesGrid.setFocusableInTouchMode(false);

        moviesGrid.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Center and Enter on a selected cell are turned into an item click, so keys and
                // touch share the same click listener below, and the key is consumed. Without a
                // selection the key falls through.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int position = moviesGrid.getSelectedItemPosition();
                    if (position != GridView.INVALID_POSITION) {
                        moviesGrid.performItemClick(
                                moviesGrid.getSelectedView(),
                                position,
                                movieAdapter.getItemId(position));
                        return true;
                    }
                }
            }
            return false;
        });

        // Update selected item when focus changes
        moviesGrid.setOnFocusChangeListener((v, hasFocus) -> {
            // When the grid gains focus with nothing selected, the first visible cell is selected
            // so that the center key has a target.
            if (hasFocus && moviesGrid.getSelectedItemPosition() == GridView.INVALID_POSITION) {
                int firstPos = moviesGrid.getFirstVisiblePosition();
                moviesGrid.setSelection(firstPos);
            }
        });

        moviesGrid.setOnItemClickListener((parent, view, position, id) -> {
            Logger.d("XmasMoviesFragment", "Item clicked at position: " + position);
            Movie movie = movies.get(position);
            Intent intent = new Intent(requireActivity(), MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            intent.putExtra("movie_title", movie.getTitle());
            startActivity(intent);
        });
    }

    /**
     * The column count is the screen width in dp divided by 150, with a floor of 2. For example,
     * 600dp gives 4 columns, and 280dp gives 1, which is raised to 2.
     */
    private void setGridViewColumns() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidthDp = dm.widthPixels / dm.density;

        // Adaptive column count - minimum 2 columns
        int itemWidth = 150; // dp
        int numColumns = Math.max(2, (int) (screenWidthDp / itemWidth));

        moviesGrid.setNumColumns(numColumns);
        Logger.d("XmasMoviesFragment",
                "Screen width: " + screenWidthDp + "dp, setting " + numColumns + " columns");
    }

    private void loadMovies(boolean clearExisting) {
        if (isLoading)
            return;

        isLoading = true;

        if (clearExisting) {
            movies.clear();
            movieAdapter.notifyDataSetChanged();
        }

        showLoading();
        Logger.d("XmasMoviesFragment", "Loading all Christmas movies from TMDB list 5915");

        // This first call only learns getTotalPages; its results are thrown away, and page 1 is
        // fetched again in loadAllPages.
        Call<TMDBListResponse> call = apiService.getList(TMDB_LIST_ID, 1, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<TMDBListResponse>() {
            @Override
            public void onResponse(Call<TMDBListResponse> call, Response<TMDBListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    int totalPages = response.body().getTotalPages();
                    Logger.d("XmasMoviesFragment", "Total pages to load: " + totalPages);

                    // Load all pages
                    loadAllPages(Math.max(1, totalPages));
                } else {
                    isLoading = false;
                    String error = "API Error: " + response.code() + " - " + response.message();
                    Logger.e("XmasMoviesFragment", error);
                    showError("Failed to load movies: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<TMDBListResponse> call, Throwable t) {
                isLoading = false;
                Logger.e("XmasMoviesFragment", "Network Error", t);
                showError("Network error: " + t.getMessage());
            }
        });
    }

    private void loadAllPages(int totalPages) {
        // The counters sit in one-element arrays because the anonymous callbacks can only capture
        // effectively final locals.
        final int[] pagesLoaded = { 0 };
        final int[] pagesSucceeded = { 0 };
        // Pages can finish in any order, so movies are appended in arrival order and are not
        // sorted by page.
        final List<Movie> allMovies = new java.util.ArrayList<>();

        for (int page = 1; page <= totalPages; page++) {
            final int currentPage = page;

            Call<TMDBListResponse> call = apiService.getList(TMDB_LIST_ID, page, "YOUR_TMDB_API_KEY");
            call.enqueue(new Callback<TMDBListResponse>() {
                @Override
                public void onResponse(Call<TMDBListResponse> call, Response<TMDBListResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        pagesSucceeded[0]++;
                        List<Movie> pageMovies = response.body().getResults();
                        if (pageMovies != null) {
                            synchronized (allMovies) {
                                allMovies.addAll(pageMovies);
                            }
                        }
                        Logger.d("XmasMoviesFragment", "Loaded page " + currentPage + "/" + totalPages + " ("
                                + (pageMovies != null ? pageMovies.size() : 0) + " movies)");
                    }

                    // Unsuccessful responses still count toward the total, so whichever callback
                    // finishes last publishes whatever was collected. With no successful page the
                    // error view is shown, not the empty one.
                    pagesLoaded[0]++;
                    // Only the callback that brings the count to totalPages publishes, by
                    // replacing the shared list with everything gathered and choosing a layout.
                    // For example, with 3 pages where page 2 fails, the third callback to arrive
                    // shows the movies from pages 1 and 3.
                    if (pagesLoaded[0] == totalPages) {
                        // All pages loaded
                        isLoading = false;
                        movies.clear();
                        movies.addAll(allMovies);
                        movieAdapter.notifyDataSetChanged();
                        Logger.d("XmasMoviesFragment", "Loaded all " + movies.size() + " Christmas movies");

                        if (pagesSucceeded[0] == 0) {
                            showError("Failed to load movies: " + response.message());
                        } else if (movies.isEmpty()) {
                            showEmpty();
                        } else {
                            showContent();
                        }
                    }
                }

                @Override
                public void onFailure(Call<TMDBListResponse> call, Throwable t) {
                    // Network failures count toward the same total as responses, so a failing page
                    // cannot stop the load from finishing.
                    pagesLoaded[0]++;
                    Logger.e("XmasMoviesFragment", "Failed to load page " + currentPage, t);

                    if (pagesLoaded[0] == totalPages) {
                        isLoading = false;
                        // This branch decides only by whether any movies were gathered. If
                        // successful pages were all empty, the error view is shown, not the empty
                        // one.
                        if (!allMovies.isEmpty()) {
                            movies.clear();
                            movies.addAll(allMovies);
                            movieAdapter.notifyDataSetChanged();
                            showContent();
                        } else {
                            showError("Network error loading movies");
                        }
                    }
                }
            });
        }
    }

    /**
     * The list is cleared here before loadMovies clears it again. If a load is still pending,
     * loadMovies returns early and the grid stays empty until that load publishes.
     */
    private void resetAndReload() {
        movies.clear();
        movieAdapter.notifyDataSetChanged();
        loadMovies(true);
    }

    /**
     * Each show method makes exactly one of the four layouts visible. Each one returns early when
     * the view is gone, because network callbacks can arrive after the view has been destroyed.
     */
    private void showLoading() {
        if (getView() == null)
            return;
        loadingLayout.setVisibility(View.VISIBLE);
        moviesGrid.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        if (getView() == null)
            return;
        loadingLayout.setVisibility(View.GONE);
        moviesGrid.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    private void showError(String message) {
        if (getView() == null)
            return;
        loadingLayout.setVisibility(View.GONE);
        moviesGrid.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        errorText.setText(message);
    }

    private void showEmpty() {
        if (getView() == null)
            return;
        loadingLayout.setVisibility(View.GONE);
        moviesGrid.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }
}
