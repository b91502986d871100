/*
 * Gives typed, non-null access to the views of the activity_tv_show_details layout. Callers get an
 * instance from inflate, which inflates the layout and passes its root to bind, or by calling bind
 * on a root view they already have. bind looks up each of the 21 child views by id in a fixed
 * order and stops at the first one it cannot find, throwing a NullPointerException that names that
 * id. Otherwise it passes the root and every found view to the private constructor, so a binding
 * never holds a missing view. The root itself must be a ScrollView, because bind casts it to one.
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
 * Holds one final reference per required view, each set once in the constructor; callers read the
 * public fields directly instead of searching the view tree themselves.
 */
public final class ActivityTvShowDetailsBinding implements ViewBinding {
  /**
   * The view that bind received, kept private and exposed only through getRoot with its ScrollView
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final Button btnDownload;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final Button btnWatchlist;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final LinearLayout similarTvShowsContainer;

  @NonNull
  public final TextView tvShowCast;

  @NonNull
  public final TextView tvShowCertification;

  @NonNull
  public final TextView tvShowCreator;

  @NonNull
  public final TextView tvShowGenres;

  @NonNull
  public final TextView tvShowOverview;

  @NonNull
  public final ImageView tvShowPoster;

  @NonNull
  public final TextView tvShowRating;

  @NonNull
  public final TextView tvShowSubtitle;

  @NonNull
  public final TextView tvShowTitle;

  @NonNull
  public final TextView tvShowVoteCount;

  /**
   * Private, so instances come only from bind, which has already checked that none of these views
   * is null.
   */
  private ActivityTvShowDetailsBinding(@NonNull ScrollView rootView, @NonNull Button backButton,
      @NonNull ImageView backgroundImage, @NonNull Button btnDownload, @NonNull Button btnPlay,
      @NonNull Button btnWatchlist, @NonNull LinearLayout errorLayout,
      @NonNull TextView errorText, @NonNull LinearLayout loadingLayout,
      @NonNull ProgressBar loadingProgress, @NonNull Button retryButton,
      @NonNull LinearLayout similarTvShowsContainer, @NonNull TextView tvShowCast,
      @NonNull TextView tvShowCertification, @NonNull TextView tvShowCreator,
      @NonNull TextView tvShowGenres, @NonNull TextView tvShowOverview,
      @NonNull ImageView tvShowPoster, @NonNull TextView tvShowRating,
      @NonNull TextView tvShowSubtitle, @NonNull TextView tvShowTitle,
      @NonNull TextView tvShowVoteCount) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundImage = backgroundImage;
    this.btnDownload = btnDownload;
    this.btnPlay = btnPlay;
    this.btnWatchlist = btnWatchlist;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.loadingLayout = loadingLayout;
    this.loadingProgress = loadingProgress;
    this.retryButton = retryButton;
    this.similarTvShowsContainer = similarTvShowsContainer;
    this.tvShowCast = tvShowCast;
    this.tvShowCertification = tvShowCertification;
    this.tvShowCreator = tvShowCreator;
    this.tvShowGenres = tvShowGenres;
    this.tvShowOverview = tvShowOverview;
    this.tvShowPoster = tvShowPoster;
    this.tvShowRating = tvShowRating;
    this.tvShowSubtitle = tvShowSubtitle;
    this.tvShowTitle = tvShowTitle;
    this.tvShowVoteCount = tvShowVoteCount;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received; it has a parent only if attachToParent was
    // true or the caller has added it somewhere.
    return rootView;
  }

  @NonNull
  public static ActivityTvShowDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the root gets no parent layout parameters and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvShowDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater uses parent only to build the root's layout
    // parameters and returns the layout root itself; with true it would return parent, and bind
    // would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_tv_show_details, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the exception is thrown with the layout
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTvShowDetailsBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    // The lookups run in this order, so when several views are missing only the first in this
    // sequence is reported; reordering them changes which id appears in the message.
    missingId: {
      id = R.id.back_button;
      // findChildViewById returns null when no view under rootView has this id; its return type is
      // inferred from the variable, so a view of another class with this id causes a
      // ClassCastException instead of a break.
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.background_image;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.btn_download;
      Button btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_play;
      Button btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_watchlist;
      Button btnWatchlist = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchlist == null) {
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
      // R.id.loading_progress is the same constant that FragmentDownloadsBinding looks up; each
      // lookup is limited to its own root view, so the two layouts do not interfere.
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.similar_tv_shows_container;
      LinearLayout similarTvShowsContainer = ViewBindings.findChildViewById(rootView, id);
      if (similarTvShowsContainer == null) {
        break missingId;
      }

      id = R.id.tv_show_cast;
      TextView tvShowCast = ViewBindings.findChildViewById(rootView, id);
      if (tvShowCast == null) {
        break missingId;
      }

      id = R.id.tv_show_certification;
      TextView tvShowCertification = ViewBindings.findChildViewById(rootView, id);
      if (tvShowCertification == null) {
        break missingId;
      }

      id = R.id.tv_show_creator;
      TextView tvShowCreator = ViewBindings.findChildViewById(rootView, id);
      if (tvShowCreator == null) {
        break missingId;
      }

      id = R.id.tv_show_genres;
      TextView tvShowGenres = ViewBindings.findChildViewById(rootView, id);
      if (tvShowGenres == null) {
        break missingId;
      }

      id = R.id.tv_show_overview;
      TextView tvShowOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvShowOverview == null) {
        break missingId;
      }

      id = R.id.tv_show_poster;
      ImageView tvShowPoster = ViewBindings.findChildViewById(rootView, id);
      if (tvShowPoster == null) {
        break missingId;
      }

      id = R.id.tv_show_rating;
      TextView tvShowRating = ViewBindings.findChildViewById(rootView, id);
      if (tvShowRating == null) {
        break missingId;
      }

      id = R.id.tv_show_subtitle;
      TextView tvShowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvShowSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_show_title;
      TextView tvShowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvShowTitle == null) {
        break missingId;
      }

      id = R.id.tv_show_vote_count;
      TextView tvShowVoteCount = ViewBindings.findChildViewById(rootView, id);
      if (tvShowVoteCount == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type throws a
      // ClassCastException here even after every child was found.
      return new ActivityTvShowDetailsBinding((ScrollView) rootView, backButton, backgroundImage,
          btnDownload, btnPlay, btnWatchlist, errorLayout, errorText, loadingLayout, loadingProgress,
          retryButton, similarTvShowsContainer, tvShowCast, tvShowCertification, tvShowCreator,
          tvShowGenres, tvShowOverview, tvShowPoster, tvShowRating, tvShowSubtitle, tvShowTitle,
          tvShowVoteCount);
    }
    // Reached only through a break; getResourceName turns the int into the package:type/entry
    // form, such as com.app.mlounge:id/back_button when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    // concat appends that name to the fixed prefix, giving for example Missing required view with
    // ID: com.app.mlounge:id/back_button.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
