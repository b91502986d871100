/*
 * Shows a grid of videos fetched over HTTP with OkHttp and parsed with Gson, starting from a
 * category list whose first entry is loaded as soon as the view exists. Three request paths share
 * one set of paging fields and the single list that backs the grid: loadVideos for a category
 * page, performSearch for the first page of a search, and the scroll listener, which asks
 * loadVideos for the next page of either the search text or the category. Network callbacks hop to
 * the UI thread before touching views or fields, and page and search callbacks drop their results
 * once their call has been cancelled. A filter dialog picks the category and ends any search,
 * while the toolbar's search view waits for a pause in typing before it searches. Helper methods
 * switch the screen between the grid, loading, error and empty areas.
 */
package com.app.mlounge.ui.adult;

import android.content.Intent;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.app.mlounge.AdultDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.adapters.AdultAdapter;
import com.app.mlounge.models.AdultCategoryResponse;
import com.app.mlounge.models.AdultSearchResponse;
import com.app.mlounge.models.AdultVideo;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers itself as the filter dialog's listener, so a category choice comes back through
 * onFiltersApplied.
 */
public class AdultFragment extends Fragment implements AdultFilterDialogFragment.FilterListener {

    private static final String CATEGORIES_URL = "https://video-api.example/api/cats";
    private static final String BASE_URL = "https://video-api.example/api/";
    /**
     * Page size sent with every video request; a reply holding exactly this many raw entries is
     * taken to mean that another page may follow.
     */
    private static final int PER_PAGE = 30;

    private GridView adultGrid;
    private LinearLayout loadingLayout, errorLayout, emptyLayout;
    private TextView errorText;
    private Button retryButton;

    private AdultAdapter adultAdapter;
    /**
     * Changed in place and never reassigned: cleared and refilled for a first page, appended to
     * for later pages. Item clicks use the grid position as an index into this list.
     */
    private List<AdultVideo> allVideos = new ArrayList<>();
    /**
     * Filled only when the categories request answers; while it is empty the filter dialog refuses
     * to open.
     */
    private List<String> categories = new ArrayList<>();

    private OkHttpClient httpClient;
    private Gson gson;

    /**
     * Stays null until categories load. Retry uses it to choose between reloading a video page and
     * reloading the categories.
     */
    private String currentCategory = null;
    /**
     * The last page that a category or scroll load applied; the scroll listener asks for the page
     * after it.
     */
    private int currentPage = 1;
    /**
     * Set while a page or search request is in flight. Scroll-triggered loads are blocked until a
     * callback of the current call clears it.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back short, empty or unparseable as a list, which stops further
     * scroll loads until a new first page resets it.
     */
    private boolean hasMorePages = true;
    /** The latest search or page request; a new search or first page cancels it. */
    private Call pendingCall;

    /**
     * Main-looper handler used only to delay searches while the user is typing.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    /**
     * Each keystroke removes the search that is still waiting, so only the text left after one
     * second without typing is sent.
     */
    private static final long SEARCH_DELAY_MS = 1000;
    /**
     * An empty string means category mode; any other value makes the scroll listener page this
     * text instead of the category.
     */
    private String currentSearchQuery = "";
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, and the filter and search items
        // never appear.
        setHasOptionsMenu(true);
        // One client and one parser per fragment, shared by every request it makes.
        httpClient = new OkHttpClient();
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adult, container, false);

        // The views must be bound and the grid given its adapter before loadCategories runs,
        // because its callback ends in loadVideos, which touches them.
        initViews(view);
        setupGridView();
        loadCategories();

        return view;
    }

    private void initViews(View view) {
        adultGrid = view.findViewById(R.id.adult_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);

        // With a known category, retry reloads that category's first page; with none, the
        // categories request failed or returned nothing, so it is sent again.
        retryButton.setOnClickListener(v -> {
            if (currentCategory != null) {
                loadVideos(currentCategory, 1, false);
            } else {
                loadCategories();
            }
        });
    }

    private void setupGridView() {
        adultAdapter = new AdultAdapter(getContext(), allVideos);
        adultGrid.setAdapter(adultAdapter);

        setGridViewColumns();

        // Focusable for D-pad navigation, but not in touch mode, so a tap does not also move focus
        // onto the grid.
        adultGrid.setFocusable(true);
        adultGrid.setFocusableInTouchMode(false);

        // Turns Center or Enter on the selected cell into a normal item click, so D-pad users
        // reach the same details screen as touch users. Other keys return false and keep their
        // default handling.
        adultGrid.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    int position = adultGrid.getSelectedItemPosition();
                    if (position != AdapterView.INVALID_POSITION) {
                        adultGrid.performItemClick(adultGrid.getSelectedView(),
                                position, adultGrid.getItemIdAtPosition(position));
                        return true;
                    }
                }
            }
            return false;
        });

        adultGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Not needed
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Requests the next page once the last visible cell is within five of the end.
                // Example: 30 items, first visible 20 and 6 visible gives 26 >= 25, so page
                // currentPage + 1 is asked for. The totalItemCount check keeps an empty grid from
                // loading.
                if (!isLoading && hasMorePages && totalItemCount > 0 &&
                        (firstVisibleItem + visibleItemCount >= totalItemCount - 5)) {
                    // The search text, when set, goes where a category name would; loadVideos
                    // lowercases and encodes it into the same query parameter.
                    loadVideos(currentSearchQuery.isEmpty() ? currentCategory : currentSearchQuery,
                            currentPage + 1, true);
                }
            }
        });

        adultGrid.setOnItemClickListener((parent, view, position, id) -> {
            // Sends the clicked video's id and title to the details screen.
            Intent intent = new Intent(requireActivity(), AdultDetailsActivity.class);
            intent.putExtra("video_id", allVideos.get(position).getId());
            intent.putExtra("video_title", allVideos.get(position).getTitle());
            startActivity(intent);
        });
    }

    private void setGridViewColumns() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // Width in dp, e.g. 1080 px at density 2.625 gives about 411 dp.
        float screenWidthDp = dm.widthPixels / density;

        int targetItemWidth = 110;
        // Aims for cells about 110 dp wide, clamped to 2 to 6 columns: 411 dp gives 3; a 1920 px
        // screen at density 1 gives 17, cut to 6; 200 dp gives 1, raised to 2.
        int columns = Math.max(2, Math.min(6, (int) (screenWidthDp / targetItemWidth)));

        adultGrid.setNumColumns(columns);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.adult_menu, menu);

        // Posted so the toolbar has laid out its action views before they are looked up by id in
        // the activity.
        adultGrid.post(() -> setupToolbarFocusHandling(menu));
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupToolbarFocusHandling(Menu menu) {
        if (menu.findItem(R.id.action_filter) != null) {
            // Looked up on the activity, whose view tree holds the toolbar. If the item has no
            // view there, no key handling is added.
            View filterView = requireActivity().findViewById(R.id.action_filter);
            if (filterView != null) {
                // Pressing down on the filter action moves focus into the grid at its first
                // visible cell, which D-pad focus search might not reach on its own.
                filterView.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            adultGrid.requestFocusFromTouch();
                            adultGrid.setSelection(adultGrid.getFirstVisiblePosition());
                            return true;
                        }
                    }
                    return false;
                });
            }
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setQueryHint("Search videos...");

                // Lets the expanded search field take the full width of the toolbar.
                searchView.setMaxWidth(Integer.MAX_VALUE);

                searchView.setFocusable(true);
                searchView.setIconifiedByDefault(true);
                searchView.setFocusableInTouchMode(true);

                View searchActionView = requireActivity().findViewById(R.id.action_search);
                if (searchActionView != null) {
                    searchActionView.setOnKeyListener((v, keyCode, event) -> {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                adultGrid.requestFocusFromTouch();
                                adultGrid.setSelection(adultGrid.getFirstVisiblePosition());
                                return true;
                            }
                        }
                        return false;
                    });
                }

                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Focus is asked for at once, again after the next layout pass, and
                        // finally on the inner text field, so typing lands in the edit box once
                        // the view has expanded.
                        searchView.requestFocus();
                        searchView.post(() -> {
                            searchView.requestFocus();
                            View searchEditText = searchView.findViewById(
                                    androidx.appcompat.R.id.search_src_text);
                            if (searchEditText != null) {
                                searchEditText.requestFocus();
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing sends focus back to the grid; a selection is set only when
                        // the adapter has items.
                        adultGrid.requestFocusFromTouch();
                        if (adultAdapter != null && adultAdapter.getCount() > 0) {
                            adultGrid.setSelection(adultGrid.getFirstVisiblePosition());
                        }
                        return true;
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // A submit searches at once and removes any delayed search, so the same
                        // text is not fetched twice.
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

                        // Clearing the text leaves search mode and reloads the first category
                        // page, which also cancels a pending search. With no category yet, nothing
                        // is loaded.
                        if (newText.isEmpty()) {
                            currentSearchQuery = "";
                            currentPage = 1;
                            hasMorePages = true;
                            if (currentCategory != null) {
                                loadVideos(currentCategory, 1, false);
                            }
                            return true;
                        }

                        // Each keystroke captures its own text; only the runnable posted last
                        // survives to run after SEARCH_DELAY_MS.
                        searchRunnable = () -> performSearch(newText);
                        searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches page 1 of the query and replaces the grid's contents. Later pages of the same query
     * come from the scroll listener through loadVideos.
     */
    private void performSearch(String query) {
        currentSearchQuery = query;
        currentPage = 1;
        hasMorePages = true;
        // A category page still pending would land on these results, so it is cancelled, and the
        // search holds the in-flight flag that its callbacks release.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        isLoading = true;

        showLoading();

        try {
            // URLEncoder uses form encoding, so "red car" becomes "red+car". The other parameters
            // match the ones loadVideos sends.
            String searchUrl = BASE_URL + "?query=" + URLEncoder.encode(query, "UTF-8")
                    + "&per_page=" + PER_PAGE + "&page=1&thumbsize=big&gay=1&lq=1&format=json";

            Request request = new Request.Builder()
                    .url(searchUrl)
                    .build();

            // Kept so that a newer search or first page can cancel this one.
            pendingCall = httpClient.newCall(request);
            pendingCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // A cancelled call was replaced by a newer one, which owns the screen.
                            if (call.isCanceled()) return;
                            isLoading = false;
                            loadingLayout.setVisibility(View.GONE);
                            showError("Search failed: " + e.getMessage());
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        // Read on OkHttp's background thread; string() consumes the body and
                        // closes it, so only the text is passed to the UI thread.
                        String responseBody = response.body().string();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (call.isCanceled()) return;
                                try {
                                    AdultSearchResponse[] results = gson.fromJson(responseBody, AdultSearchResponse[].class);

                                    if (results != null && results.length > 0) {
                                        // Only the first element of the returned array is used.
                                        AdultSearchResponse searchResponse = results[0];

                                        if (searchResponse.getVideos() != null && !searchResponse.getVideos().isEmpty()) {
                                            // Titles are filtered here, but hasMorePages below
                                            // counts the raw list, so a full page of mostly
                                            // rejected titles still allows another page.
                                            List<AdultVideo> validVideos = filterValidTitles(searchResponse.getVideos());

                                            allVideos.clear();
                                            allVideos.addAll(validVideos);

                                            adultAdapter.updateVideos(allVideos);

                                            hasMorePages = (searchResponse.getVideos().size() == PER_PAGE);

                                            // A reply can hold videos that all fail the title
                                            // check, which ends in the empty view with its own
                                            // toast.
                                            if (!validVideos.isEmpty()) {
                                                hideAllLayouts();
                                                adultGrid.setVisibility(View.VISIBLE);
                                                int videoCount = validVideos.size();
                                                String message = videoCount == 1 ? "Found 1 video" : "Found " + videoCount + " videos";
                                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                            } else {
                                                showEmpty();
                                                Toast.makeText(getContext(), "No valid videos found", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            showEmpty();
                                            Toast.makeText(getContext(), "No videos found", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        showEmpty();
                                        Toast.makeText(getContext(), "No videos found", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    // Parse failures show the error view, then fall through so the
                                    // loading state is still released below.
                                    showError("Failed to parse search results: " + e.getMessage());
                                }
                                // Reached on every path through the try once the call is still
                                // live, so a failed parse does not leave scroll loads blocked.
                                isLoading = false;
                                loadingLayout.setVisibility(View.GONE);
                            });
                        }
                    } else {
                        // The body was not read on this path, so it is closed here; string()
                        // closes it on the success path.
                        response.close();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (call.isCanceled()) return;
                                isLoading = false;
                                loadingLayout.setVisibility(View.GONE);
                                showError("Search failed");
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures before anything is enqueued, such as an exception while encoding or
            // building the request.
            isLoading = false;
            loadingLayout.setVisibility(View.GONE);
            showError("Search error: " + e.getMessage());
        }
    }

    private void showFilterDialog() {
        // Categories arrive asynchronously; until then the dialog would have nothing to offer.
        if (categories.isEmpty()) {
            Toast.makeText(getContext(), "Loading categories...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Passes the current category along with the list; the user's choice returns through
        // onFiltersApplied.
        AdultFilterDialogFragment filterDialog = AdultFilterDialogFragment.newInstance(categories, currentCategory);
        filterDialog.setFilterListener(this);
        filterDialog.show(getParentFragmentManager(), "AdultFilterDialog");
    }

    @Override
    public void onFiltersApplied(String category) {
        currentCategory = category;
        // A chosen category ends the search, so scrolling pages the category.
        currentSearchQuery = "";
        if (searchView != null) {
            // Clears the visible search text without submitting it.
            searchView.setQuery("", false);
        }
        currentPage = 1;
        hasMorePages = true;
        // Emptied before the request, so the old results do not stay visible while the new
        // category loads.
        allVideos.clear();
        adultAdapter.notifyDataSetChanged();

        // A first page with isLoadMore false cancels whatever page or search request is still
        // pending.
        loadVideos(category, 1, false);
    }

    /**
     * Keeps videos whose titles pass isValidTitle, in their original order; a null title is
     * dropped.
     */
    private List<AdultVideo> filterValidTitles(List<AdultVideo> videos) {
        List<AdultVideo> validVideos = new ArrayList<>();

        for (AdultVideo video : videos) {
            String title = video.getTitle();
            if (title != null && isValidTitle(title)) {
                validVideos.add(video);
            }
        }

        return validVideos;
    }

    /**
     * Accepts a title when at least 70% of what remains after removing whitespace and punctuation
     * are ASCII letters or digits. Example: "Hello World!" strips to "HelloWorld", 10 of 10 valid,
     * accepted. A title of only non-Latin letters scores 0 and is rejected.
     */
    private boolean isValidTitle(String title) {
        if (title == null || title.trim().isEmpty()) {
            return false;
        }

        // \p{Punct} matches ASCII punctuation only, so other symbols stay in and count against the
        // ratio.
        String trimmedTitle = title.replaceAll("[\\s\\p{Punct}]", "");

        if (trimmedTitle.isEmpty()) {
            return false;
        }

        int validChars = 0;
        int totalChars = trimmedTitle.length();

        for (char c : trimmedTitle.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                validChars++;
            }
        }

        // Example: "Café au lait" strips to "Caféaulait", 9 of 10 valid, ratio 0.9, accepted.
        double validRatio = (double) validChars / totalChars;
        return validRatio >= 0.7;
    }

    /**
     * Fetches the category names and then loads the first page of the first one, which becomes
     * currentCategory. The call is not stored in pendingCall, so page and search requests never
     * cancel it.
     */
    private void loadCategories() {
        Request request = new Request.Builder()
                .url(CATEGORIES_URL)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showError("Failed to load categories: " + e.getMessage());
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    // Parsed on the background thread; only the result object is handed to the UI
                    // thread.
                    AdultCategoryResponse categoryResponse = gson.fromJson(responseBody, AdultCategoryResponse.class);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (categoryResponse != null && categoryResponse.getCategories() != null) {
                                categories.clear();
                                categories.addAll(categoryResponse.getCategories());

                                // An empty list leaves currentCategory null and loads no videos,
                                // so retry would ask for categories again.
                                if (!categories.isEmpty()) {
                                    currentCategory = categories.get(0);
                                    loadVideos(currentCategory, 1, false);
                                }
                            } else {
                                showError("Invalid categories response");
                            }
                        });
                    }
                } else {
                    response.close();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showError("Failed to load categories");
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads one page for a category or, when called from the scroll listener during a search, for
     * the search text. With isLoadMore the page is appended and errors stay silent; otherwise the
     * grid is replaced and errors or empty results are shown.
     */
    private void loadVideos(String category, int page, boolean isLoadMore) {
        // A load-more made while a request is in flight is dropped, not queued. A first page
        // (retry, filter change, cleared search) cancels the pending request instead.
        if (isLoading && isLoadMore) return;
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        isLoading = true;

        if (!isLoadMore) {
            showLoading();
        } else {
            // A load-more keeps the grid visible and shows the loading area alongside it.
            loadingLayout.setVisibility(View.VISIBLE);
        }

        try {
            // Lowercased before encoding, so names that differ only in case produce the same
            // query.
            String categoryEncoded = URLEncoder.encode(category.toLowerCase(), "UTF-8");
            String videosUrl = BASE_URL + "?query=" + categoryEncoded
                    + "&per_page=" + PER_PAGE + "&page=" + page + "&thumbsize=big&gay=1&lq=1&format=json";

            Request request = new Request.Builder()
                    .url(videosUrl)
                    .build();

            pendingCall = httpClient.newCall(request);
            pendingCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // A cancelled call was replaced by a newer one, which owns the screen.
                            if (call.isCanceled()) return;
                            isLoading = false;
                            loadingLayout.setVisibility(View.GONE);
                            if (!isLoadMore) {
                                showError("Failed to load videos: " + e.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (call.isCanceled()) return;
                                try {
                                    AdultSearchResponse[] results = gson.fromJson(responseBody, AdultSearchResponse[].class);

                                    if (results != null && results.length > 0) {
                                        AdultSearchResponse searchResponse = results[0];

                                        if (searchResponse.getVideos() != null && !searchResponse.getVideos().isEmpty()) {
                                            List<AdultVideo> validVideos = filterValidTitles(searchResponse.getVideos());

                                            if (isLoadMore) {
                                                allVideos.addAll(validVideos);
                                                adultAdapter.notifyDataSetChanged();
                                            } else {
                                                allVideos.clear();
                                                allVideos.addAll(validVideos);
                                                adultAdapter.updateVideos(allVideos);
                                            }

                                            // currentPage moves on only when a page with entries
                                            // arrives, so after a failed load-more the next scroll
                                            // asks for the same page again.
                                            currentPage = page;
                                            hasMorePages = (searchResponse.getVideos().size() == PER_PAGE);

                                            hideAllLayouts();
                                            adultGrid.setVisibility(View.VISIBLE);
                                        } else {
                                            if (!isLoadMore) {
                                                showEmpty();
                                            }
                                            // An empty page ends paging even for a load-more,
                                            // where the grid keeps what it already shows.
                                            hasMorePages = false;
                                        }
                                    } else {
                                        if (!isLoadMore) {
                                            showEmpty();
                                        }
                                        hasMorePages = false;
                                    }
                                } catch (Exception e) {
                                    // A parse error on a load-more is silent and leaves
                                    // hasMorePages as it was, so scrolling can ask for that page
                                    // again.
                                    if (!isLoadMore) {
                                        showError("Failed to parse response: " + e.getMessage());
                                    }
                                }
                                isLoading = false;
                                loadingLayout.setVisibility(View.GONE);
                            });
                        }
                    } else {
                        response.close();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (call.isCanceled()) return;
                                isLoading = false;
                                loadingLayout.setVisibility(View.GONE);
                                // A failed load-more leaves the grid untouched; only the in-flight
                                // flag and loading area are reset.
                                if (!isLoadMore) {
                                    showError("Failed to load videos");
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception raised before the call is enqueued lands here, including a null
            // category failing at toLowerCase; for a load-more no error is shown.
            isLoading = false;
            loadingLayout.setVisibility(View.GONE);
            if (!isLoadMore) {
                showError("Failed to encode category: " + e.getMessage());
            }
        }
    }

    /**
     * Each show helper hides all four areas first and then reveals one of them.
     */
    private void showLoading() {
        hideAllLayouts();
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void showError(String message) {
        hideAllLayouts();
        errorText.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        hideAllLayouts();
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The grid is hidden here too, so callers that show results set it back to VISIBLE afterwards.
     */
    private void hideAllLayouts() {
        adultGrid.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }
}
