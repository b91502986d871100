/*
 * Shows one TV show's details screen for an id passed in the launching intent, filled from five
 * TMDB requests that onCreate starts together and that can answer in any order. The details answer
 * fills the header, images and certification. Credits fill the cast line. The content ratings
 * answer picks a region-specific certification, shown once details exist. External ids store an
 * IMDb id for later launches, and similar shows become tappable cards that open another instance
 * of this screen. Play and download each open a season and episode picker whose chosen episode
 * starts LinksActivity, the second with a download flag; watchlist membership is read from the
 * local database and changed through the sync manager.
 */
package com.app.mlounge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.adapters.EpisodeRecyclerAdapter;
import com.app.mlounge.adapters.SeasonSelectorAdapter;
import com.app.mlounge.api.TMDBApiService;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.managers.WatchlistSyncManager;
import com.app.mlounge.models.Cast;
import com.app.mlounge.models.Episode;
import com.app.mlounge.models.ExternalIds;
import com.app.mlounge.models.SeasonDetails;
import com.app.mlounge.models.TvContentRatingsResponse;
import com.app.mlounge.models.TvShow;
import com.app.mlounge.models.TvShowCredits;
import com.app.mlounge.models.TvShowDetails;
import com.app.mlounge.models.TvShowResponse;
import com.app.mlounge.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TvShowDetailsActivity extends AppCompatActivity {
    private static final String TAG = "TvShowDetailsActivity";

    /**
     * Intent extra keys this screen reads: the id is required, since a missing id finishes the
     * screen, while the name only pre-fills the title before details arrive. Similar-show cards
     * use the same keys to open another instance.
     */
    public static final String EXTRA_TV_SHOW_ID = "tv_show_id";
    public static final String EXTRA_TV_SHOW_NAME = "tv_show_name";

    // UI Components
    private ImageView backdropImage;
    private ImageView posterImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView certificationText;
    private TextView ratingText;
    private TextView voteCountText;
    private TextView overviewText;
    private TextView creatorText;
    private TextView castText;
    private TextView genresText;
    private Button backButton;
    private Button playButton;
    private Button watchlistButton;
    private Button downloadButton;
    private LinearLayout similarTvShowsContainer;

    // Data
    private int tvShowId;
    private String tvShowName;
    /**
     * Null until the details request succeeds. Watchlist, play, download and the links launches
     * check it and do nothing useful until then. The certification callbacks use it to tell
     * whether the UI can already be updated.
     */
    private TvShowDetails tvShowDetails;
    private List<TvShow> similarTvShows;
    private TMDBApiService apiService;
    private WatchlistDatabaseHelper dbHelper;
    private WatchlistSyncManager watchlistSyncManager;
    /**
     * Raw certification taken from the content ratings answer. It can stay null or be empty, and
     * then the genre-based guess is shown instead.
     */
    private String tvShowCertification;
    /**
     * Set only when the external ids answer arrives. An episode launch passes it only if it is
     * already known at that moment, so a very early tap sends no imdb_id.
     */
    private String tvShowImdbId;
    /** The season request made last; an older season's answer that comes after it is dropped. */
    private Call<SeasonDetails> episodesCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_show_details);

        // Initialize data
        similarTvShows = new ArrayList<>();
        // The database helper answers watchlist membership synchronously. The sync manager is used
        // only for adding and removing.
        dbHelper = new WatchlistDatabaseHelper(this);
        watchlistSyncManager = WatchlistSyncManager.getInstance(this);

        // Get TV show info from intent
        tvShowId = getIntent().getIntExtra(EXTRA_TV_SHOW_ID, -1);
        tvShowName = getIntent().getStringExtra(EXTRA_TV_SHOW_NAME);

        if (tvShowId == -1) {
            Logger.e(TAG, "No TV show ID provided");
            finish();
            return;
        }

        // Views are bound and the service is built before any request starts, because every
        // callback writes into those views. Retrofit delivers each answer on the main thread in
        // whatever order the answers arrive. setupButtons reads the watchlist state immediately
        // from the database.
        initViews();
        setupApiService();
        loadTvShowDetails();
        loadTvShowCredits();
        loadTvShowCertification();
        loadTvShowExternalIds();
        loadSimilarTvShows();
        setupButtons();
    }

    private void initViews() {
        backdropImage = findViewById(R.id.background_image);
        posterImage = findViewById(R.id.tv_show_poster);
        titleText = findViewById(R.id.tv_show_title);
        subtitleText = findViewById(R.id.tv_show_subtitle);
        certificationText = findViewById(R.id.tv_show_certification);
        ratingText = findViewById(R.id.tv_show_rating);
        voteCountText = findViewById(R.id.tv_show_vote_count);
        overviewText = findViewById(R.id.tv_show_overview);
        creatorText = findViewById(R.id.tv_show_creator);
        castText = findViewById(R.id.tv_show_cast);
        genresText = findViewById(R.id.tv_show_genres);
        backButton = findViewById(R.id.back_button);
        playButton = findViewById(R.id.btn_play);
        watchlistButton = findViewById(R.id.btn_watchlist);
        downloadButton = findViewById(R.id.btn_download);
        similarTvShowsContainer = findViewById(R.id.similar_tv_shows_container);

        // Pre-fills the title so the header is not blank while the details request is in flight;
        // populateTvShowDetails overwrites it later.
        if (tvShowName != null && !tvShowName.isEmpty()) {
            titleText.setText(tvShowName);
        }
    }

    private void setupApiService() {
        // Each screen builds its own Retrofit client with a Gson converter. Every request below
        // goes through the apiService this creates.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.themoviedb.org/3/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(TMDBApiService.class);
    }

    private void setupButtons() {
        backButton.setOnClickListener(v -> finish());
        playButton.setOnClickListener(v -> showEpisodeSelector());
        downloadButton.setOnClickListener(v -> showEpisodeSelectorForDownload());
        // Sets the initial label from the database before the click handler can change it.
        updateWatchlistButton();
        watchlistButton.setOnClickListener(v -> toggleWatchlist());
    }

    private void loadTvShowDetails() {
        Call<TvShowDetails> call = apiService.getTvShowDetails(tvShowId, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<TvShowDetails>() {
            @Override
            public void onResponse(Call<TvShowDetails> call, Response<TvShowDetails> response) {
                // Dropped once the screen is destroyed: Glide refuses loads for a destroyed activity.
                if (isDestroyed()) return;
                // Details fill the screen, then the certification slot is refreshed. If the
                // ratings answer came first its value is used now; otherwise the genre guess fills
                // the slot until the ratings answer replaces it.
                if (response.isSuccessful() && response.body() != null) {
                    tvShowDetails = response.body();
                    populateTvShowDetails();
                    updateCertificationUI();
                } else {
                    Logger.e(TAG, "Failed to load TV show details: " + response.code());
                    Toast.makeText(TvShowDetailsActivity.this, "Failed to load TV show details", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<TvShowDetails> call, Throwable t) {
                Logger.e(TAG, "Error loading TV show details", t);
                Toast.makeText(TvShowDetailsActivity.this, "Error loading TV show details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadTvShowCredits() {
        Call<TvShowCredits> call = apiService.getTvShowCredits(tvShowId, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<TvShowCredits>() {
            @Override
            public void onResponse(Call<TvShowCredits> call, Response<TvShowCredits> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TvShowCredits credits = response.body();
                    // Only the cast line depends on credits; a failed request just leaves the
                    // layout's text and logs the code.
                    populateCast(credits);
                } else {
                    Logger.e(TAG, "Failed to load TV show credits: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TvShowCredits> call, Throwable t) {
                Logger.e(TAG, "Error loading TV show credits", t);
            }
        });
    }

    private void loadTvShowExternalIds() {
        Call<ExternalIds> call = apiService.getTvShowExternalIds(tvShowId, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<ExternalIds>() {
            @Override
            public void onResponse(Call<ExternalIds> call, Response<ExternalIds> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ExternalIds externalIds = response.body();
                    // Stored for launchLinksActivity and its download twin; nothing on screen
                    // shows it.
                    tvShowImdbId = externalIds.getImdbId();
                    Logger.d(TAG, "TV Show IMDB ID: " + tvShowImdbId);
                } else {
                    Logger.e(TAG, "Failed to load TV show external IDs: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ExternalIds> call, Throwable t) {
                Logger.e(TAG, "Error loading TV show external IDs", t);
            }
        });
    }

    private void loadTvShowCertification() {
        Call<TvContentRatingsResponse> call = apiService.getTvShowContentRatings(tvShowId, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<TvContentRatingsResponse>() {
            @Override
            public void onResponse(Call<TvContentRatingsResponse> call, Response<TvContentRatingsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TvContentRatingsResponse contentRatingsResponse = response.body();
                    // When details have not arrived yet, the value is only kept; the details
                    // callback shows it later through updateCertificationUI.
                    tvShowCertification = getCertificationByLocale(contentRatingsResponse);

                    // Update UI if details are already loaded
                    if (tvShowDetails != null) {
                        updateCertificationUI();
                    }
                } else {
                    Logger.e(TAG, "Failed to load TV show certification: " + response.code());
                    // Fallback to genre-based certification
                    if (tvShowDetails != null) {
                        // Without details there is nothing to guess from. In that case
                        // tvShowCertification stays null, and the details callback shows the genre
                        // guess itself.
                        tvShowCertification = getCertificationForTvShow(tvShowDetails);
                        updateCertificationUI();
                    }
                }
            }

            @Override
            public void onFailure(Call<TvContentRatingsResponse> call, Throwable t) {
                Logger.e(TAG, "Error loading TV show certification", t);
                // Fallback to genre-based certification
                if (tvShowDetails != null) {
                    tvShowCertification = getCertificationForTvShow(tvShowDetails);
                    updateCertificationUI();
                }
            }
        });
    }

    private void loadSimilarTvShows() {
        Call<TvShowResponse> call = apiService.getSimilarTvShows(tvShowId, "YOUR_TMDB_API_KEY", 1);
        call.enqueue(new Callback<TvShowResponse>() {
            @Override
            public void onResponse(Call<TvShowResponse> call, Response<TvShowResponse> response) {
                // Same guard as in the details callback, so no cards are inflated and no posters
                // are loaded for a finished screen.
                if (isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first keeps only the latest answer. Only page 1 of similar shows is
                    // requested.
                    similarTvShows.clear();
                    similarTvShows.addAll(response.body().getResults());
                    populateSimilarTvShows();
                } else {
                    Logger.e(TAG, "Failed to load similar TV shows: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TvShowResponse> call, Throwable t) {
                Logger.e(TAG, "Error loading similar TV shows", t);
            }
        });
    }

    /**
     * Picks a certification for the device's default-locale country, lowercased: "gb" or "uk"
     * prefer the UK rating then US, "de" prefers the German rating then US, and any other country
     * tries US, then UK, then German. The result can be null or empty when no region has a rating,
     * and updateCertificationUI then uses the genre guess. For example, a French device with only
     * a UK rating of "15" gets "15".
     */
    private String getCertificationByLocale(TvContentRatingsResponse response) {
        // Get user's country/locale
        String userCountry = Locale.getDefault().getCountry().toLowerCase();

        // Try to get locale-specific certification first
        if ("gb".equals(userCountry) || "uk".equals(userCountry)) {
            String ukCert = response.getUKCertification();
            if (ukCert != null && !ukCert.isEmpty()) {
                return ukCert;
            }
            // Fallback to US if UK not available
            return response.getUSCertification();
        } else if ("de".equals(userCountry)) {
            String deCert = response.getDECertification();
            if (deCert != null && !deCert.isEmpty()) {
                return deCert;
            }
            // Fallback to US if Germany not available
            return response.getUSCertification();
        } else {
            // Default to US certification
            String usCert = response.getUSCertification();
            if (usCert != null && !usCert.isEmpty()) {
                return usCert;
            }
            // Fallback to UK if US not available
            String ukCert = response.getUKCertification();
            if (ukCert != null && !ukCert.isEmpty()) {
                return ukCert;
            }
            // Fallback to Germany if neither available
            return response.getDECertification();
        }
    }

    /**
     * Maps a certification into the rating system of the device's country, matching
     * case-insensitively. Unknown values come back unchanged in their original case. Examples: a
     * US device given "15" shows "TV-MA", a UK device given "TV-14" shows "12", and a German
     * device given "TV-PG" shows "FSK6". The input must be non-null, which updateCertificationUI
     * checks before calling.
     */
    private String convertCertificationForDisplay(String certification) {
        // Get user's country
        String userCountry = Locale.getDefault().getCountry().toLowerCase();

        // Convert certification based on user locale
        if ("gb".equals(userCountry) || "uk".equals(userCountry)) {
            // UK/British style
            switch (certification.toUpperCase()) {
                case "U":
                case "12":
                case "15":
                case "18":
                case "PG":
                    // Values already in the target system are returned upper-cased, so "pg"
                    // becomes "PG".
                    return certification.toUpperCase(); // Already UK format
                case "TV-G":
                case "TV-Y":
                    return "U";
                case "TV-14":
                    return "12";
                case "TV-MA":
                    return "18";
                case "TV-PG":
                    return "PG";
                default:
                    return certification;
            }
        } else if ("de".equals(userCountry)) {
            // German style (FSK)
            switch (certification.toUpperCase()) {
                case "FSK0":
                case "FSK6":
                case "FSK12":
                case "FSK16":
                case "FSK18":
                    // FSK values pass through upper-cased, so "fsk12" shows as "FSK12".
                    return certification.toUpperCase(); // Already FSK format
                case "TV-G":
                case "TV-Y":
                    return "FSK0";
                case "TV-14":
                    return "FSK12";
                case "TV-MA":
                    return "FSK16";
                case "TV-PG":
                    return "FSK6";
                default:
                    return certification;
            }
        } else {
            // Default US style (TV ratings)
            switch (certification.toUpperCase()) {
                // UK and FSK ratings are folded into US TV ratings. Both "15" and "18" become
                // "TV-MA", so the difference between them is lost on US devices.
                case "U":
                    return "TV-G";
                case "12":
                    return "TV-14";
                case "15":
                case "18":
                    return "TV-MA";
                case "PG":
                    return "TV-PG";
                case "FSK0":
                    return "TV-G"; // Convert FSK to US
                case "FSK6":
                    return "TV-PG"; // Convert FSK to US
                case "TV-G":
                case "TV-Y":
                case "TV-14":
                case "TV-MA":
                case "TV-PG":
                case "TV-Y7":
                    return certification.toUpperCase(); // Already US format
                case "FSK12":
                    return "TV-14"; // Convert FSK to US
                case "FSK16":
                case "FSK18":
                    return "TV-MA"; // Convert FSK to US
                default:
                    return certification;
            }
        }
    }

    /**
     * Called from both the details and the ratings callbacks, so whichever of them runs last
     * decides what is shown. The else branch reads tvShowDetails; both callers reach this method
     * only once details exist.
     */
    private void updateCertificationUI() {
        if (tvShowCertification != null && !tvShowCertification.isEmpty()) {
            // Convert certification based on user locale
            String displayCertification = convertCertificationForDisplay(tvShowCertification);
            certificationText.setText(displayCertification);
        } else {
            // Final fallback to genre-based logic
            String certification = getCertificationForTvShow(tvShowDetails);
            certificationText.setText(certification);
        }
    }

    private void populateTvShowDetails() {
        // Only the details callback calls this, after assigning the field.
        if (tvShowDetails == null) return;

        // Title
        titleText.setText(tvShowDetails.getName());

        // Rating and vote count
        double rating = tvShowDetails.getVoteAverage();
        // One decimal place, so 7.86 becomes "7.9". The decimal separator follows the default
        // locale.
        ratingText.setText(String.format("%.1f", rating));

        int voteCount = tvShowDetails.getVoteCount();
        String votesText;
        // Counts are shortened with one decimal: 1,234,567 gives "(1.2M votes)", 45,600 gives
        // "(45.6K votes)" and 999 gives "(999 votes)".
        if (voteCount >= 1000000) {
            votesText = String.format("(%.1fM votes)", voteCount / 1000000.0);
        } else if (voteCount >= 1000) {
            votesText = String.format("(%.1fK votes)", voteCount / 1000.0);
        } else {
            votesText = String.format("(%d votes)", voteCount);
        }
        voteCountText.setText(votesText);

        // Subtitle (first air year, seasons, episodes)
        String subtitle = "";
        String firstAirDate = tvShowDetails.getFirstAirDate();
        String lastAirDate = tvShowDetails.getLastAirDate();
        
        // The year part comes from the first four characters of each date. "2008-01-20" to
        // "2013-09-29" gives "2008-2013", two dates in the same year give just "2008", and a
        // missing last date gives "2008-Present". A missing or too-short first date leaves the
        // year part out.
        if (firstAirDate != null && firstAirDate.length() >= 4) {
            String year = firstAirDate.substring(0, 4);
            if (lastAirDate != null && lastAirDate.length() >= 4) {
                String lastYear = lastAirDate.substring(0, 4);
                if (!year.equals(lastYear)) {
                    year = year + "-" + lastYear;
                }
            } else {
                year = year + "-Present";
            }
            subtitle = year;
        }

        // Counts are always appended, so with no year the subtitle starts with " • ". A full
        // example reads "2008-2013 • 5 Seasons • 62 Episodes".
        subtitle += String.format(" • %d Seasons • %d Episodes",
                tvShowDetails.getNumberOfSeasons(),
                tvShowDetails.getNumberOfEpisodes());
        subtitleText.setText(subtitle);

        overviewText.setText(tvShowDetails.getOverview());
        creatorText.setText(tvShowDetails.getCreatedByString());
        genresText.setText(tvShowDetails.getGenresString());

        // Load images
        loadImages();
    }

    /**
     * Joins the names of the first five cast members in list order with ", ". Three members give
     * "A, B, C", and a null or empty cast list shows the fallback sentence.
     */
    private void populateCast(TvShowCredits credits) {
        if (credits != null && credits.getCast() != null && !credits.getCast().isEmpty()) {
            StringBuilder castBuilder = new StringBuilder();
            List<Cast> castList = credits.getCast();

            // Show top 5 cast members
            int maxCast = Math.min(5, castList.size());
            for (int i = 0; i < maxCast; i++) {
                castBuilder.append(castList.get(i).getName());
                if (i < maxCast - 1) {
                    castBuilder.append(", ");
                }
            }
            castText.setText(castBuilder.toString());
        } else {
            castText.setText("Cast information not available");
        }
    }

    private void loadImages() {
        if (tvShowDetails == null) return;

        // Load backdrop
        if (tvShowDetails.getFullBackdropPath() != null) {
            Glide.with(this)
                    .load(tvShowDetails.getFullBackdropPath())
                    .into(backdropImage);
        }

        // Load poster
        if (tvShowDetails.getFullPosterPath() != null) {
            // RoundedCorners takes its radius in pixels, so the corners look smaller on denser
            // screens. The placeholder covers both loading and a failed load.
            Glide.with(this)
                    .load(tvShowDetails.getFullPosterPath())
                    .transform(new RoundedCorners(12))
                    .placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder)
                    .into(posterImage);
        } else {
            // With no poster path, the placeholder is set directly without going through Glide.
            posterImage.setImageResource(R.drawable.ic_tv_placeholder);
        }
    }

    private void populateSimilarTvShows() {
        // Old cards are removed first so a repeated answer does not append a second row.
        similarTvShowsContainer.removeAllViews();

        for (TvShow tvShow : similarTvShows) {
            // The card is inflated without a parent, so width and margin are set in code. The card
            // is 130 dp wide with an 8 dp right margin, converted with the screen density; at
            // density 2.0 that is 260 px wide with a 16 px margin.
            View tvShowView = getLayoutInflater().inflate(R.layout.item_tv_show, null);

            // Set layout parameters
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (130 * getResources().getDisplayMetrics().density),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, (int) (8 * getResources().getDisplayMetrics().density), 0);
            tvShowView.setLayoutParams(params);

            // These are the card's own views, looked up inside the inflated item. They are
            // separate from the header fields of the same names, which they hide inside this loop.
            ImageView posterImage = tvShowView.findViewById(R.id.tv_show_poster);
            TextView titleText = tvShowView.findViewById(R.id.tv_show_title);
            TextView ratingText = tvShowView.findViewById(R.id.tv_show_rating);

            titleText.setText(tvShow.getName());
            // Same one-decimal rating format as the header.
            ratingText.setText(String.format("%.1f", tvShow.getVoteAverage()));

            // Load poster for similar TV show
            if (tvShow.getFullPosterPath() != null) {
                Glide.with(this)
                        .load(tvShow.getFullPosterPath())
                        .transform(new RoundedCorners(12))
                        .placeholder(R.drawable.ic_tv_placeholder)
                        .error(R.drawable.ic_tv_placeholder)
                        .into(posterImage);
            } else {
                posterImage.setImageResource(R.drawable.ic_tv_placeholder);
            }

            // Each card's listener captures its own tvShow. The new screen is stacked on top of
            // this one, so Back returns here.
            tvShowView.setOnClickListener(v -> {
                // Start this TvShowDetailsActivity with the clicked TV show ID
                Intent intent = new Intent(TvShowDetailsActivity.this, TvShowDetailsActivity.class);
                intent.putExtra(EXTRA_TV_SHOW_ID, tvShow.getId());
                intent.putExtra(EXTRA_TV_SHOW_NAME, tvShow.getName());
                startActivity(intent);
            });

            similarTvShowsContainer.addView(tvShowView);
        }
    }

    /**
     * Guesses a US-style rating from genre names when no real certification is known. Genres are
     * checked in list order, and the first name containing a listed word decides: horror,
     * thriller, drama or crime give TV-14; action, adventure, comedy or family give TV-PG;
     * documentary gives TV-G. For [Animation, Comedy, Crime] the result is TV-PG, because Comedy
     * comes before Crime. No genres or no match give TV-PG.
     */
    private String getCertificationForTvShow(TvShowDetails tvShow) {
        if (tvShow.getGenres() != null) {
            for (int i = 0; i < tvShow.getGenres().size(); i++) {
                String genreName = tvShow.getGenres().get(i).getName().toLowerCase();
                if (genreName.contains("horror") || genreName.contains("thriller") || 
                    genreName.contains("drama") || genreName.contains("crime")) {
                    return "TV-14";
                } else if (genreName.contains("action") || genreName.contains("adventure") || 
                          genreName.contains("comedy") || genreName.contains("family")) {
                    return "TV-PG";
                } else if (genreName.contains("documentary")) {
                    return "TV-G";
                }
            }
        }
        // Default certification
        return "TV-PG";
    }

    private void updateWatchlistButton() {
        // The label shows membership as recorded in the local database at the moment of the call.
        if (dbHelper.isTvShowInWatchlist(tvShowId)) {
            watchlistButton.setText("💜 Watchlist");
        } else {
            watchlistButton.setText("\ud83e\ude75 Watchlist");
        }
    }

    private void toggleWatchlist() {
        if (tvShowDetails == null) {
            Toast.makeText(this, "TV show details not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }

        // The database decides whether this is a removal or an addition. The label is refreshed
        // only when the sync manager reports success, so a failed change keeps the old label.
        if (dbHelper.isTvShowInWatchlist(tvShowId)) {
            // Remove from watchlist using sync manager
            if (watchlistSyncManager.removeTvShowFromWatchlist(tvShowId)) {
                Toast.makeText(this, "Removed from watchlist", Toast.LENGTH_SHORT).show();
                updateWatchlistButton();
            } else {
                Toast.makeText(this, "Failed to remove from watchlist", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Add to watchlist using sync manager
            TvShow tvShow = new TvShow();
            tvShow.setId(tvShowDetails.getId());
            tvShow.setName(tvShowDetails.getName());
            tvShow.setOverview(tvShowDetails.getOverview());
            tvShow.setPosterPath(tvShowDetails.getPosterPath());
            tvShow.setBackdropPath(tvShowDetails.getBackdropPath());
            tvShow.setFirstAirDate(tvShowDetails.getFirstAirDate());
            tvShow.setVoteAverage(tvShowDetails.getVoteAverage());
            tvShow.setVoteCount(tvShowDetails.getVoteCount());

            if (watchlistSyncManager.addTvShowToWatchlist(tvShow)) {
                Toast.makeText(this, "Added to watchlist", Toast.LENGTH_SHORT).show();
                updateWatchlistButton();
            } else {
                Toast.makeText(this, "Failed to add to watchlist", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a dialog with a horizontal season strip and a horizontal episode list. The dialog
     * opens on season 1, tapping a season reloads the list, and tapping an episode closes the
     * dialog and opens the links screen for that episode. Every view used by the callbacks is
     * captured from this dialog, so each open dialog updates only its own views.
     */
    private void showEpisodeSelector() {
        if (tvShowDetails == null) {
            Toast.makeText(this, "TV show details not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        // Inflate the custom layout
        android.view.View dialogView = getLayoutInflater().inflate(R.layout.dialog_episode_selector, null);
        builder.setView(dialogView);

        // The window background is made transparent so the custom layout's own background and
        // shape are what the user sees.
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Get views from the inflated layout
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        androidx.recyclerview.widget.RecyclerView seasonsRecycler = dialogView.findViewById(R.id.seasons_recycler);
        androidx.recyclerview.widget.RecyclerView episodesRecycler = dialogView.findViewById(R.id.episodes_recycler);
        ProgressBar loadingIndicator = dialogView.findViewById(R.id.episodes_loading);
        TextView emptyText = dialogView.findViewById(R.id.episodes_empty);
        Button closeButton = dialogView.findViewById(R.id.btn_close);

        // Set title
        dialogTitle.setText(tvShowDetails.getName() + " - Season 1");

        // Setup seasons recycler
        seasonsRecycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(
                this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));

        int totalSeasons = tvShowDetails.getNumberOfSeasons();
        // The season adapter is given the show's season count. Its callback retitles the dialog
        // and reloads the same episode list for the tapped season.
        SeasonSelectorAdapter seasonAdapter = new SeasonSelectorAdapter(this, totalSeasons, seasonNumber -> {
            dialogTitle.setText(tvShowDetails.getName() + " - Season " + seasonNumber);
            loadEpisodes(seasonNumber, episodesRecycler, loadingIndicator, emptyText, dialog);
        });
        seasonsRecycler.setAdapter(seasonAdapter);

        // Setup episodes recycler
        episodesRecycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(
                this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));

        EpisodeRecyclerAdapter episodeAdapter = new EpisodeRecyclerAdapter(this, new ArrayList<>(), episode -> {
            // The dialog is dismissed before launching. The season and episode numbers come from
            // the tapped episode itself, not from the dialog title.
            dialog.dismiss();
            launchLinksActivity(episode.getSeasonNumber(), episode.getEpisodeNumber());
        });
        // Starts at season 1 to match the initial load; loadEpisodes resets this for each season
        // that loads.
        episodeAdapter.setShowInfo(tvShowId, 1);
        episodesRecycler.setAdapter(episodeAdapter);

        // Close button
        closeButton.setOnClickListener(v -> dialog.dismiss());

        // Load first season episodes
        loadEpisodes(1, episodesRecycler, loadingIndicator, emptyText, dialog);

        // Shown after the first request is enqueued. Its answer arrives later on the main thread,
        // after the dialog's views are on screen.
        dialog.show();
    }

    /**
     * Shows the spinner and hides both the list and the message. When the answer comes, it hides
     * the spinner and shows exactly one of the list or a message text.
     */
    private void loadEpisodes(int seasonNumber, androidx.recyclerview.widget.RecyclerView episodesRecycler,
                              ProgressBar loadingIndicator, TextView emptyText, AlertDialog dialog) {
        loadingIndicator.setVisibility(android.view.View.VISIBLE);
        episodesRecycler.setVisibility(android.view.View.GONE);
        emptyText.setVisibility(android.view.View.GONE);

        Call<SeasonDetails> call = apiService.getSeasonDetails(tvShowId, seasonNumber,
                "YOUR_TMDB_API_KEY");
        // Recorded before enqueueing so each callback can tell whether it is still the newest
        // request. If the user taps season 2 and then season 3, a late season 2 answer fails the
        // check and is dropped, so the list never shows a season other than the title's. The field
        // is shared by the play and download dialogs.
        episodesCall = call;
        call.enqueue(new Callback<SeasonDetails>() {
            @Override
            public void onResponse(Call<SeasonDetails> call, Response<SeasonDetails> response) {
                // The check compares call identity, not the season number. A dropped answer leaves
                // the spinner for the newest request to hide.
                if (call != episodesCall) return;
                loadingIndicator.setVisibility(android.view.View.GONE);

                if (response.isSuccessful() && response.body() != null) {
                    List<Episode> episodes = response.body().getEpisodes();

                    if (episodes != null && !episodes.isEmpty()) {
                        // The adapter installed when the dialog was built is reused. Its season
                        // info is reset to the loaded season before the episodes are swapped in.
                        EpisodeRecyclerAdapter adapter = (EpisodeRecyclerAdapter) episodesRecycler.getAdapter();
                        adapter.setShowInfo(tvShowId, seasonNumber);
                        adapter.updateEpisodes(episodes);
                        episodesRecycler.setVisibility(android.view.View.VISIBLE);
                    } else {
                        // An empty or null episode list shows the message view instead of the
                        // list, with the layout's text again after an earlier failure replaced it.
                        emptyText.setText("No episodes");
                        emptyText.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    Logger.e(TAG, "Failed to load episodes: " + response.code());
                    // The message view is shared with the empty case, so its text is set on every
                    // outcome.
                    emptyText.setText("Failed to load episodes");
                    emptyText.setVisibility(android.view.View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<SeasonDetails> call, Throwable t) {
                // Same staleness check as in onResponse, so an old failure cannot overwrite a
                // newer season's list.
                if (call != episodesCall) return;
                loadingIndicator.setVisibility(android.view.View.GONE);
                Logger.e(TAG, "Error loading episodes", t);
                emptyText.setText("Error loading episodes");
                emptyText.setVisibility(android.view.View.VISIBLE);
            }
        });
    }

    /**
     * Starts LinksActivity for one episode, reusing the movie_* extra keys for the show's id, name
     * and poster. The media type, season and episode extras mark the launch as a TV episode.
     * Nothing happens if details are missing.
     */
    private void launchLinksActivity(int seasonNumber, int episodeNumber) {
        if (tvShowDetails == null) {
            return;
        }

        // Create intent with TV show info
        Intent intent = new Intent(this, LinksActivity.class);
        intent.putExtra("movie_id", tvShowId);  // Using movie_id for TV show ID
        intent.putExtra("movie_title", tvShowDetails.getName());
        intent.putExtra("poster_path", tvShowDetails.getFullPosterPath());

        // Extract year from first_air_date
        int year = 0;
        // The year is the first four characters of the first air date, so "2008-01-20" gives 2008.
        // An empty date skips parsing. A shorter date or non-digits throw, the exception is
        // logged, and 0 is sent.
        if (tvShowDetails.getFirstAirDate() != null && !tvShowDetails.getFirstAirDate().isEmpty()) {
            try {
                String yearStr = tvShowDetails.getFirstAirDate().substring(0, 4);
                year = Integer.parseInt(yearStr);
            } catch (Exception e) {
                Logger.e(TAG, "Error parsing year", e);
            }
        }
        intent.putExtra("movie_year", year);

        // Pass IMDB ID if available
        if (tvShowImdbId != null && !tvShowImdbId.isEmpty()) {
            intent.putExtra("imdb_id", tvShowImdbId);
        }

        // TV show specific
        intent.putExtra("media_type", "tv");
        intent.putExtra("season", seasonNumber);
        intent.putExtra("episode", episodeNumber);

        startActivity(intent);
    }

    /**
     * Same picker as showEpisodeSelector, using the same layout, staleness rules and season
     * handling. The title carries a "(Download)" suffix, and a tapped episode goes to
     * launchLinksActivityForDownload.
     */
    private void showEpisodeSelectorForDownload() {
        if (tvShowDetails == null) {
            Toast.makeText(this, "TV show details not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }

        // Similar to showEpisodeSelector but launches with download_mode=true
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        android.view.View dialogView = getLayoutInflater().inflate(R.layout.dialog_episode_selector, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        androidx.recyclerview.widget.RecyclerView seasonsRecycler = dialogView.findViewById(R.id.seasons_recycler);
        androidx.recyclerview.widget.RecyclerView episodesRecycler = dialogView.findViewById(R.id.episodes_recycler);
        ProgressBar loadingIndicator = dialogView.findViewById(R.id.episodes_loading);
        TextView emptyText = dialogView.findViewById(R.id.episodes_empty);
        Button closeButton = dialogView.findViewById(R.id.btn_close);

        dialogTitle.setText(tvShowDetails.getName() + " - Season 1 (Download)");

        seasonsRecycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(
                this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));

        int totalSeasons = tvShowDetails.getNumberOfSeasons();
        SeasonSelectorAdapter seasonAdapter = new SeasonSelectorAdapter(this, totalSeasons, seasonNumber -> {
            dialogTitle.setText(tvShowDetails.getName() + " - Season " + seasonNumber + " (Download)");
            loadEpisodesForDownload(seasonNumber, episodesRecycler, loadingIndicator, emptyText, dialog);
        });
        seasonsRecycler.setAdapter(seasonAdapter);

        episodesRecycler.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(
                this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));

        EpisodeRecyclerAdapter episodeAdapter = new EpisodeRecyclerAdapter(this, new ArrayList<>(), episode -> {
            dialog.dismiss();
            launchLinksActivityForDownload(episode.getSeasonNumber(), episode.getEpisodeNumber());
        });
        episodeAdapter.setShowInfo(tvShowId, 1);
        episodesRecycler.setAdapter(episodeAdapter);

        closeButton.setOnClickListener(v -> dialog.dismiss());

        loadEpisodesForDownload(1, episodesRecycler, loadingIndicator, emptyText, dialog);

        dialog.show();
    }

    /**
     * Loads exactly as the play dialog does and shares its newest-request field.
     */
    private void loadEpisodesForDownload(int seasonNumber, androidx.recyclerview.widget.RecyclerView episodesRecycler,
                                         ProgressBar loadingIndicator, TextView emptyText, AlertDialog dialog) {
        loadEpisodes(seasonNumber, episodesRecycler, loadingIndicator, emptyText, dialog);
    }

    /**
     * Sends the same extras as launchLinksActivity and adds download_mode set to true.
     */
    private void launchLinksActivityForDownload(int seasonNumber, int episodeNumber) {
        if (tvShowDetails == null) {
            return;
        }

        Intent intent = new Intent(this, LinksActivity.class);
        intent.putExtra("movie_id", tvShowId);
        intent.putExtra("movie_title", tvShowDetails.getName());
        intent.putExtra("poster_path", tvShowDetails.getFullPosterPath());

        // Same year rule as launchLinksActivity: "2008-01-20" gives 2008, and an empty or
        // unparsable date gives 0.
        int year = 0;
        if (tvShowDetails.getFirstAirDate() != null && !tvShowDetails.getFirstAirDate().isEmpty()) {
            try {
                String yearStr = tvShowDetails.getFirstAirDate().substring(0, 4);
                year = Integer.parseInt(yearStr);
            } catch (Exception e) {
                Logger.e(TAG, "Error parsing year", e);
            }
        }
        intent.putExtra("movie_year", year);

        // Pass IMDB ID if available
        if (tvShowImdbId != null && !tvShowImdbId.isEmpty()) {
            intent.putExtra("imdb_id", tvShowImdbId);
        }

        intent.putExtra("media_type", "tv");
        intent.putExtra("season", seasonNumber);
        intent.putExtra("episode", episodeNumber);
        intent.putExtra("download_mode", true);

        startActivity(intent);
    }
}
