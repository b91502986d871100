/*
 * Shows a grid of anime fetched from a remote API and lets the user search, filter and page
 * through it by touch or D-pad. When the view is built, the home endpoint is asked first; if that
 * request fails or reports no success, loadAnimes falls back to a generic listing query. Searches,
 * filter changes and infinite-scroll pages all call searchAnime with the selected filters
 * converted to API strings, and each result list passes the rating filter before it reaches
 * allAnimes, which the grid's click listener indexes. The fields currentPage, hasMorePages,
 * isLoadingMore and pendingCall together decide which request may start and which answers may
 * still change the screen.
 */
package com.app.mlounge.ui.anime;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.app.mlounge.AnimeDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.adapters.AnimeAdapter;
import com.app.mlounge.api.AnimeApiClient;
import com.app.mlounge.api.AnimeApiService;
import com.app.mlounge.models.Anime;
import com.app.mlounge.models.AnimeHomeResponse;
import com.app.mlounge.models.AnimeSearchResponse;
import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Anime section fragment
 */
public class AnimeFragment extends Fragment {
    
    /**
     * Bound in initViews from the inflated layout; the show* methods switch its visibility against
     * the loading, error and empty layouts so that normally one state is on screen at a time.
     */
    private GridView animeGrid;
    private AnimeAdapter animeAdapter;
    private LinearLayout loadingLayout, errorLayout, emptyLayout;
    private TextView errorText;
    private Button retryButton;
    
    /**
     * Obtained once in onCreate and reused by the home, listing and search requests.
     */
    private AnimeApiService apiService;
    /**
     * Items behind the grid, the click listener and the empty checks; the home and listing paths
     * refill this list in place, while a search points the field at a new list and builds a new
     * adapter on it.
     */
    private List<Anime> allAnimes;
    
    // Filter fields
    private String selectedGenre = "All Genres";
    /**
     * Each selected value holds the filter dialog's display text; the matching convert method
     * turns it into the API parameter, and the "All ..." or "Default" text maps to null, which
     * leaves that parameter out.
     */
    private String selectedType = "All Types";
    private String selectedStatus = "All Status";
    private String selectedLanguage = "All Languages";
    private String selectedSort = "Default";
    /**
     * Filled from the home response and handed to the filter dialog; it stays empty if the home
     * request never succeeds.
     */
    private List<String> availableGenres;
    
    // Pagination
    private int currentPage = 1;
    /**
     * Guards against overlapping page requests: set while a page or search request runs and
     * cleared when its answer or failure arrives, or when a full reload starts.
     */
    private boolean isLoadingMore = false;
    /**
     * Copied from the response's next-page flag; once false, scrolling asks for no more pages
     * until a search or reload sets it back to true.
     */
    private boolean hasMorePages = true;
    /** The latest home, listing or search request; a new search or fresh load cancels it. */
    private Call<?> pendingCall;
    
    // Search
    private String currentSearchQuery = "";
    /**
     * Typing waits this long after the last keystroke before searching, so each character does not
     * start its own request.
     */
    private static final long SEARCH_DELAY_MS = 1000;
    /**
     * Posts to the main looper, so delayed searches run on the UI thread that owns the views.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * The single delayed search waiting to run; each text change or submit removes it before
     * anything new is posted.
     */
    private Runnable searchRunnable;
    
    @Override
    public void onResume() {
        super.onResume();
        // Refresh adapter to update progress bars
        if (animeAdapter != null) {
            animeAdapter.notifyDataSetChanged();
            Logger.d("AnimeFragment", "Refreshing anime adapter to update progress bars");
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks are not called, so the search and filter
        // items never appear.
        setHasOptionsMenu(true);
        
        apiService = AnimeApiClient.getApiService();
        // Created before the view exists so setupGridView can hand this same list instance to the
        // adapter.
        allAnimes = new ArrayList<>();
        availableGenres = new ArrayList<>();
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime, container, false);
        
        // The order matters: the views must be bound before setupGridView attaches the adapter,
        // and the adapter must exist before the home answer calls updateAnimes on it.
        initViews(view);
        setupGridView();
        loadInitialData();
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still waiting for its delay dies with the view it would fill.
        if (searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
    }
    
    /**
     * Initialize all views
     */
    private void initViews(View view) {
        animeGrid = view.findViewById(R.id.anime_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);
        
        // Retry clears the list and runs the listing query directly rather than the home endpoint;
        // an active search text is kept, so a failed search is retried with the same query.
        retryButton.setOnClickListener(v -> resetAndReload());
    }
    
    /**
     * Setup GridView with adapter and listeners
     */
    private void setupGridView() {
        // The adapter is given the same list instance as allAnimes, which resetAndReload later
        // passes back through updateAnimes.
        animeAdapter = new AnimeAdapter(getContext(), allAnimes);
        animeGrid.setAdapter(animeAdapter);
        
        // Set number of columns dynamically
        setGridViewColumns();
        
        // Make GridView focusable for D-pad navigation
        animeGrid.setFocusable(true);
        // The grid does not take focus in touch mode, so focus reaches it only through D-pad or
        // keyboard navigation while taps still deliver item clicks.
        animeGrid.setFocusableInTouchMode(false);
        
        // Handle D-pad CENTER/ENTER key directly here
        animeGrid.setOnKeyListener((view, keyCode, event) -> {
            // Only key-down is handled; a selected cell is turned into an ordinary item click so
            // D-pad confirm and a tap share the click listener below, and with nothing selected
            // the key is left to the system.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int selectedPosition = animeGrid.getSelectedItemPosition();
                    if (selectedPosition != GridView.INVALID_POSITION) {
                        animeGrid.performItemClick(
                            animeGrid.getSelectedView(),
                            selectedPosition,
                            animeAdapter.getItemId(selectedPosition)
                        );
                        return true;
                    }
                }
            }
            return false;
        });
        
        // Click listener - open AnimeDetailsActivity
        animeGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes allAnimes directly, which matches the grid because every load
            // and search keeps the adapter's items equal to that list; the id and name travel to
            // the details screen as extras.
            Intent intent = new Intent(requireActivity(), AnimeDetailsActivity.class);
            intent.putExtra("anime_id", allAnimes.get(position).getId());
            intent.putExtra("anime_name", allAnimes.get(position).getName());
            requireActivity().startActivity(intent);
        });
        
        // Focus listener
        animeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    // Marks the focused cell as selected so any selected-state styling of that
                    // cell applies.
                    view.setSelected(true);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Scroll listener for pagination
        animeGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible cell is within five items of the end. Example: 40
                // items, first visible 28 and 8 visible gives 36, which is at least 35, so the
                // next page is asked for; the two flags stop repeat calls while it runs.
                if (!isLoadingMore && hasMorePages && totalItemCount > 0 && 
                    (firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)) {
                    loadMoreAnimes();
                }
            }
        });
    }
    
    /**
     * Set GridView columns based on screen width
     */
    private void setGridViewColumns() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        
        // Calculate columns - more compact layout (110dp per column)
        int columns = (int) (dpWidth / 110);
        // Example: 1080 px at density 2.75 is about 392.7 dp, giving 3 columns; a 2000 dp width
        // would give 18 and is capped at 6, while a 200 dp width gives 1 and is raised to 2.
        columns = Math.max(2, Math.min(6, columns)); // Min 2, Max 6 columns
        
        animeGrid.setNumColumns(columns);
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only runs when the hosting activity handles configuration changes itself instead of
        // being recreated; it then recomputes the columns for the new width, as after rotation.
        setGridViewColumns();
    }
    
    /**
     * Create options menu
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The toolbar focus setup is posted to the grid's queue so it runs after the current
        // layout pass, when the menu's action views can be found in the activity's hierarchy.
        inflater.inflate(R.menu.anime_menu, menu);
        
        // Setup additional handlers after menu is ready
        animeGrid.post(() -> setupToolbarFocusHandling(menu));
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Setup D-pad focus handling for toolbar items
     */
    private void setupToolbarFocusHandling(Menu menu) {
        // Handle filter button
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        if (filterItem != null) {
            // The item's view is looked up in the activity; an item without an on-screen view here
            // gets no key handler.
            View filterView = requireActivity().findViewById(R.id.action_filter);
            if (filterView != null) {
                filterView.setOnKeyListener((v, keyCode, event) -> {
                    // D-pad down from the toolbar moves focus into the grid at its first visible
                    // cell instead of wherever the system would send it.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        animeGrid.requestFocusFromTouch();
                        animeGrid.setSelection(animeGrid.getFirstVisiblePosition());
                        return true;
                    }
                    return false;
                });
            }
        }
        
        // Handle SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The cast requires the menu to declare an androidx SearchView as this item's action
            // view; any other view type throws ClassCastException here.
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setQueryHint("Search anime...");
                // Integer.MAX_VALUE lifts the width cap so the expanded field can span the
                // toolbar.
                searchView.setMaxWidth(Integer.MAX_VALUE);
                searchView.setFocusable(true);
                searchView.setIconifiedByDefault(true);
                searchView.setFocusableInTouchMode(true);
                
                View searchViewById = requireActivity().findViewById(R.id.action_search);
                if (searchViewById != null) {
                    searchViewById.setOnKeyListener((v, keyCode, event) -> {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            animeGrid.requestFocusFromTouch();
                            animeGrid.setSelection(animeGrid.getFirstVisiblePosition());
                            return true;
                        }
                        return false;
                    });
                }
                
                // Handle search expand/collapse
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Focus is requested at once and again after the next layout, then moved
                        // to the inner text field, so input lands in the box once the view has
                        // actually expanded.
                        searchView.requestFocus();
                        searchView.post(() -> {
                            searchView.requestFocus();
                            View searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                            if (searchText != null) {
                                searchText.requestFocus();
                            }
                        });
                        return true;
                    }
                    
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing returns focus to the grid; a selection is set only when the
                        // adapter has items to select.
                        animeGrid.requestFocusFromTouch();
                        if (animeAdapter != null && animeAdapter.getCount() > 0) {
                            animeGrid.setSelection(animeGrid.getFirstVisiblePosition());
                        }
                        return true;
                    }
                });
                
                // Handle search query
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting searches at once and drops any delayed search still waiting,
                        // so the same text is not sent twice.
                        if (searchRunnable != null) {
                            searchHandler.removeCallbacks(searchRunnable);
                        }
                        performSearch(query);
                        return true;
                    }
                    
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchRunnable != null) {
                            searchHandler.removeCallbacks(searchRunnable);
                        }
                        
                        // Clearing the box resets paging and reloads the home list instead of
                        // searching for an empty string.
                        if (newText.isEmpty()) {
                            currentSearchQuery = "";
                            currentPage = 1;
                            hasMorePages = true;
                            loadInitialData();
                            return true;
                        }
                        
                        // The lambda captures this keystroke's text; since each change removes the
                        // previous runnable, only text left unchanged for SEARCH_DELAY_MS is sent.
                        searchRunnable = () -> performSearch(newText);
                        searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
                        return true;
                    }
                });
            }
        }
    }
    
    /**
     * Handle options menu selection
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Perform search using API
     */
    private void performSearch(String query) {
        // A new query restarts paging at page 1; the answer then sets currentPage to the page
        // after the one returned.
        currentSearchQuery = query;
        currentPage = 1;
        hasMorePages = true;
        // A home or page answer still pending would land on these results, so it is cancelled.
        // The search holds the paging flag until its answer, so a scroll meanwhile asks for no
        // page of the new query.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        isLoadingMore = true;
        
        showLoading(true);
        
        // Use filters for search
        String genre = convertGenreToApiFormat(selectedGenre);
        String type = convertTypeToApiFormat(selectedType);
        String status = convertStatusToApiFormat(selectedStatus);
        String language = convertLanguageToApiFormat(selectedLanguage);
        String sort = convertSortToApiFormat(selectedSort);
        
        // The three nulls leave those search parameters unset; the filters are sent exactly as in
        // the listing request in loadAnimes.
        Call<AnimeSearchResponse> call = apiService.searchAnime(query, currentPage, genre, type, status, null, null, null, language, sort);
        // Kept so a later search or reload can cancel this request before starting its own.
        pendingCall = call;
        call
            .enqueue(new Callback<AnimeSearchResponse>() {
                @Override
                public void onResponse(Call<AnimeSearchResponse> call, Response<AnimeSearchResponse> response) {
                    // Cleared before the isAdded check, so the paging guard is released even when
                    // the answer is dropped.
                    isLoadingMore = false;
                    // A screen left before the answer has no context for the adapter or the toast.
                    if (!isAdded()) return;
                    // All three must hold: an HTTP success, a body, and the body's own success
                    // flag; anything else shows the generic failure text.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        AnimeSearchResponse animeResponse = response.body();
                        AnimeSearchResponse.AnimeSearchData data = animeResponse.getData();
                        if (data != null && data.getAnimes() != null) {
                            // The field is pointed at the rating-filtered results and a fresh
                            // adapter is built on it, so the click listener and the grid read the
                            // same items.
                            allAnimes = filterOut18PlusContent(data.getAnimes());
                            animeAdapter = new AnimeAdapter(getContext(), allAnimes);
                            animeGrid.setAdapter(animeAdapter);
                            
                            // Keeping the query in currentSearchQuery lets later scroll pages go
                            // through loadAnimes with the same search text and this next-page
                            // flag.
                            hasMorePages = data.isHasNextPage();
                            // Next page to request when scrolling further
                            currentPage = data.getCurrentPage() + 1;
                            
                            // Show toast with results count
                            int resultCount = allAnimes.size();
                            String message;
                            // The count is taken after the rating filter, so it can be lower than
                            // what the server sent. Example: 1 result shows "Found 1 anime", while
                            // 0 or 7 show "Found 0 animes" and "Found 7 animes".
                            if (resultCount == 1) {
                                message = "Found 1 anime";
                            } else {
                                message = "Found " + resultCount + " animes";
                            }
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            
                            showLoading(false);
                            // A search whose items were all removed by the rating filter lands on
                            // the empty layout, not the error screen.
                            if (allAnimes.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            // A successful answer without data or without a list is shown as an
                            // error screen rather than the empty layout.
                            showError("No results found");
                        }
                    } else {
                        showError("Search failed. Please try again.");
                    }
                }
                
                @Override
                public void onFailure(Call<AnimeSearchResponse> call, Throwable t) {
                    // A cancelled call was replaced by a newer one, which owns the screen.
                    if (call.isCanceled()) return;
                    isLoadingMore = false;
                    Logger.e("AnimeFragment", "Search error", t);
                    showError("Search error: " + t.getMessage());
                }
            });
    }
    
    /**
     * Load initial data from home endpoint
     */
    private void loadInitialData() {
        // showLoading hides the grid only when nothing is loaded yet, so a reload after clearing
        // the search keeps old items visible until the answer arrives.
        showLoading(true);
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // Released here because the cancelled request will no longer clear the guard itself.
        isLoadingMore = false;
        
        Call<AnimeHomeResponse> call = apiService.getAnimeHome();
        pendingCall = call;
        call.enqueue(new Callback<AnimeHomeResponse>() {
            @Override
            public void onResponse(Call<AnimeHomeResponse> call, Response<AnimeHomeResponse> response) {
                // Any failure of the home request, including a body whose success flag is false,
                // falls back to a page-1 listing instead of an error screen.
                if (response.isSuccessful() && response.body() != null) {
                    AnimeHomeResponse homeResponse = response.body();
                    if (homeResponse.isSuccess()) {
                        AnimeHomeResponse.AnimeHomeData data = homeResponse.getData();
                        
                        // Store genres for filtering
                        if (data.getGenres() != null) {
                            // Replaced rather than appended, so reloading home never duplicates
                            // genres; a null list keeps the genres already stored.
                            availableGenres.clear();
                            availableGenres.addAll(data.getGenres());
                        }
                        
                        // Load most popular animes
                        if (data.getMostPopularAnimes() != null) {
                            // The home list, every paged list and the search results go through
                            // the rating filter before reaching allAnimes.
                            List<Anime> animes = filterOut18PlusContent(data.getMostPopularAnimes());
                            allAnimes.clear();
                            allAnimes.addAll(animes);
                            // The adapter is handed a separate copy, while allAnimes keeps its own
                            // contents for the click listener.
                            animeAdapter.updateAnimes(new ArrayList<>(allAnimes));
                        }
                        
                        // The grid is shown even when the popular list was null or filtered down
                        // to nothing.
                        showContent(true);
                    } else {
                        // The fallback is a full page-1 listing with the current filters and
                        // search text.
                        loadAnimes(false);
                    }
                } else {
                    loadAnimes(false);
                }
            }
            
            @Override
            public void onFailure(Call<AnimeHomeResponse> call, Throwable t) {
                // A cancelled home request was replaced by a newer request, so it must not trigger
                // the fallback listing.
                if (call.isCanceled()) return;
                loadAnimes(false);
            }
        });
    }
    
    /**
     * Load animes with pagination support
     */
    private void loadAnimes(boolean loadMore) {
        // A page request is dropped when one is already running or the last answer reported no
        // next page.
        if (loadMore) {
            if (isLoadingMore || !hasMorePages) {
                return;
            }
            isLoadingMore = true;
            // With items already on screen, this only adds the loading layout; the grid stays
            // visible.
            showLoading(true);
        } else {
            // A full reload always restarts from page 1 and assumes more pages until the response
            // says otherwise. It cancels the pending request, whose answer would mix into its own.
            currentPage = 1;
            hasMorePages = true;
            if (pendingCall != null) {
                pendingCall.cancel();
            }
            isLoadingMore = false;
        }
        
        // Build filter parameters
        String genre = convertGenreToApiFormat(selectedGenre);
        String type = convertTypeToApiFormat(selectedType);
        String status = convertStatusToApiFormat(selectedStatus);
        String language = convertLanguageToApiFormat(selectedLanguage);
        String sort = convertSortToApiFormat(selectedSort);
        
        // Use a generic query to list animes when no search is active
        String query = currentSearchQuery.isEmpty() ? (hasFiltersApplied() ? "a" : "anime") : currentSearchQuery;
        // The same parameter order as performSearch, with currentPage selecting the page.
        Call<AnimeSearchResponse> call = apiService.searchAnime(query, currentPage, genre, type, status, null, null, null, language, sort);
        pendingCall = call;
        call
            .enqueue(new Callback<AnimeSearchResponse>() {
                @Override
                public void onResponse(Call<AnimeSearchResponse> call, Response<AnimeSearchResponse> response) {
                    // Cleared first so the next scroll can ask for another page whatever this
                    // answer contains.
                    isLoadingMore = false;
                    showLoading(false);
                    
                    if (response.isSuccessful() && response.body() != null) {
                        AnimeSearchResponse searchResponse = response.body();
                        if (searchResponse.isSuccess()) {
                            AnimeSearchResponse.AnimeSearchData data = searchResponse.getData();
                            if (data.getAnimes() != null) {
                                List<Anime> animes = filterOut18PlusContent(data.getAnimes());
                                
                                // A page is appended to both allAnimes and the adapter, keeping
                                // them equal for the click listener; a full load replaces both
                                // instead.
                                if (loadMore) {
                                    allAnimes.addAll(animes);
                                    animeAdapter.addAnimes(animes);
                                } else {
                                    allAnimes.clear();
                                    allAnimes.addAll(new ArrayList<>(animes));
                                    animeAdapter.updateAnimes(new ArrayList<>(allAnimes));
                                }
                                
                                // Example: an answer for page 3 sets currentPage to 4, which the
                                // next scroll requests.
                                currentPage = data.getCurrentPage() + 1;
                                hasMorePages = data.isHasNextPage();
                                
                                if (allAnimes.isEmpty()) {
                                    showEmpty(true);
                                } else {
                                    showContent(true);
                                }
                            } else {
                                // A page without a list keeps what is already shown, while a first
                                // load without one shows the empty layout.
                                if (loadMore) {
                                    showContent(true);
                                } else {
                                    showEmpty(true);
                                }
                            }
                        } else {
                            showError("Failed to load anime");
                        }
                    } else {
                        showError("Failed to load anime");
                    }
                }
                
                @Override
                public void onFailure(Call<AnimeSearchResponse> call, Throwable t) {
                    if (call.isCanceled()) return;
                    isLoadingMore = false;
                    showLoading(false);
                    // A failed page leaves the loaded items on screen with no message; only a full
                    // load shows the network error.
                    if (!loadMore) {
                        showError("Network error. Please check your connection.");
                    }
                }
            });
    }
    
    /**
     * Load more animes for infinite scroll
     */
    private void loadMoreAnimes() {
        loadAnimes(true);
    }
    
    private boolean hasFiltersApplied() {
        // True when any filter differs from its "All ..." or "Default" text; loadAnimes uses it
        // only to choose the generic query.
        return !selectedGenre.equals("All Genres") || 
               !selectedType.equals("All Types") ||
               !selectedStatus.equals("All Status") ||
               !selectedLanguage.equals("All Languages") ||
               !selectedSort.equals("Default");
    }
    
    /**
     * Called by the filter dialog with the five chosen display strings; the home endpoint is
     * skipped and the listing query runs with the new filters from page 1.
     */
    private void applyFilters(String genre, String type, String status, String language, String sort) {
        selectedGenre = genre;
        selectedType = type;
        selectedStatus = status;
        selectedLanguage = language;
        selectedSort = sort;
        
        // Reset and reload
        resetAndReload();
    }
    
    private void showFilterDialog() {
        // The dialog receives the genres from the last home answer together with the current
        // choices.
        AnimeFilterDialogFragment filterDialog = AnimeFilterDialogFragment.newInstance(
            availableGenres, selectedGenre, selectedType, selectedStatus, selectedLanguage, selectedSort);
        filterDialog.setFilterListener(this::applyFilters);
        filterDialog.show(getParentFragmentManager(), "anime_filter_dialog");
    }
    
    /**
     * Called by retry and by applyFilters. Clearing the list before showLoading makes it hide the
     * grid, error and empty layouts; loadAnimes(false) then resets paging again and cancels any
     * pending request.
     */
    private void resetAndReload() {
        currentPage = 1;
        hasMorePages = true;
        isLoadingMore = false;
        allAnimes.clear();
        // The adapter receives the allAnimes instance itself here, not a copy, so both see the
        // emptied list.
        animeAdapter.updateAnimes(allAnimes);
        showLoading(true);
        loadAnimes(false);
    }
    
    // Conversion methods for API format
    private String convertGenreToApiFormat(String genre) {
        if (genre.equals("All Genres")) return null;
        // Convert to lowercase with hyphens (e.g., "Monster Girl" -> "monster-girl")
        return genre.toLowerCase().replace(" ", "-");
    }
    
    private String convertTypeToApiFormat(String type) {
        // Example: "TV" becomes "tv".
        if (type.equals("All Types")) return null;
        // Convert to lowercase
        return type.toLowerCase();
    }
    
    private String convertStatusToApiFormat(String status) {
        if (status.equals("All Status")) return null;
        // Text that matches no case also maps to null, so the status parameter is then left out of
        // the request.
        switch (status) {
            case "Currently Airing": return "currently-airing";
            case "Finished Airing": return "finished-airing";
            case "Not Yet Aired": return "not-yet-aired";
            default: return null;
        }
    }
    
    private String convertLanguageToApiFormat(String language) {
        if (language.equals("All Languages")) return null;
        // Example: "Sub & Dub" becomes "sub-&-dub"; unknown text sends no language parameter.
        switch (language) {
            case "Sub": return "sub";
            case "Dub": return "dub";
            case "Sub & Dub": return "sub-&-dub";
            default: return null;
        }
    }
    
    private String convertSortToApiFormat(String sort) {
        if (sort.equals("Default")) return null;
        // Example: "Name A-Z" becomes "name"; unknown text sends no sort parameter.
        switch (sort) {
            case "Recently Updated": return "recently-updated";
            case "Recently Added": return "recently-added";
            case "Released Date": return "released-date";
            case "Name A-Z": return "name";
            case "Score": return "score";
            case "Most Watched": return "most-watched";
            default: return null;
        }
    }
    
    private void showLoading(boolean show) {
        // When items are already loaded, only the loading layout changes, so a page load shows the
        // indicator alongside the existing grid.
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && allAnimes.isEmpty()) {
            animeGrid.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
    }
    
    private void showError(String message) {
        // Hides everything else, so items already loaded are out of sight while the error shows
        // until retry or a new load.
        errorText.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
        animeGrid.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }
    
    private void showEmpty(boolean show) {
        // Passing false shows the grid instead; the loading and error layouts are hidden either
        // way.
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        animeGrid.setVisibility(show ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }
    
    private void showContent(boolean show) {
        // Passing false hides the grid as well, leaving none of the four layouts visible.
        animeGrid.setVisibility(show ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }
    
    /**
     * Filter out 18+ content
     * Skips animes whose rating contains "18"
     */
    private List<Anime> filterOut18PlusContent(List<Anime> animes) {
        // Returns a new list and leaves the input unchanged; a null rating is kept and any rating
        // whose text contains "18" is dropped. Example: items rated null, "PG-13" and one
        // containing "18" keep only the first two.
        List<Anime> filtered = new ArrayList<>();
        for (Anime anime : animes) {
            String rating = anime.getRating();
            if (rating == null || !rating.contains("18")) {
                filtered.add(anime);
            }
        }
        return filtered;
    }
}
