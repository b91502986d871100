/*
 * Shows one anime's detail screen. onCreate reads the anime id and name from the launching intent,
 * wires the views and buttons, then fetches the details through the API service. It fills the
 * screen from the nested response and shows a loading or error panel while it waits. The fetched
 * AnimeDetails object is shared state that the watchlist toggle and both episode launchers read
 * later, so they refuse or fall back to defaults until the fetch succeeds. Play and download open
 * the same episode dialog, which fetches the episode list each time it opens. Recommendation cards
 * reopen this same screen for another id, and the watchlist helper is opened at creation and
 * closed on destroy.
 */
package com.app.mlounge;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.adapters.AnimeEpisodeAdapter;
import com.app.mlounge.api.AnimeApiClient;
import com.app.mlounge.api.AnimeApiService;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.AnimeDetails;
import com.app.mlounge.models.AnimeDetailsResponse;
import com.app.mlounge.models.AnimeEpisode;
import com.app.mlounge.models.AnimeEpisodesResponse;
import com.app.mlounge.models.AnimeRecommendation;
import com.app.mlounge.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to display detailed information about an anime with episodes
 */
public class AnimeDetailsActivity extends AppCompatActivity {
    /**
     * Log tag passed to Logger for every message from this screen.
     */
    private static final String TAG = "AnimeDetailsActivity";
    
    /**
     * Intent extra key for the id; callers must put a non-empty id here, or onCreate finishes at
     * once without loading anything.
     */
    public static final String EXTRA_ANIME_ID = "anime_id";
    /**
     * Optional display name. It only seeds the title before the fetch and labels the dialogs and
     * the player, which use the word Anime when it is missing.
     */
    public static final String EXTRA_ANIME_NAME = "anime_name";
    
    /**
     * Set once in setupApiService and used for the details call and for every episode-list call
     * the dialogs make.
     */
    private AnimeApiService apiService;
    /**
     * Created before the id check in onCreate, so onDestroy closes it even when the screen
     * finishes early. It is read by the watchlist label and the toggle.
     */
    private WatchlistDatabaseHelper dbHelper;
    
    // UI Components
    private ImageView backdropImage, posterImage;
    private TextView titleText, japaneseTitleText, subtitleText, ratingText, qualityText;
    private TextView descriptionText, statusText, airedText, studiosText;
    private TextView producersText, genresText, malScoreText, castText;
    /**
     * Play and download both lead to the same episode dialog; only the handler run for the chosen
     * episode differs.
     */
    private Button backButton, playButton, watchlistButton, downloadButton;
    private LinearLayout recommendedAnimeContainer;
    /**
     * Toggled by showLoading, hideLoading, showError and hideError; showing either panel hides the
     * other.
     */
    private LinearLayout loadingLayout, errorLayout;
    private TextView errorText;
    private Button retryButton;
    
    // Data
    private String animeId, animeName;
    /**
     * Null until a details call succeeds and replaced on each retry. Button handlers check it and
     * its nested anime and info objects before using it.
     */
    private AnimeDetails animeDetails;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_details);
        
        // Initialize database helper
        dbHelper = new WatchlistDatabaseHelper(this);
        
        // Get anime ID and name from intent
        animeId = getIntent().getStringExtra(EXTRA_ANIME_ID);
        animeName = getIntent().getStringExtra(EXTRA_ANIME_NAME);
        
        // A null or empty id finishes the screen before any view is looked up, so none of the
        // later setup runs and no request is sent.
        if (animeId == null || animeId.isEmpty()) {
            Logger.e(TAG, "No anime ID provided");
            finish();
            return;
        }
        
        // Order matters: setupButtons uses the view fields set by initViews, and loadAnimeDetails
        // needs apiService from setupApiService.
        initViews();
        setupApiService();
        setupButtons();
        loadAnimeDetails();
    }
    
    private void initViews() {
        // Images
        backdropImage = findViewById(R.id.background_image);
        posterImage = findViewById(R.id.anime_poster);
        
        // Text views
        titleText = findViewById(R.id.anime_title);
        japaneseTitleText = findViewById(R.id.anime_japanese_title);
        subtitleText = findViewById(R.id.anime_subtitle);
        ratingText = findViewById(R.id.anime_rating);
        qualityText = findViewById(R.id.anime_quality);
        descriptionText = findViewById(R.id.anime_description);
        statusText = findViewById(R.id.anime_status);
        airedText = findViewById(R.id.anime_aired);
        studiosText = findViewById(R.id.anime_studios);
        producersText = findViewById(R.id.anime_producers);
        genresText = findViewById(R.id.anime_genres);
        malScoreText = findViewById(R.id.anime_mal_score);
        castText = findViewById(R.id.anime_cast);
        
        // Buttons
        backButton = findViewById(R.id.back_button);
        playButton = findViewById(R.id.btn_play);
        watchlistButton = findViewById(R.id.btn_watchlist);
        downloadButton = findViewById(R.id.btn_download);
        
        // Recommended anime
        recommendedAnimeContainer = findViewById(R.id.recommended_anime_container);
        
        // Loading and error views
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        errorText = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.retry_button);
        
        // Set initial title from passed data
        if (animeName != null && !animeName.isEmpty()) {
            // The passed name stays visible until populateAnimeDetails overwrites it with the
            // server's name, and only if that name is non-null.
            titleText.setText(animeName);
        }
    }
    
    private void setupApiService() {
        // Every request this activity makes goes through this one service instance.
        apiService = AnimeApiClient.getApiService();
    }
    
    private void setupButtons() {
        backButton.setOnClickListener(v -> finish());
        
        // Setup play button to show episode selector
        playButton.setOnClickListener(v -> showEpisodeSelector());
        
        // Setup download button to show episode selector for download
        downloadButton.setOnClickListener(v -> showEpisodeSelectorForDownload());
        
        // Setup watchlist button
        updateWatchlistButton();
        // A tap is refused with a toast until animeDetails holds anime info, because the add path
        // copies the name, poster and stats from it.
        watchlistButton.setOnClickListener(v -> toggleWatchlist());
        
        // Retry clears the error panel and repeats the whole details fetch, including showing the
        // loading panel again.
        retryButton.setOnClickListener(v -> {
            hideError();
            loadAnimeDetails();
        });
    }
    
    private void loadAnimeDetails() {
        // The loading panel stays up until one of the two callbacks hides it.
        showLoading();
        
        // The call runs in the background, and Retrofit on Android delivers both callbacks on the
        // main thread, so they can update views directly. An answer that comes after the screen
        // is destroyed is dropped, since Glide refuses loads for a destroyed activity.
        Call<AnimeDetailsResponse> call = apiService.getAnimeDetails(animeId);
        call.enqueue(new Callback<AnimeDetailsResponse>() {
            @Override
            public void onResponse(Call<AnimeDetailsResponse> call, Response<AnimeDetailsResponse> response) {
                if (isDestroyed()) return;
                hideLoading();
                
                // Three outcomes are possible. A 2xx with a body fills the screen, and a 2xx with
                // no body shows a fixed error. Any other status logs the error body and shows its
                // code, for example a 404 shows Failed to load anime details (Code: 404).
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // getData may itself return null; populateAnimeDetails checks that and
                        // reports it through the error panel.
                        animeDetails = response.body().getData();
                        populateAnimeDetails();
                    } else {
                        Logger.e(TAG, "Response body is null");
                        showError("No data received from server");
                    }
                } else {
                    Logger.e(TAG, "Failed to load anime details: " + response.code());
                    // Log the error body for debugging
                    try {
                        // Reading the error body can throw, and the catch below keeps that from
                        // skipping the showError call that follows.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "No error details";
                        Logger.e(TAG, "Error body: " + errorBody);
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not read error body", e);
                    }
                    String errorMessage = "Failed to load anime details (Code: " + response.code() + ")";
                    showError(errorMessage);
                }
            }
            
            @Override
            public void onFailure(Call<AnimeDetailsResponse> call, Throwable t) {
                // Reached when no HTTP response is obtained or the response could not be
                // processed. The shown text is Network error followed by the throwable's message.
                hideLoading();
                Logger.e(TAG, "Error loading anime details", t);
                showError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Validates the nested response from the top down and stops at the first null level with an
     * error panel. Past those checks, each field is set only when present, so a missing field
     * keeps the layout's text or the value from an earlier load.
     */
    private void populateAnimeDetails() {
        if (animeDetails == null) {
            Logger.e(TAG, "animeDetails is null");
            showError("Invalid anime data received - animeDetails is null");
            return;
        }
        
        if (animeDetails.getAnime() == null) {
            Logger.e(TAG, "animeDetails.getAnime() is null");
            showError("Invalid anime data received - anime info is null");
            return;
        }
        
        if (animeDetails.getAnime().getInfo() == null) {
            Logger.e(TAG, "animeDetails.getAnime().getInfo() is null");
            showError("Invalid anime data received - anime info is null");
            return;
        }
        
        AnimeDetails.AnimeInfo anime = animeDetails.getAnime();
        AnimeDetails.AnimeInfoDetails info = anime.getInfo();
        
        // Basic info
        if (info.getName() != null) {
            titleText.setText(info.getName());
        }
        
        // Japanese title
        if (anime.getMoreInfo() != null && anime.getMoreInfo().getJapanese() != null) {
            // The Japanese title is hidden entirely when the more-info object or the Japanese name
            // is missing, instead of showing empty text.
            japaneseTitleText.setText(anime.getMoreInfo().getJapanese());
            japaneseTitleText.setVisibility(android.view.View.VISIBLE);
        } else {
            japaneseTitleText.setVisibility(android.view.View.GONE);
        }
        
        // Poster image
        if (info.getPoster() != null && !info.getPoster().isEmpty()) {
            // The same poster URL is loaded twice: rounded with a radius of 16 for the poster, and
            // untransformed for the backdrop. With no poster, both images keep whatever they
            // already show.
            Glide.with(this)
                    .load(info.getPoster())
                    .transform(new RoundedCorners(16))
                    .into(posterImage);
            
            // Use poster as backdrop
            Glide.with(this)
                    .load(info.getPoster())
                    .into(backdropImage);
        }
        
        // Stats
        if (info.getStats() != null) {
            AnimeDetails.AnimeStats stats = info.getStats();
            if (stats.getRating() != null) {
                ratingText.setText(stats.getRating());
            }
            // Quality is hidden when absent, like the Japanese title, while a null rating just
            // leaves the rating text unchanged.
            if (stats.getQuality() != null) {
                qualityText.setText(stats.getQuality());
                qualityText.setVisibility(android.view.View.VISIBLE);
            } else {
                qualityText.setVisibility(android.view.View.GONE);
            }
            
            // Format: "TV • 13 Episodes • 24m"
            StringBuilder stats_text = new StringBuilder();
            // A separator is added before a part only when something was already appended, so
            // missing parts leave no stray bullets. For example, type TV with 0 episodes and
            // duration 24m gives TV • 24m, because a total of zero or less is skipped.
            if (stats.getType() != null) {
                stats_text.append(stats.getType());
            }
            if (stats.getEpisodes() != null) {
                int totalEpisodes = stats.getEpisodes().getTotalEpisodes();
                if (totalEpisodes > 0) {
                    if (stats_text.length() > 0) stats_text.append(" • ");
                    stats_text.append(totalEpisodes);
                    stats_text.append(" Episodes");
                }
            }
            if (stats.getDuration() != null) {
                if (stats_text.length() > 0) stats_text.append(" • ");
                stats_text.append(stats.getDuration());
            }
            // When stats exist but every part is missing, the subtitle becomes an empty string
            // rather than keeping its old text.
            subtitleText.setText(stats_text.toString());
        }
        
        // Description
        if (info.getDescription() != null) {
            descriptionText.setText(info.getDescription());
        }
        
        // More info
        if (anime.getMoreInfo() != null) {
            AnimeDetails.AnimeMoreInfo moreInfo = anime.getMoreInfo();
            
            if (moreInfo.getStatus() != null) {
                statusText.setText(moreInfo.getStatus());
            }
            if (moreInfo.getAired() != null) {
                airedText.setText(moreInfo.getAired());
            }
            if (moreInfo.getStudios() != null) {
                studiosText.setText(moreInfo.getStudios());
            }
            if (moreInfo.getProducers() != null && !moreInfo.getProducers().isEmpty()) {
                // Producers and genres are lists joined with a comma and a space; for example,
                // genres Action and Comedy become Action, Comedy. A null or empty list leaves the
                // text unchanged.
                String producers = String.join(", ", moreInfo.getProducers());
                producersText.setText(producers);
            }
            if (moreInfo.getGenres() != null && !moreInfo.getGenres().isEmpty()) {
                String genres = String.join(", ", moreInfo.getGenres());
                genresText.setText(genres);
            }
            if (moreInfo.getMalscore() != null) {
                malScoreText.setText(moreInfo.getMalscore());
            }
        }
        
        // Cast information
        if (info.getCharactersVoiceActors() != null && !info.getCharactersVoiceActors().isEmpty()) {
            // Only character names are collected. Entries with no character or no name are
            // skipped, and if none remain the cast text is left unchanged.
            List<String> castNames = new ArrayList<>();
            for (AnimeDetails.CharacterVoiceActor cva : info.getCharactersVoiceActors()) {
                if (cva.getCharacter() != null && cva.getCharacter().getName() != null) {
                    castNames.add(cva.getCharacter().getName());
                }
            }
            if (!castNames.isEmpty()) {
                String cast = String.join(", ", castNames);
                castText.setText(cast);
            }
        }
        
        // Recommended anime
        if (animeDetails.getRecommendedAnimes() != null && !animeDetails.getRecommendedAnimes().isEmpty()) {
            // A missing or empty list leaves the container as it was; a non-empty one replaces all
            // earlier cards.
            populateRecommendedAnime(animeDetails.getRecommendedAnimes());
        }
    }
    
    private void populateRecommendedAnime(List<AnimeRecommendation> recommendations) {
        // Cleared first so that a repeated populate, such as after a retry, does not stack
        // duplicate cards.
        recommendedAnimeContainer.removeAllViews();
        
        for (AnimeRecommendation recommendation : recommendations) {
            View animeView = createAnimeRecommendationView(recommendation);
            recommendedAnimeContainer.addView(animeView);
        }
    }
    
    private View createAnimeRecommendationView(AnimeRecommendation recommendation) {
        // Create a simple card-like view for recommended anime
        View cardView = LayoutInflater.from(this).inflate(R.layout.item_anime, recommendedAnimeContainer, false);
        
        ImageView poster = cardView.findViewById(R.id.anime_poster);
        TextView title = cardView.findViewById(R.id.anime_title);
        TextView type = cardView.findViewById(R.id.anime_type);
        TextView rating = cardView.findViewById(R.id.anime_rating);
        TextView episodes = cardView.findViewById(R.id.anime_episodes);
        
        // Load poster
        if (recommendation.getPoster() != null && !recommendation.getPoster().isEmpty()) {
            Glide.with(this)
                    .load(recommendation.getPoster())
                    .transform(new RoundedCorners(8))
                    .into(poster);
        }
        
        // Set info
        if (recommendation.getName() != null) {
            title.setText(recommendation.getName());
        }
        // A missing type shows TV, and the rating slot always shows a star symbol instead of a
        // score. The episode count shows ? when absent or not positive; for example, a total of 12
        // shows 12 and a total of 0 shows ?.
        if (recommendation.getType() != null) {
            type.setText(recommendation.getType());
        } else {
            type.setText("TV");
        }
        rating.setText("★");
        if (recommendation.getEpisodes() != null) {
            int totalEpisodes = recommendation.getEpisodes().getTotalEpisodes();
            if (totalEpisodes > 0) {
                episodes.setText(String.valueOf(totalEpisodes));
            } else {
                episodes.setText("?");
            }
        } else {
            episodes.setText("?");
        }
        
        // Click listener to navigate to details
        cardView.setOnClickListener(v -> {
            // Opens a new instance of this activity on top for the recommended id. If that id is
            // null or empty, the new instance finishes at once in onCreate.
            Intent intent = new Intent(this, AnimeDetailsActivity.class);
            intent.putExtra(EXTRA_ANIME_ID, recommendation.getId());
            intent.putExtra(EXTRA_ANIME_NAME, recommendation.getName());
            startActivity(intent);
        });
        
        return cardView;
    }
    
    private void updateWatchlistButton() {
        // Queries the database on each call, so the label follows the stored row rather than
        // in-memory state. The two labels differ only in their leading symbol.
        if (dbHelper.isAnimeInWatchlist(animeId)) {
            watchlistButton.setText("💜 Watchlist");
        } else {
            watchlistButton.setText("\ud83e\ude75 Watchlist");
        }
    }
    
    private void toggleWatchlist() {
        if (animeDetails == null || animeDetails.getAnime() == null || animeDetails.getAnime().getInfo() == null) {
            Toast.makeText(this, "Please wait for anime details to load", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Database membership, not the button label, decides between add and remove. The label is
        // refreshed only when the write reports success.
        if (dbHelper.isAnimeInWatchlist(animeId)) {
            // Remove from watchlist
            if (dbHelper.removeAnimeFromWatchlist(animeId)) {
                Toast.makeText(this, "Removed from watchlist", Toast.LENGTH_SHORT).show();
                updateWatchlistButton();
            } else {
                Toast.makeText(this, "Failed to remove from watchlist", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Add to watchlist
            AnimeDetails.AnimeInfoDetails info = animeDetails.getAnime().getInfo();
            // The rating falls back to N/A and the episode count to 0 when stats or episodes are
            // absent. The name and poster are passed as received and may be null.
            boolean success = dbHelper.addAnimeToWatchlist(
                animeId,
                info.getName(),
                info.getPoster(),
                info.getStats() != null ? info.getStats().getRating() : "N/A",
                info.getStats() != null && info.getStats().getEpisodes() != null ? 
                    info.getStats().getEpisodes().getTotalEpisodes() : 0
            );
            
            if (success) {
                Toast.makeText(this, "Added to watchlist", Toast.LENGTH_SHORT).show();
                updateWatchlistButton();
            } else {
                Toast.makeText(this, "Failed to add to watchlist", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void showLoading() {
        loadingLayout.setVisibility(android.view.View.VISIBLE);
        errorLayout.setVisibility(android.view.View.GONE);
    }
    
    private void hideLoading() {
        loadingLayout.setVisibility(android.view.View.GONE);
    }
    
    /**
     * Also hides the loading panel, so callers need not call hideLoading first.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorLayout.setVisibility(android.view.View.VISIBLE);
        loadingLayout.setVisibility(android.view.View.GONE);
    }
    
    private void hideError() {
        errorLayout.setVisibility(android.view.View.GONE);
    }
    
    /**
     * Show episode selector dialog
     */
    private void showEpisodeSelector() {
        if (animeId == null || animeId.isEmpty()) {
            Toast.makeText(this, "Anime ID not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Builds a fresh dialog on every tap. The transparent window background lets the inflated
        // layout's own background show instead of the default dialog frame.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_anime_episode_selector, null);
        builder.setView(dialogView);
        
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        TextView dialogTitleText = dialogView.findViewById(R.id.dialog_title);
        RecyclerView episodesRecycler = dialogView.findViewById(R.id.episodes_recycler);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.episodes_loading);
        TextView emptyText = dialogView.findViewById(R.id.episodes_empty);
        Button closeButton = dialogView.findViewById(R.id.btn_close);
        
        dialogTitleText.setText("Select Episode - " + (animeName != null ? animeName : "Anime"));
        
        // Episodes scroll horizontally. The adapter starts empty and is filled by loadEpisodes,
        // and tapping an episode dismisses the dialog before starting the player.
        episodesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        AnimeEpisodeAdapter adapter = new AnimeEpisodeAdapter(this, new ArrayList<>(), episode -> {
            dialog.dismiss();
            launchAnimePlayer(episode);
        });
        episodesRecycler.setAdapter(adapter);
        
        closeButton.setOnClickListener(v -> dialog.dismiss());
        
        // Load episodes
        loadEpisodes(episodesRecycler, loadingProgress, emptyText);
        
        // The dialog appears immediately with its progress bar while the episode request is still
        // running.
        dialog.show();
    }
    
    /**
     * Load episodes from API
     */
    private void loadEpisodes(RecyclerView episodesRecycler, ProgressBar loadingProgress, TextView emptyText) {
        // Before the request only the progress bar is visible. Each callback hides it and reveals
        // one of the list or the empty text.
        loadingProgress.setVisibility(android.view.View.VISIBLE);
        episodesRecycler.setVisibility(android.view.View.GONE);
        emptyText.setVisibility(android.view.View.GONE);
        
        Call<AnimeEpisodesResponse> call = apiService.getAnimeEpisodes(animeId);
        call.enqueue(new Callback<AnimeEpisodesResponse>() {
            @Override
            public void onResponse(Call<AnimeEpisodesResponse> call, Response<AnimeEpisodesResponse> response) {
                loadingProgress.setVisibility(android.view.View.GONE);
                
                // Success needs a 2xx, a body and the body's own success flag. If any of these
                // fails, Failed to load episodes is shown and the HTTP code is logged, and that
                // code can be a 2xx when only the flag is false.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // A success without a data object counts as no episodes.
                    List<AnimeEpisode> episodes = response.body().getData() != null
                            ? response.body().getData().getEpisodes() : null;
                    
                    if (episodes == null || episodes.isEmpty()) {
                        emptyText.setVisibility(android.view.View.VISIBLE);
                    } else {
                        ((AnimeEpisodeAdapter) episodesRecycler.getAdapter()).updateEpisodes(episodes);
                        episodesRecycler.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    Logger.e(TAG, "Failed to load episodes: " + response.code());
                    // The empty text is overwritten only on failure; the empty-list branch above
                    // keeps the layout's own text.
                    emptyText.setText("Failed to load episodes");
                    emptyText.setVisibility(android.view.View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<AnimeEpisodesResponse> call, Throwable t) {
                loadingProgress.setVisibility(android.view.View.GONE);
                Logger.e(TAG, "Error loading episodes", t);
                emptyText.setText("Error loading episodes");
                emptyText.setVisibility(android.view.View.VISIBLE);
            }
        });
    }
    
    /**
     * Launch anime player with selected episode
     */
    private void launchAnimePlayer(AnimeEpisode episode) {
        // An episode without an id is rejected, because the links screen receives the episode
        // through that id.
        if (episode == null || episode.getEpisodeId() == null) {
            Toast.makeText(this, "Invalid episode", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Intent intent = new Intent(this, LinksActivity.class);
        // Extras use plain string keys that LinksActivity reads by the same names. The poster is
        // null when details have not loaded yet.
        intent.putExtra("movie_title", animeName != null ? animeName : "Anime");
        intent.putExtra("poster_path", (animeDetails != null && animeDetails.getAnime() != null 
            && animeDetails.getAnime().getInfo() != null) 
            ? animeDetails.getAnime().getInfo().getPoster() : null);
        intent.putExtra("media_type", "anime");
        intent.putExtra("episode_id", episode.getEpisodeId());
        intent.putExtra("episode_number", episode.getNumber());
        intent.putExtra("anime_id", animeId);
        
        startActivity(intent);
    }
    
    /**
     * Show episode selector dialog for download
     */
    private void showEpisodeSelectorForDownload() {
        // Same guard and dialog setup as showEpisodeSelector; only the title and the tap handler
        // differ.
        if (animeId == null || animeId.isEmpty()) {
            Toast.makeText(this, "Anime ID not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_anime_episode_selector, null);
        builder.setView(dialogView);
        
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        TextView dialogTitleText = dialogView.findViewById(R.id.dialog_title);
        RecyclerView episodesRecycler = dialogView.findViewById(R.id.episodes_recycler);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.episodes_loading);
        TextView emptyText = dialogView.findViewById(R.id.episodes_empty);
        Button closeButton = dialogView.findViewById(R.id.btn_close);
        
        dialogTitleText.setText("Select Episode to Download - " + (animeName != null ? animeName : "Anime"));
        
        episodesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // A tap here routes to launchAnimeDownloader instead of the player.
        AnimeEpisodeAdapter adapter = new AnimeEpisodeAdapter(this, new ArrayList<>(), episode -> {
            dialog.dismiss();
            launchAnimeDownloader(episode);
        });
        episodesRecycler.setAdapter(adapter);
        
        closeButton.setOnClickListener(v -> dialog.dismiss());
        
        // Load episodes
        loadEpisodes(episodesRecycler, loadingProgress, emptyText);
        
        dialog.show();
    }
    
    /**
     * Launch anime downloader with selected episode
     */
    private void launchAnimeDownloader(AnimeEpisode episode) {
        if (episode == null || episode.getEpisodeId() == null) {
            Toast.makeText(this, "Invalid episode", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Sends the same extras as launchAnimePlayer plus a true download_mode, so one
        // LinksActivity serves both paths.
        Intent intent = new Intent(this, LinksActivity.class);
        intent.putExtra("movie_title", animeName != null ? animeName : "Anime");
        intent.putExtra("poster_path", (animeDetails != null && animeDetails.getAnime() != null 
            && animeDetails.getAnime().getInfo() != null) 
            ? animeDetails.getAnime().getInfo().getPoster() : null);
        intent.putExtra("media_type", "anime");
        intent.putExtra("episode_id", episode.getEpisodeId());
        intent.putExtra("episode_number", episode.getNumber());
        intent.putExtra("anime_id", animeId);
        intent.putExtra("download_mode", true); // Flag to indicate download mode
        
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Closes the database helper opened in onCreate.
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
