/*
 * Binds the activity_movie_details layout, whose root is a ScrollView, to typed, final fields.
 * Either inflate overload builds the tree and passes its root to bind, and bind can also be called
 * directly on an existing tree. bind performs 21 ID lookups in a fixed order and constructs the
 * binding only if every one succeeds. The first missing ID ends the lookups and is reported in a
 * NullPointerException, so a returned binding never contains null views.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

/**
 * Every field is final and set once by the private constructor, and bind is the only code that
 * calls it.
 */
public final class ActivityMovieDetailsBinding implements ViewBinding {
  /**
   * The root passed to bind. It is cast to ScrollView only after all 21 lookups succeed, so a root
   * of another class fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView movieCast;

  @NonNull
  public final TextView movieCertification;

  @NonNull
  public final TextView movieDirector;

  @NonNull
  public final TextView movieGenres;

  @NonNull
  public final TextView movieOverview;

  @NonNull
  public final ImageView moviePoster;

  @NonNull
  public final TextView movieRating;

  @NonNull
  public final TextView movieSubtitle;

  @NonNull
  public final TextView movieTitle;

  @NonNull
  public final TextView movieVoteCount;

  @NonNull
  public final Button playButton;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final LinearLayout similarMoviesContainer;

  @NonNull
  public final Button watchlistButton;

  /**
   * The parameter order must match the one call in bind. Thirteen parameters are TextViews and
   * four are Buttons, so swapping two of the same type would compile and silently bind the wrong
   * view.
   */
  private ActivityMovieDetailsBinding(@NonNull ScrollView rootView, @NonNull Button backButton,
      @NonNull ImageView backgroundImage, @NonNull Button downloadButton,
      @NonNull LinearLayout errorLayout, @NonNull TextView errorText,
      @NonNull LinearLayout loadingLayout, @NonNull ProgressBar loadingProgress,
      @NonNull TextView movieCast, @NonNull TextView movieCertification,
      @NonNull TextView movieDirector, @NonNull TextView movieGenres,
      @NonNull TextView movieOverview, @NonNull ImageView moviePoster,
      @NonNull TextView movieRating, @NonNull TextView movieSubtitle,
      @NonNull TextView movieTitle, @NonNull TextView movieVoteCount, @NonNull Button playButton,
      @NonNull Button retryButton, @NonNull LinearLayout similarMoviesContainer,
      @NonNull Button watchlistButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundImage = backgroundImage;
    this.downloadButton = downloadButton;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.loadingLayout = loadingLayout;
    this.loadingProgress = loadingProgress;
    this.movieCast = movieCast;
    this.movieCertification = movieCertification;
    this.movieDirector = movieDirector;
    this.movieGenres = movieGenres;
    this.movieOverview = movieOverview;
    this.moviePoster = moviePoster;
    this.movieRating = movieRating;
    this.movieSubtitle = movieSubtitle;
    this.movieTitle = movieTitle;
    this.movieVoteCount = movieVoteCount;
    this.playButton = playButton;
    this.retryButton = retryButton;
    this.similarMoviesContainer = similarMoviesContainer;
    this.watchlistButton = watchlistButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same root instance that was given to bind, whose tree contains all views held in
    // the public fields.
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and without attaching, so layout params on the layout's root are
    // not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and parent only supplies the root's layout
    // params. Attaching happens by hand below so that bind receives the layout's own root instead
    // of the parent that an attaching inflate returns.
    View root = inflater.inflate(R.layout.activity_movie_details, parent, false);
    // If this flag is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Layout problems surface here as the exception that bind throws.
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailsBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break it still holds the ID of the view that could
    // not be found.
    int id;
    // Each lookup that yields null breaks out of this labeled block, skipping the remaining
    // lookups and the constructor. Example: if the first 18 lookups succeed but retry_button is
    // missing, id stays at R.id.retry_button, the similar_movies_container and watchlist_button
    // lookups never run, and the exception names the retry_button resource.
    missingId: {
      id = R.id.back_button;
      // findChildViewById searches the views beneath rootView and casts its result to the local's
      // type. A view with this ID but another class throws ClassCastException instead of breaking
      // out.
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.background_image;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.download_button;
      Button downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.error_layout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.movie_cast;
      TextView movieCast = ViewBindings.findChildViewById(rootView, id);
      if (movieCast == null) {
        break missingId;
      }

      id = R.id.movie_certification;
      TextView movieCertification = ViewBindings.findChildViewById(rootView, id);
      if (movieCertification == null) {
        break missingId;
      }

      id = R.id.movie_director;
      TextView movieDirector = ViewBindings.findChildViewById(rootView, id);
      if (movieDirector == null) {
        break missingId;
      }

      id = R.id.movie_genres;
      TextView movieGenres = ViewBindings.findChildViewById(rootView, id);
      if (movieGenres == null) {
        break missingId;
      }

      id = R.id.movie_overview;
      TextView movieOverview = ViewBindings.findChildViewById(rootView, id);
      if (movieOverview == null) {
        break missingId;
      }

      id = R.id.movie_poster;
      ImageView moviePoster = ViewBindings.findChildViewById(rootView, id);
      if (moviePoster == null) {
        break missingId;
      }

      id = R.id.movie_rating;
      TextView movieRating = ViewBindings.findChildViewById(rootView, id);
      if (movieRating == null) {
        break missingId;
      }

      id = R.id.movie_subtitle;
      TextView movieSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitle == null) {
        break missingId;
      }

      id = R.id.movie_title;
      TextView movieTitle = ViewBindings.findChildViewById(rootView, id);
      if (movieTitle == null) {
        break missingId;
      }

      id = R.id.movie_vote_count;
      TextView movieVoteCount = ViewBindings.findChildViewById(rootView, id);
      if (movieVoteCount == null) {
        break missingId;
      }

      id = R.id.play_button;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.similar_movies_container;
      LinearLayout similarMoviesContainer = ViewBindings.findChildViewById(rootView, id);
      if (similarMoviesContainer == null) {
        break missingId;
      }

      id = R.id.watchlist_button;
      Button watchlistButton = ViewBindings.findChildViewById(rootView, id);
      if (watchlistButton == null) {
        break missingId;
      }

      // Reached only when all 21 lookups returned a view. The cast of rootView to ScrollView is
      // the final check before the binding is built.
      return new ActivityMovieDetailsBinding((ScrollView) rootView, backButton, backgroundImage,
          downloadButton, errorLayout, errorText, loadingLayout, loadingProgress, movieCast,
          movieCertification, movieDirector, movieGenres, movieOverview, moviePoster, movieRating,
          movieSubtitle, movieTitle, movieVoteCount, playButton, retryButton,
          similarMoviesContainer, watchlistButton);
    }
    // Converts the numeric ID left in id into its full resource name, so the message shows which
    // view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null ensures callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
