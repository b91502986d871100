/*
 * Shows one movie's details screen for a movie ID passed in the launching intent. After the views,
 * Retrofit client and watchlist state are set up, four TMDB requests run at the same time:
 * details, credits, release dates and similar movies. Each callback stores its result in a field
 * and fills in its own part of the screen, so they can finish in any order. The certification
 * depends on both the release dates and the details, and whichever arrives second fills it in.
 * Buttons open the links screen for playing or downloading, add or remove the movie from the
 * watchlist, and retry loading.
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

import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.api.TMDBApiService;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.managers.WatchlistSyncManager;
import com.app.mlounge.models.Credits;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.MovieDetails;
import com.app.mlounge.models.MovieResponse;
import com.app.mlounge.models.ReleaseDatesResponse;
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

public class MovieDetailsActivity extends AppCompatActivity {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "MovieDetailsActivity";
    /**
     * Intent extra keys that callers, and the similar-movie cards, use to open this screen; the ID
     * must be an int extra.
     */
    public static final String EXTRA_MOVIE_ID = "movie_id";
    public static final String EXTRA_MOVIE_TITLE = "movie_title";

    // Views
    private ImageView backdropImage;
    private ImageView posterImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView certificationText;
    private TextView ratingText;
    private TextView voteCountText;
    private TextView overviewText;
    private TextView directorText;
    private TextView castText;
    private TextView genresText;
    private Button backButton;
    private Button playButton;
    private Button watchlistButton;
    private Button downloadButton;
    private LinearLayout similarMoviesContainer;
    private ProgressBar loadingBar;
    private View errorLayout;
    private TextView errorMessage;
    private Button retryButton;

    // Data
    private MovieDetails movieDetails;
    private Credits movieCredits;
    private List<Movie> similarMovies;
    /**
     * Holds -1 when the intent has no ID, which onCreate treats as invalid.
     */
    private int movieId;
    private String movieTitle;
    /**
     * Stays null until the release-dates request resolves to a certification or falls back to the
     * genre estimate.
     */
    private String movieCertification = null;

    // API and Database
    private TMDBApiService apiService;
    private WatchlistDatabaseHelper watchlistDb;
    private WatchlistSyncManager watchlistSyncManager;
    /**
     * Set from the local database at startup and then changed only when the sync manager reports
     * success.
     */
    private boolean isInWatchlist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);

        // Get data from intent
        movieId = getIntent().getIntExtra(EXTRA_MOVIE_ID, -1);
        movieTitle = getIntent().getStringExtra(EXTRA_MOVIE_TITLE);

        // The return stops the rest of setup from running, so no views are bound and no requests
        // start for a missing ID.
        if (movieId == -1) {
            Toast.makeText(this, "Invalid movie ID", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Order matters: the views must be bound before setupDatabase sets the watchlist label and
        // before any callback writes to them, and the similar-movies list must exist before its
        // callback clears it.
        initializeViews();
        setupRetrofit();
        setupDatabase();
        setupSimilarMovies();
        setupClickListeners();
        loadMovieData();
    }

    private void initializeViews() {
        backdropImage = findViewById(R.id.background_image);
        posterImage = findViewById(R.id.movie_poster);
        titleText = findViewById(R.id.movie_title);
        subtitleText = findViewById(R.id.movie_subtitle);
        certificationText = findViewById(R.id.movie_certification);
        ratingText = findViewById(R.id.movie_rating);
        voteCountText = findViewById(R.id.movie_vote_count);
        overviewText = findViewById(R.id.movie_overview);
        directorText = findViewById(R.id.movie_director);
        castText = findViewById(R.id.movie_cast);
        genresText = findViewById(R.id.movie_genres);
        backButton = findViewById(R.id.back_button);
        playButton = findViewById(R.id.play_button);
        watchlistButton = findViewById(R.id.watchlist_button);
        downloadButton = findViewById(R.id.download_button);
        similarMoviesContainer = findViewById(R.id.similar_movies_container);
        loadingBar = findViewById(R.id.loading_progress);
        errorLayout = findViewById(R.id.error_layout);
        errorMessage = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.retry_button);

        // Set initial title
        if (movieTitle != null) {
            setTitle(movieTitle);
        }
    }

    /**
     * Builds a Retrofit client for TMDB version 3 that parses JSON into the model classes with
     * Gson; every request in this class goes through the resulting apiService.
     */
    private void setupRetrofit() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.themoviedb.org/3/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(TMDBApiService.class);
    }

    private void setupDatabase() {
        watchlistDb = new WatchlistDatabaseHelper(this);
        watchlistSyncManager = WatchlistSyncManager.getInstance(this);
        // Reads the saved watchlist state right away, so the button label is correct before the
        // movie details arrive.
        isInWatchlist = watchlistDb.isInWatchlist(movieId);
        updateWatchlistButton();
    }

    private void setupSimilarMovies() {
        // Kept as one list that is cleared and refilled, so a retry replaces the old results
        // instead of adding to them.
        similarMovies = new ArrayList<>();
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> finish());
        playButton.setOnClickListener(v -> playMovie());
        watchlistButton.setOnClickListener(v -> toggleWatchlist());
        downloadButton.setOnClickListener(v -> downloadMovie());
        // Retry sends all four requests again, not only the one that failed.
        retryButton.setOnClickListener(v -> loadMovieData());
    }

    /**
     * Sends all four requests without waiting for any of them. Only the details request controls
     * the loading bar and the error panel; failed credits, certification or similar-movie requests
     * are only logged.
     */
    private void loadMovieData() {
        showLoading();

        // Load movie details
        loadMovieDetails();

        // Load movie credits
        loadMovieCredits();

        // Load movie certification
        loadMovieCertification();

        // Load similar movies
        loadSimilarMovies();
    }

    private void loadMovieDetails() {
        Call<MovieDetails> call = apiService.getMovieDetails(movieId, "YOUR_TMDB_API_KEY");
        // Retrofit delivers these callbacks on the Android main thread, which is why views are
        // touched directly inside them. An answer that comes after the screen is destroyed is
        // dropped, since Glide refuses loads for a destroyed activity.
        call.enqueue(new Callback<MovieDetails>() {
            @Override
            public void onResponse(Call<MovieDetails> call, Response<MovieDetails> response) {
                if (isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    movieDetails = response.body();
                    updateMovieDetailsUI();
                } else {
                    Logger.e(TAG, "Failed to load movie details: " + response.code());
                    // Only a failed details request puts the screen into the error state.
                    showError("Failed to load movie details");
                }
            }

            @Override
            public void onFailure(Call<MovieDetails> call, Throwable t) {
                Logger.e(TAG, "Error loading movie details", t);
                showError("Network error. Please check your connection.");
            }
        });
    }

    /**
     * On success, fills in the cast and director; a failure is only logged, so those fields keep
     * whatever text they had.
     */
    private void loadMovieCredits() {
        Call<Credits> call = apiService.getMovieCredits(movieId, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<Credits>() {
            @Override
            public void onResponse(Call<Credits> call, Response<Credits> response) {
                if (response.isSuccessful() && response.body() != null) {
                    movieCredits = response.body();
                    updateCreditsUI();
                } else {
                    Logger.e(TAG, "Failed to load movie credits: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Credits> call, Throwable t) {
                Logger.e(TAG, "Error loading movie credits", t);
            }
        });
    }

    private void loadMovieCertification() {
        Call<ReleaseDatesResponse> call = apiService.getMovieReleaseDates(movieId, "YOUR_TMDB_API_KEY");
        call.enqueue(new Callback<ReleaseDatesResponse>() {
            @Override
            public void onResponse(Call<ReleaseDatesResponse> call, Response<ReleaseDatesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A successful response can still give a null or empty certification;
                    // updateCertificationUI then falls back to the genre estimate.
                    ReleaseDatesResponse releaseDates = response.body();
                    // Use Locale for appropriate certification based on region
                    movieCertification = getCertificationByLocale(releaseDates);
                    // If movieDetails already loaded, update UI
                    if (movieDetails != null) {
                        updateCertificationUI();
                    }
                } else {
                    Logger.e(TAG, "Failed to load movie certification: " + response.code());
                    // Fallback to movieDetails data
                    if (movieDetails != null) {
                        // The genre estimate needs the details, so it is skipped while they are
                        // missing; if the details arrive later, updateCertificationUI gives the
                        // same estimate because movieCertification is still null.
                        movieCertification = getCertificationForMovie(movieDetails);
                        updateCertificationUI();
                    }
                }
            }

            @Override
            public void onFailure(Call<ReleaseDatesResponse> call, Throwable t) {
                Logger.e(TAG, "Error loading movie certification", t);
                // Fallback to movieDetails data
                if (movieDetails != null) {
                    movieCertification = getCertificationForMovie(movieDetails);
                    updateCertificationUI();
                }
            }
        });
    }

    private void loadSimilarMovies() {
        // Asks for the first page of similar movies only.
        Call<MovieResponse> call = apiService.getSimilarMovies(movieId, "YOUR_TMDB_API_KEY", 1);
        call.enqueue(new Callback<MovieResponse>() {
            @Override
            public void onResponse(Call<MovieResponse> call, Response<MovieResponse> response) {
                if (isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Replaces the list with the new page, then rebuilds every card from it.
                    similarMovies.clear();
                    similarMovies.addAll(response.body().getResults());
                    populateSimilarMovies();
                } else {
                    Logger.e(TAG, "Failed to load similar movies: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<MovieResponse> call, Throwable t) {
                Logger.e(TAG, "Error loading similar movies", t);
            }
        });
    }

    /**
     * Needs movieDetails to be non-null, because the fallback branch reads its adult flag and
     * genres; both callers check this first.
     */
    private void updateCertificationUI() {
        if (movieCertification != null && !movieCertification.isEmpty()) {
            // A real certification is converted to the user's regional rating system; the genre
            // estimate in the else branch is shown as it is.
            String displayCertification = convertCertificationForDisplay(movieCertification);
            certificationText.setText(displayCertification);
        } else {
            // Fallback to movieDetails method
            String fallbackCertification = getCertificationForMovie(movieDetails);
            certificationText.setText(fallbackCertification);
        }
    }

    /**
     * Get appropriate certification based on user's locale/region
     */
    private String getCertificationByLocale(ReleaseDatesResponse releaseDates) {
        // Uses the device's default locale country in lower case, for example "gb" for en-GB or
        // "de" for de-DE. The first non-empty certification wins. The search order is UK then US
        // for Great Britain, DE then US for Germany, and US then UK then DE for any other country.
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        
        // Check for UK/GB locale
        if ("gb".equals(countryCode) || "uk".equals(countryCode)) {
            String ukCert = releaseDates.getUKCertification();
            if (ukCert != null && !ukCert.isEmpty()) {
                return ukCert;
            }
            // Fallback to US if UK not available
            return releaseDates.getUSCertification();
        }
        
        // Check for German locale (FSK)
        if ("de".equals(countryCode)) {
            String deCert = releaseDates.getDECertification();
            if (deCert != null && !deCert.isEmpty()) {
                return deCert;
            }
            // Fallback to US if DE not available
            return releaseDates.getUSCertification();
        }
        
        // Default to US certification
        String usCert = releaseDates.getUSCertification();
        if (usCert == null || usCert.isEmpty()) {
            // Fallback to UK if US not available
            usCert = releaseDates.getUKCertification();
        }
        if (usCert != null && !usCert.isEmpty()) {
            return usCert;
        }
        
        // Last resort: try German
        return releaseDates.getDECertification();
    }

    /**
     * Convert certification for better display based on region
     */
    private String convertCertificationForDisplay(String certification) {
        // Converts between rating systems using the default locale's country, and returns any
        // unknown value as it is. For example, in a GB locale "PG-13" becomes "12" and "R" becomes
        // "15". In a German locale "PG" becomes "FSK6". In any other country "15" becomes "PG-13"
        // and "FSK16" becomes "R". The input must not be null.
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        
        if ("gb".equals(countryCode) || "uk".equals(countryCode)) {
            // Display in UK BBFC format
            switch (certification.toUpperCase()) {
                case "U": return "U";
                case "PG": return "PG";
                case "12A": return "12A";
                case "12": return "12";
                case "15": return "15";
                case "18": return "18";
                case "R": return "15";
                case "NC-17": return "18";
                case "PG-13": return "12";
                case "G": return "U";
                default: return certification;
            }
        } else if ("de".equals(countryCode)) {
            // Display in German FSK format
            switch (certification.toUpperCase()) {
                // Paired labels share a result, so both the FSK value itself and its closest US
                // rating give the same FSK text.
                case "FSK0":
                case "G": return "FSK0";
                case "FSK6":
                case "PG": return "FSK6";
                case "FSK12":
                case "PG-13": return "FSK12";
                case "FSK16":
                case "R": return "FSK16";
                case "FSK18":
                case "NC-17": return "FSK18";
                default: return certification;
            }
        }
        
        // Default: US MPAA format
        switch (certification.toUpperCase()) {
            case "G": return "G";
            case "PG": return "PG";
            case "PG-13": return "PG-13";
            case "R": return "R";
            case "NC-17": return "NC-17";
            case "U": return "G";
            case "12":
            case "12A":
            case "15": return "PG-13";
            case "18": return "R";
            case "FSK0": return "G";
            case "FSK6": return "PG";
            case "FSK12": return "PG-13";
            case "FSK16":
            case "FSK18": return "R";
            default: return certification;
        }
    }

    private void populateSimilarMovies() {
        // Removes the old cards first, so each call shows only the current list.
        similarMoviesContainer.removeAllViews();

        for (Movie movie : similarMovies) {
            // Inflated with no parent, so the item layout gets no layout params from a container;
            // the params set below provide the width and margin.
            View movieView = getLayoutInflater().inflate(R.layout.item_movie, null);
            
            // Set width for similar movies layout with margin
            float density = getResources().getDisplayMetrics().density;
            // Converts dp to pixels and truncates to an int: at a density of 2.0, the card is 260
            // px wide with a 16 px right margin.
            int width = (int)(130 * density); // 130dp converted to pixels
            int marginRight = (int)(8 * density); // 8dp margin converted to pixels
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, marginRight, 0);
            movieView.setLayoutParams(params);
            
            ImageView poster = movieView.findViewById(R.id.movie_poster);
            TextView title = movieView.findViewById(R.id.movie_title);
            TextView rating = movieView.findViewById(R.id.movie_rating);

            title.setText(movie.getTitle());
            // Rounded to one decimal using the default locale's number format, so 7.46 is shown as
            // "7.5".
            rating.setText(String.format("%.1f", movie.getVoteAverage()));

            // A movie with no poster path gets the placeholder image directly, without a Glide
            // request.
            if (movie.getFullPosterPath() != null) {
                Glide.with(this)
                    .load(movie.getFullPosterPath())
                    .transform(new RoundedCorners(12))
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .into(poster);
            } else {
                poster.setImageResource(R.drawable.ic_movie_placeholder);
            }

            // Open the details of the tapped similar movie
            movieView.setOnClickListener(v -> {
                // Opens a new copy of this screen on top of the current one, so going back returns
                // to this movie.
                Intent intent = new Intent(this, MovieDetailsActivity.class);
                intent.putExtra(EXTRA_MOVIE_ID, movie.getId());
                intent.putExtra(EXTRA_MOVIE_TITLE, movie.getTitle());
                startActivity(intent);
            });

            similarMoviesContainer.addView(movieView);
        }
    }

    private void updateMovieDetailsUI() {
        // Called only from the details callback after a success. This call fills every field that
        // comes from the details, then hides the loading bar.
        if (movieDetails == null) return;

        // Load backdrop
        if (movieDetails.getFullBackdropPath() != null) {
            Glide.with(this)
                .load(movieDetails.getFullBackdropPath())
                .centerCrop()
                .into(backdropImage);
        }

        // Load poster with rounded corners
        if (movieDetails.getFullPosterPath() != null) {
            Glide.with(this)
                .load(movieDetails.getFullPosterPath())
                .transform(new RoundedCorners(16))
                .into(posterImage);
        }

        // Set basic text fields
        titleText.setText(movieDetails.getTitle());
        
        // Enhanced subtitle with year and runtime on same line
        String yearText = "\ud83d\udcc5 " + movieDetails.getReleaseYear();
        // The runtime part is added only when the model gives a non-empty formatted runtime;
        // otherwise the subtitle shows the year alone after its symbol.
        if (!movieDetails.getFormattedRuntime().isEmpty()) {
            yearText += "  \u25cf  \u23f1\ufe0f " + movieDetails.getFormattedRuntime();
        }
        subtitleText.setText(yearText);
        
        // Update certification with loaded data
        updateCertificationUI();
        
        // Enhanced rating display
        ratingText.setText("\u2b50 " + movieDetails.getFormattedRating());
        voteCountText.setText("(" + movieDetails.getVoteCount() + " votes)");
        
        // Set overview and genres
        overviewText.setText(movieDetails.getOverview());
        genresText.setText(movieDetails.getGenresString());
        
        // Update title
        setTitle(movieDetails.getTitle());
        
        // The loading bar is hidden only here and in showError, so it stays visible until the
        // details request succeeds or fails.
        hideLoading();
    }

    private void updateCreditsUI() {
        if (movieCredits == null) return;

        // Set cast
        if (movieCredits.getMainCast() != null && !movieCredits.getMainCast().isEmpty()) {
            StringBuilder castString = new StringBuilder();
            // Shows at most the first five main cast names, separated by commas; three names give
            // "A, B, C".
            for (int i = 0; i < movieCredits.getMainCast().size() && i < 5; i++) {
                if (i > 0) castString.append(", ");
                castString.append(movieCredits.getMainCast().get(i).getName());
            }
            castText.setText(castString.toString());
        } else {
            castText.setText("Not available");
        }

        // Set director
        if (movieCredits.getDirector() != null) {
            directorText.setText(movieCredits.getDirector().getName());
        } else {
            directorText.setText("Not available");
        }
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        // Hides any earlier error, so pressing retry clears the error panel while the new requests
        // run.
        errorLayout.setVisibility(View.GONE);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    private void showError(String message) {
        hideLoading();
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    private void playMovie() {
        // Play, download and the watchlist all need the loaded details; before they arrive, play
        // and download show a message, and the watchlist button does nothing.
        if (movieDetails == null) {
            Toast.makeText(this, "Movie details not loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, LinksActivity.class);
        // These key strings are read by LinksActivity; "movie_id" has the same value as
        // EXTRA_MOVIE_ID.
        intent.putExtra("movie_id", movieId);
        intent.putExtra("movie_title", movieDetails.getTitle());
        intent.putExtra("poster_path", movieDetails.getFullPosterPath());
        intent.putExtra("media_type", "movie");
        if (movieDetails.getImdbId() != null && !movieDetails.getImdbId().isEmpty()) {
            intent.putExtra("imdb_id", movieDetails.getImdbId());
        }
        int year = 0;
        if (movieDetails.getReleaseDate() != null && !movieDetails.getReleaseDate().isEmpty()) {
            try {
                // The year is the first four characters of the release date, so "2019-05-01" gives
                // 2019. A shorter or non-numeric date throws, and the exception is caught and
                // logged, so the year stays 0.
                year = Integer.parseInt(movieDetails.getReleaseDate().substring(0, 4));
            } catch (Exception e) {
                Logger.e(TAG, "Error parsing release year", e);
            }
        }
        intent.putExtra("movie_year", year);
        startActivity(intent);
    }

    private void downloadMovie() {
        if (movieDetails == null) {
            Toast.makeText(this, "Movie details not loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Navigate to LinksActivity with download parameters
        Intent intent = new Intent(this, LinksActivity.class);
        intent.putExtra("movie_id", movieId);
        intent.putExtra("movie_title", movieDetails.getTitle());
        intent.putExtra("poster_path", movieDetails.getFullPosterPath());
        intent.putExtra("media_type", "movie");
        // Adds only this flag to the extras that playMovie sends, so LinksActivity can tell a
        // download from playing the movie.
        intent.putExtra("download_mode", true); // Add download mode flag
        
        // Add additional data if available
        if (movieDetails.getImdbId() != null && !movieDetails.getImdbId().isEmpty()) {
            intent.putExtra("imdb_id", movieDetails.getImdbId());
        }
        int year = 0;
        if (movieDetails.getReleaseDate() != null && !movieDetails.getReleaseDate().isEmpty()) {
            try {
                year = Integer.parseInt(movieDetails.getReleaseDate().substring(0, 4));
            } catch (Exception e) {
                Logger.e(TAG, "Error parsing release year", e);
            }
        }
        intent.putExtra("movie_year", year);
        
        startActivity(intent);
    }

    private void toggleWatchlist() {
        if (movieDetails == null) return;

        if (isInWatchlist) {
            // Remove from watchlist
            if (watchlistSyncManager.removeMovieFromWatchlist(movieId)) {
                isInWatchlist = false;
                updateWatchlistButton();
                Toast.makeText(this, "Removed from watchlist", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Failed to remove from watchlist", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Add to watchlist
            Movie movie = convertToMovie(movieDetails);
            if (watchlistSyncManager.addMovieToWatchlist(movie)) {
                isInWatchlist = true;
                updateWatchlistButton();
                Toast.makeText(this, "Added to watchlist", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Failed to add to watchlist", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateWatchlistButton() {
        if (isInWatchlist) {
            // Each watchlist state has its own label prefix, while the button text stays the same.
            watchlistButton.setText("\ud83d\udc9c Watchlist");
        } else {
            watchlistButton.setText("\ud83e\ude75 Watchlist");
        }
    }

    private Movie convertToMovie(MovieDetails details) {
        Movie movie = new Movie();
        movie.setId(details.getId());
        movie.setTitle(details.getTitle());
        movie.setOverview(details.getOverview());
        // Copies the raw poster and backdrop paths, not the full URLs used for display in this
        // screen.
        movie.setPosterPath(details.getPosterPath());
        movie.setBackdropPath(details.getBackdropPath());
        movie.setReleaseDate(details.getReleaseDate());
        movie.setVoteAverage(details.getVoteAverage());
        movie.setVoteCount(details.getVoteCount());
        movie.setAdult(details.isAdult());
        movie.setPopularity(details.getPopularity());
        return movie;
    }

    /**
     * Estimates an MPAA-style certification from the movie's adult flag and genres.
     */
    private String getCertificationForMovie(MovieDetails movie) {
        // The checks run in order and the first match wins, using substring matches on the
        // lower-cased genre string. For example, "Animation, Action" gives "PG" because family and
        // animation are checked before action, and "Horror, Thriller" gives "PG-13" because
        // thriller is checked before horror.
        if (movie.isAdult()) {
            return "R"; // Adult movies are R rated
        }
        
        // PG: Family-friendly movies
        String genres = movie.getGenresString().toLowerCase();
        if (genres.contains("family") || genres.contains("animation")) {
            return "PG"; // PG for family/animation movies
        }
        
        // PG-13: Movies with moderate content
        if (genres.contains("action") || genres.contains("thriller") || 
            genres.contains("crime") || genres.contains("war")) {
            return "PG-13"; // PG-13 for action/thriller/crime/war movies
        }
        
        // R: Movies with mature themes
        if (genres.contains("horror")) {
            return "R"; // R for horror movies
        }
        
        // Default for most other movies
        return "PG-13";
    }
}
