/*
 * Binds the layout activity_anime_details to a typed object holding its ScrollView root and 25
 * required descendants. inflate creates the tree detached from any parent, optionally adds it to a
 * parent, and always finishes by calling bind. bind resolves each ID in a fixed sequence inside a
 * labelled block and breaks out at the first miss. It then reports that ID in an exception, so a
 * partially bound object is never returned.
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
 * Instances come only from bind through the private constructor. Code holding a binding can rely
 * on every field referring to a real view in the inflated tree.
 */
public final class ActivityAnimeDetailsBinding implements ViewBinding {
  /**
   * The private root is returned by getRoot. bind casts the incoming view to ScrollView, so the
   * layout's top element has to be one.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * None of the public fields can be null or reassigned after construction. A field whose view is
   * absent from the layout prevents construction altogether instead of leaving a null.
   */
  @NonNull
  public final TextView animeAired;

  @NonNull
  public final TextView animeCast;

  @NonNull
  public final TextView animeDescription;

  @NonNull
  public final TextView animeGenres;

  @NonNull
  public final TextView animeJapaneseTitle;

  @NonNull
  public final TextView animeMalScore;

  @NonNull
  public final ImageView animePoster;

  @NonNull
  public final TextView animeProducers;

  @NonNull
  public final TextView animeQuality;

  @NonNull
  public final TextView animeRating;

  @NonNull
  public final TextView animeStatus;

  @NonNull
  public final TextView animeStudios;

  @NonNull
  public final TextView animeSubtitle;

  @NonNull
  public final TextView animeTitle;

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

  /**
   * loadingProgress is the only ProgressBar here. Its view in the layout must be that class, or
   * the typed lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final LinearLayout recommendedAnimeContainer;

  @NonNull
  public final Button retryButton;

  /**
   * The argument order matches the declaration order of the fields. The constructor only copies
   * references and checks nothing itself.
   */
  private ActivityAnimeDetailsBinding(@NonNull ScrollView rootView, @NonNull TextView animeAired,
      @NonNull TextView animeCast, @NonNull TextView animeDescription,
      @NonNull TextView animeGenres, @NonNull TextView animeJapaneseTitle,
      @NonNull TextView animeMalScore, @NonNull ImageView animePoster,
      @NonNull TextView animeProducers, @NonNull TextView animeQuality,
      @NonNull TextView animeRating, @NonNull TextView animeStatus, @NonNull TextView animeStudios,
      @NonNull TextView animeSubtitle, @NonNull TextView animeTitle, @NonNull Button backButton,
      @NonNull ImageView backgroundImage, @NonNull Button btnDownload, @NonNull Button btnPlay,
      @NonNull Button btnWatchlist, @NonNull LinearLayout errorLayout,
      @NonNull TextView errorText, @NonNull LinearLayout loadingLayout,
      @NonNull ProgressBar loadingProgress, @NonNull LinearLayout recommendedAnimeContainer,
      @NonNull Button retryButton) {
    this.rootView = rootView;
    this.animeAired = animeAired;
    this.animeCast = animeCast;
    this.animeDescription = animeDescription;
    this.animeGenres = animeGenres;
    this.animeJapaneseTitle = animeJapaneseTitle;
    this.animeMalScore = animeMalScore;
    this.animePoster = animePoster;
    this.animeProducers = animeProducers;
    this.animeQuality = animeQuality;
    this.animeRating = animeRating;
    this.animeStatus = animeStatus;
    this.animeStudios = animeStudios;
    this.animeSubtitle = animeSubtitle;
    this.animeTitle = animeTitle;
    this.backButton = backButton;
    this.backgroundImage = backgroundImage;
    this.btnDownload = btnDownload;
    this.btnPlay = btnPlay;
    this.btnWatchlist = btnWatchlist;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.loadingLayout = loadingLayout;
    this.loadingProgress = loadingProgress;
    this.recommendedAnimeContainer = recommendedAnimeContainer;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and attachment off. The caller decides where
   * the returned root goes, typically through getRoot.
   */
  @NonNull
  public static ActivityAnimeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAnimeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given. This makes inflate return the layout root
    // that bind expects; with true it would return the parent instead.
    View root = inflater.inflate(R.layout.activity_anime_details, parent, false);
    // Attaching is a separate step and needs a non-null parent, since addView is called on it
    // directly. The view is attached before bind, so a bind failure leaves it in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAnimeDetailsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource ID.
    int id;
    // Leaving this block by break is the only way to reach the code after it, because a successful
    // run returns inside. id holds the resource last searched for, which is the one that was
    // missing.
    missingId: {
      id = R.id.anime_aired;
      // Searches the root's descendants for the ID and yields null when nothing matches. A
      // matching view of a different class throws a ClassCastException at this assignment rather
      // than breaking out.
      TextView animeAired = ViewBindings.findChildViewById(rootView, id);
      if (animeAired == null) {
        break missingId;
      }

      id = R.id.anime_cast;
      TextView animeCast = ViewBindings.findChildViewById(rootView, id);
      if (animeCast == null) {
        break missingId;
      }

      id = R.id.anime_description;
      TextView animeDescription = ViewBindings.findChildViewById(rootView, id);
      if (animeDescription == null) {
        break missingId;
      }

      id = R.id.anime_genres;
      TextView animeGenres = ViewBindings.findChildViewById(rootView, id);
      if (animeGenres == null) {
        break missingId;
      }

      id = R.id.anime_japanese_title;
      TextView animeJapaneseTitle = ViewBindings.findChildViewById(rootView, id);
      if (animeJapaneseTitle == null) {
        break missingId;
      }

      id = R.id.anime_mal_score;
      TextView animeMalScore = ViewBindings.findChildViewById(rootView, id);
      if (animeMalScore == null) {
        break missingId;
      }

      // Example: if anime_poster were missing, the six lookups from anime_aired to anime_mal_score
      // would succeed and this one would return null. The break leaves id as R.id.anime_poster,
      // and the message names that resource.
      id = R.id.anime_poster;
      ImageView animePoster = ViewBindings.findChildViewById(rootView, id);
      if (animePoster == null) {
        break missingId;
      }

      id = R.id.anime_producers;
      TextView animeProducers = ViewBindings.findChildViewById(rootView, id);
      if (animeProducers == null) {
        break missingId;
      }

      id = R.id.anime_quality;
      TextView animeQuality = ViewBindings.findChildViewById(rootView, id);
      if (animeQuality == null) {
        break missingId;
      }

      id = R.id.anime_rating;
      TextView animeRating = ViewBindings.findChildViewById(rootView, id);
      if (animeRating == null) {
        break missingId;
      }

      id = R.id.anime_status;
      TextView animeStatus = ViewBindings.findChildViewById(rootView, id);
      if (animeStatus == null) {
        break missingId;
      }

      id = R.id.anime_studios;
      TextView animeStudios = ViewBindings.findChildViewById(rootView, id);
      if (animeStudios == null) {
        break missingId;
      }

      id = R.id.anime_subtitle;
      TextView animeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (animeSubtitle == null) {
        break missingId;
      }

      id = R.id.anime_title;
      TextView animeTitle = ViewBindings.findChildViewById(rootView, id);
      if (animeTitle == null) {
        break missingId;
      }

      id = R.id.back_button;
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
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.recommended_anime_container;
      LinearLayout recommendedAnimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (recommendedAnimeContainer == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // Reached only when all 25 lookups have returned views. The root cast still throws if the
      // layout's top element is not a ScrollView.
      return new ActivityAnimeDetailsBinding((ScrollView) rootView, animeAired, animeCast,
          animeDescription, animeGenres, animeJapaneseTitle, animeMalScore, animePoster,
          animeProducers, animeQuality, animeRating, animeStatus, animeStudios, animeSubtitle,
          animeTitle, backButton, backgroundImage, btnDownload, btnPlay, btnWatchlist, errorLayout,
          errorText, loadingLayout, loadingProgress, recommendedAnimeContainer, retryButton);
    }
    // Converts the numeric ID into its package:type/name form so the message is readable. The
    // checks run in alphabetical order of ID name, so with several views absent, the earliest in
    // that order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws a NullPointerException as soon as the layout and the binding disagree. The failure
    // shows up in bind rather than later, when a field would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
