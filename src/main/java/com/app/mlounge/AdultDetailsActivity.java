/*
 * Shows the details of one video whose id comes in the launching intent. It fetches the details
 * through a Retrofit service and renders them into header, detail and thumbnail views. onCreate
 * reads the id and the optional title, finishing at once if the id is missing, then binds views,
 * wires the buttons and starts the load. A successful response stores the parsed video in
 * videoDetails, which the watch, download and watchlist actions check before doing anything.
 * Watchlist membership is read from and written to a local database helper keyed by the video id,
 * and that helper is closed when the activity is destroyed.
 */
package com.app.mlounge;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.api.AdultApiClient;
import com.app.mlounge.api.AdultApiService;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.AdultVideo;
import com.app.mlounge.models.AdultVideoDetailsResponse;
import com.app.mlounge.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdultDetailsActivity extends AppCompatActivity {
    private static final String TAG = "AdultDetailsActivity";
    
    // Intent keys
    public static final String EXTRA_VIDEO_ID = "video_id";
    /**
     * Callers must supply the id under EXTRA_VIDEO_ID or the screen closes; the title is optional
     * and is only shown until the fetched title replaces it.
     */
    public static final String EXTRA_VIDEO_TITLE = "video_title";
    
    // UI Components
    private ImageView backdropImage;
    private ImageView posterImage;
    private TextView titleText;
    private TextView ratingText;
    private TextView durationText;
    private TextView viewsText;
    private TextView dateText;
    private TextView keywordsText;
    private TextView detailDurationText;
    private TextView detailViewsText;
    private TextView detailRatingText;
    private TextView detailDateText;
    private Button backButton;
    private Button watchButton;
    private Button watchlistButton;
    private Button downloadButton;
    private LinearLayout thumbsContainer;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private TextView errorText;
    private Button retryButton;
    
    // Data
    private AdultApiService apiService;
    private WatchlistDatabaseHelper dbHelper;
    private String videoId;
    private String videoTitle;
    /**
     * Stays null until the first successful response; a later failed retry does not clear it, so
     * earlier details remain usable by the buttons.
     */
    private AdultVideo videoDetails;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adult_details);
        
        // Initialize database helper
        dbHelper = new WatchlistDatabaseHelper(this);
        
        // Get intent data
        Intent intent = getIntent();
        videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
        videoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE);
        
        // Nothing can be fetched without an id, so the activity finishes before any views are
        // bound; dbHelper is already created at this point and is still closed in onDestroy.
        if (videoId == null) {
            Logger.e(TAG, "No video ID provided");
            finish();
            return;
        }
        
        // Initialize API service
        apiService = AdultApiClient.getApiService();
        
        // Initialize UI components
        initViews();
        
        // Set up click listeners
        setupClickListeners();
        
        // Load video details
        loadVideoDetails();
    }
    
    /**
     * Must run after setContentView, because findViewById searches the layout set there and would
     * return null before it.
     */
    private void initViews() {
        backdropImage = findViewById(R.id.background_image);
        posterImage = findViewById(R.id.video_poster);
        titleText = findViewById(R.id.video_title);
        ratingText = findViewById(R.id.video_rating);
        durationText = findViewById(R.id.video_duration);
        viewsText = findViewById(R.id.video_views);
        dateText = findViewById(R.id.video_date);
        keywordsText = findViewById(R.id.video_keywords);
        
        // Detail section views
        detailDurationText = findViewById(R.id.detail_duration);
        detailViewsText = findViewById(R.id.detail_views);
        detailRatingText = findViewById(R.id.detail_rating);
        detailDateText = findViewById(R.id.detail_date);
        
        // Buttons
        backButton = findViewById(R.id.back_button);
        watchButton = findViewById(R.id.watch_button);
        watchlistButton = findViewById(R.id.watchlist_button);
        downloadButton = findViewById(R.id.download_button);
        
        // Thumbnails container
        thumbsContainer = findViewById(R.id.thumbs_container);
        
        // Loading/Error layouts
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        errorText = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.retry_button);
        
        // Set video title from intent
        if (videoTitle != null) {
            // Shown while loading; displayVideoDetails overwrites it only when the response
            // carries a non-null title.
            titleText.setText(videoTitle);
        }
    }
    
    private void setupClickListeners() {
        // Back button
        backButton.setOnClickListener(v -> finish());
        
        // Watch button
        watchButton.setOnClickListener(v -> {
            // The player needs the fetched title and thumbnail, so clicks before a successful load
            // only show a toast.
            if (videoDetails != null) {
                launchAdultPlayer();
            } else {
                Toast.makeText(this, "Please wait for video details to load", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Watchlist button
        watchlistButton.setOnClickListener(v -> toggleWatchlist());
        
        // Download button
        downloadButton.setOnClickListener(v -> {
            if (videoDetails != null) {
                launchAdultDownloader();
            } else {
                Toast.makeText(this, "Please wait for video details to load", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Retry button
        retryButton.setOnClickListener(v -> loadVideoDetails());
    }
    
    /**
     * Opens LinksActivity with the same extra keys as other media; poster_path is null when the
     * video has no default thumbnail. Relies on videoDetails being non-null, which the click
     * listener checks.
     */
    private void launchAdultPlayer() {
        Intent playerIntent = new Intent(this, LinksActivity.class);
        playerIntent.putExtra("video_id", videoId);
        playerIntent.putExtra("movie_title", videoDetails.getTitle());
        playerIntent.putExtra("poster_path", videoDetails.getDefaultThumb() != null ? videoDetails.getDefaultThumb().getSrc() : null);
        playerIntent.putExtra("media_type", "adult");
        startActivity(playerIntent);
    }
    
    private void launchAdultDownloader() {
        Intent downloadIntent = new Intent(this, LinksActivity.class);
        downloadIntent.putExtra("video_id", videoId);
        downloadIntent.putExtra("movie_title", videoDetails.getTitle());
        downloadIntent.putExtra("poster_path", videoDetails.getDefaultThumb() != null ? videoDetails.getDefaultThumb().getSrc() : null);
        downloadIntent.putExtra("media_type", "adult");
        // This flag is the only difference from the intent built in launchAdultPlayer.
        downloadIntent.putExtra("download_mode", true);
        startActivity(downloadIntent);
    }
    
    /**
     * Shows the loading layout, then runs the request asynchronously; Retrofit on Android delivers
     * callbacks on the main thread, so the views are updated directly inside them. Each retry
     * click starts a new request.
     */
    private void loadVideoDetails() {
        showLoadingState();
        
        apiService.getVideoDetails(videoId).enqueue(new Callback<List<AdultVideoDetailsResponse>>() {
            @Override
            public void onResponse(Call<List<AdultVideoDetailsResponse>> call, Response<List<AdultVideoDetailsResponse>> response) {
                // A successful response must hold a non-empty list; only the first element is
                // used, and an empty list is treated the same as an HTTP error.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    AdultVideoDetailsResponse detailsResponse = response.body().get(0);
                    // The video sits two levels down, under json and then details, and either
                    // level may be absent.
                    if (detailsResponse.getJson() != null && detailsResponse.getJson().getDetails() != null) {
                        videoDetails = detailsResponse.getJson().getDetails();
                        displayVideoDetails();
                        // The error layout was already hidden by showLoadingState, so only the
                        // loading layout needs hiding here.
                        hideLoadingState();
                    } else {
                        Logger.e(TAG, "Invalid video data structure");
                        showErrorState("Invalid video data");
                    }
                } else {
                    Logger.e(TAG, "API call failed: " + response.code());
                    showErrorState("Failed to load video details");
                }
            }
            
            @Override
            public void onFailure(Call<List<AdultVideoDetailsResponse>> call, Throwable t) {
                Logger.e(TAG, "Network error", t);
                // If the throwable has no message, string concatenation shows the text "Network
                // error: null".
                showErrorState("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Header fields whose value is null are skipped and keep their current text, while the detail
     * section fills in "Unknown" or "N/A" instead.
     */
    private void displayVideoDetails() {
        if (videoDetails == null) return;
        
        // Update UI with video details
        if (videoDetails.getTitle() != null) {
            titleText.setText(videoDetails.getTitle());
        }
        
        if (videoDetails.getRate() != null) {
            ratingText.setText(videoDetails.getRate());
        }
        
        if (videoDetails.getLengthMin() != null) {
            durationText.setText(videoDetails.getLengthMin());
        }
        
        // Format views count
        String viewsFormatted = String.format(Locale.getDefault(), "%,d views", videoDetails.getViews());
        viewsText.setText(viewsFormatted);
        
        // Format date
        if (videoDetails.getAdded() != null) {
            try {
                // Turns a "yyyy-MM-dd HH:mm:ss" timestamp into an abbreviated month, two-digit day
                // and year, using month names from the default locale. If parsing throws, the
                // catch shows the raw string instead.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                Date date = inputFormat.parse(videoDetails.getAdded());
                if (date != null) {
                    dateText.setText(outputFormat.format(date));
                }
            } catch (Exception e) {
                dateText.setText(videoDetails.getAdded());
            }
        }
        
        if (videoDetails.getKeywords() != null) {
            keywordsText.setText(videoDetails.getKeywords());
        }
        
        // Update detail section views
        if (videoDetails.getLengthMin() != null) {
            detailDurationText.setText(videoDetails.getLengthMin());
        } else {
            detailDurationText.setText("Unknown");
        }
        
        detailViewsText.setText(String.format(Locale.getDefault(), "%,d", videoDetails.getViews()));
        
        // "0.00" is treated as unrated. The match is exact, so "4.50" shows "4.50/5.0", but "0" or
        // "0.0" would show "0/5.0" and "0.0/5.0".
        if (videoDetails.getRate() != null && !videoDetails.getRate().equals("0.00")) {
            detailRatingText.setText(videoDetails.getRate() + "/5.0");
        } else {
            detailRatingText.setText("N/A");
        }
        
        if (videoDetails.getAdded() != null) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                Date date = inputFormat.parse(videoDetails.getAdded());
                if (date != null) {
                    detailDateText.setText(outputFormat.format(date));
                } else {
                    detailDateText.setText(videoDetails.getAdded());
                }
            } catch (Exception e) {
                detailDateText.setText(videoDetails.getAdded());
            }
        } else {
            detailDateText.setText("Unknown");
        }
        
        // Load poster image
        if (videoDetails.getDefaultThumb() != null && videoDetails.getDefaultThumb().getSrc() != null) {
            String posterUrl = videoDetails.getDefaultThumb().getSrc();
            Glide.with(this)
                    .load(posterUrl)
                    .transform(new RoundedCorners(8))
                    .into(posterImage);
            
            // Set as backdrop as well
            Glide.with(this)
                    .load(posterUrl)
                    .into(backdropImage);
        }
        
        // Display thumbnails
        displayThumbnails();
        
        // Update watchlist button state
        updateWatchlistButton();
    }
    
    private void displayThumbnails() {
        // Returns before clearing, so when the list is null or empty any thumbnails already shown
        // stay in place.
        if (videoDetails.getThumbs() == null || videoDetails.getThumbs().isEmpty()) {
            return;
        }
        
        // Clearing first keeps a repeated load from appending a second copy of every thumbnail.
        thumbsContainer.removeAllViews();
        
        for (AdultVideo.Thumbnail thumb : videoDetails.getThumbs()) {
            View thumbView = createThumbnailView(thumb);
            thumbsContainer.addView(thumbView);
        }
    }
    
    private View createThumbnailView(AdultVideo.Thumbnail thumb) {
        // The container is passed only so the item gets its layout params; attachToRoot is false
        // because displayThumbnails adds the view itself.
        View thumbView = LayoutInflater.from(this).inflate(R.layout.item_adult_thumb, thumbsContainer, false);
        
        // This local variable shadows the posterImage field and refers only to this item's image
        // view.
        ImageView posterImage = thumbView.findViewById(R.id.adult_poster);
        
        // A thumbnail without a source is still added, showing the layout's empty image view.
        if (thumb.getSrc() != null) {
            Glide.with(this)
                    .load(thumb.getSrc())
                    .transform(new RoundedCorners(8))
                    .into(posterImage);
        }
        
        return thumbView;
    }
    
    /**
     * Reads the current state from the database on each click rather than caching it, then adds or
     * removes accordingly. The label is refreshed only when the database call reports success.
     */
    private void toggleWatchlist() {
        if (videoDetails == null) {
            Toast.makeText(this, "Please wait for video details to load", Toast.LENGTH_SHORT).show();
            return;
        }
        
        boolean isInWatchlist = dbHelper.isAdultVideoInWatchlist(videoId);
        
        if (isInWatchlist) {
            // Remove from watchlist
            boolean success = dbHelper.removeAdultVideoFromWatchlist(videoId);
            if (success) {
                Toast.makeText(this, "Removed from watchlist", Toast.LENGTH_SHORT).show();
                updateWatchlistButton();
            } else {
                Toast.makeText(this, "Failed to remove from watchlist", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Add to watchlist
            String posterPath = videoDetails.getDefaultThumb() != null ? videoDetails.getDefaultThumb().getSrc() : null;
            // Stores the title, poster URL, rating, length and view count along with the id,
            // taking them from the loaded details; posterPath may be null.
            boolean success = dbHelper.addAdultVideoToWatchlist(
                videoId,
                videoDetails.getTitle(),
                posterPath,
                videoDetails.getRate(),
                videoDetails.getLengthMin(),
                videoDetails.getViews()
            );
            
            if (success) {
                Toast.makeText(this, "Added to watchlist", Toast.LENGTH_SHORT).show();
                updateWatchlistButton();
            } else {
                Toast.makeText(this, "Failed to add to watchlist", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Queries the database on each call. A purple heart means the id is stored and a light blue
     * one means it is not. It runs after details are shown and after each successful toggle, so
     * before the first load the label is whatever the layout sets.
     */
    private void updateWatchlistButton() {
        boolean isInWatchlist = dbHelper.isAdultVideoInWatchlist(videoId);
        if (isInWatchlist) {
            watchlistButton.setText("💜 Watchlist");
        } else {
            watchlistButton.setText("🩵 Watchlist");
        }
    }
    
    /**
     * Hiding the error layout here lets a retry clear the previous error message while the new
     * request runs.
     */
    private void showLoadingState() {
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }
    
    private void hideLoadingState() {
        loadingLayout.setVisibility(View.GONE);
    }
    
    /**
     * Only the loading and error layouts change; details shown by an earlier success remain in the
     * other views.
     */
    private void showErrorState(String message) {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHelper is assigned before the id check in onCreate, so even an activity that finished
        // early has a helper to close here.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
