/*
 * Gives typed access to the 21 required child views of the layout activity_adult_details, with the
 * ScrollView at its top as the root. Callers either call inflate, which builds the view tree and
 * passes it to bind, or pass an existing tree straight to bind. bind looks up every child by
 * resource ID, stopping at the first one that is absent. It builds the object only when all
 * lookups succeed, so every public field is non-null for any instance that exists.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

/**
 * The constructor is private, so bind is the only way an instance is created, and its lookups come
 * before any field is set.
 */
public final class ActivityAdultDetailsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. Its type is ScrollView because bind casts the root it is
   * given to that type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and is set once by the constructor. A caller can use any of them
   * without a null check, because bind throws before construction if any view is absent.
   */
  @NonNull
  public final Button backButton;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final TextView detailDate;

  @NonNull
  public final TextView detailDuration;

  @NonNull
  public final TextView detailRating;

  @NonNull
  public final TextView detailViews;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final LinearLayout thumbsContainer;

  @NonNull
  public final TextView videoDate;

  @NonNull
  public final TextView videoDuration;

  @NonNull
  public final TextView videoKeywords;

  @NonNull
  public final ImageView videoPoster;

  @NonNull
  public final TextView videoRating;

  @NonNull
  public final TextView videoTitle;

  @NonNull
  public final TextView videoViews;

  @NonNull
  public final Button watchButton;

  @NonNull
  public final Button watchlistButton;

  /**
   * Stores the references and does nothing else. The non-null guarantee comes entirely from the
   * checks in bind.
   */
  private ActivityAdultDetailsBinding(@NonNull ScrollView rootView, @NonNull Button backButton,
      @NonNull ImageView backgroundImage, @NonNull TextView detailDate,
      @NonNull TextView detailDuration, @NonNull TextView detailRating,
      @NonNull TextView detailViews, @NonNull Button downloadButton,
      @NonNull LinearLayout errorLayout, @NonNull TextView errorText,
      @NonNull LinearLayout loadingLayout, @NonNull Button retryButton,
      @NonNull LinearLayout thumbsContainer, @NonNull TextView videoDate,
      @NonNull TextView videoDuration, @NonNull TextView videoKeywords,
      @NonNull ImageView videoPoster, @NonNull TextView videoRating, @NonNull TextView videoTitle,
      @NonNull TextView videoViews, @NonNull Button watchButton, @NonNull Button watchlistButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundImage = backgroundImage;
    this.detailDate = detailDate;
    this.detailDuration = detailDuration;
    this.detailRating = detailRating;
    this.detailViews = detailViews;
    this.downloadButton = downloadButton;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.loadingLayout = loadingLayout;
    this.retryButton = retryButton;
    this.thumbsContainer = thumbsContainer;
    this.videoDate = videoDate;
    this.videoDuration = videoDuration;
    this.videoKeywords = videoKeywords;
    this.videoPoster = videoPoster;
    this.videoRating = videoRating;
    this.videoTitle = videoTitle;
    this.videoViews = videoViews;
    this.watchButton = watchButton;
    this.watchlistButton = watchlistButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated with no parent, so attributes on the XML root that depend on a
   * container are not resolved against one.
   */
  @NonNull
  public static ActivityAdultDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdultDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout's own root rather than the
    // parent. The parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_adult_details, parent, false);
    // A true flag requires a non-null parent, because the next line calls parent.addView. The view
    // is added before bind runs, so a missing-view failure leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdultDetailsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource ID.
    int id;
    // Every step assigns id before it searches. When a break leaves this block, id therefore still
    // holds the ID that was not found. The success path returns from inside the block, so the code
    // after it runs only after a break.
    missingId: {
      id = R.id.back_button;
      // findChildViewById searches the root's descendants and returns null when none has the ID.
      // The result is cast to the declared type, so a view of another class with this ID fails
      // with a ClassCastException instead.
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.background_image;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.detail_date;
      TextView detailDate = ViewBindings.findChildViewById(rootView, id);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detail_duration;
      TextView detailDuration = ViewBindings.findChildViewById(rootView, id);
      if (detailDuration == null) {
        break missingId;
      }

      id = R.id.detail_rating;
      TextView detailRating = ViewBindings.findChildViewById(rootView, id);
      if (detailRating == null) {
        break missingId;
      }

      id = R.id.detail_views;
      TextView detailViews = ViewBindings.findChildViewById(rootView, id);
      if (detailViews == null) {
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

      // Example: if the layout had no retry_button, the first ten lookups (back_button through
      // loading_layout) would succeed and this one would return null. id would then be
      // R.id.retry_button when the block exits, and that name would appear in the exception.
      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.thumbs_container;
      LinearLayout thumbsContainer = ViewBindings.findChildViewById(rootView, id);
      if (thumbsContainer == null) {
        break missingId;
      }

      id = R.id.video_date;
      TextView videoDate = ViewBindings.findChildViewById(rootView, id);
      if (videoDate == null) {
        break missingId;
      }

      id = R.id.video_duration;
      TextView videoDuration = ViewBindings.findChildViewById(rootView, id);
      if (videoDuration == null) {
        break missingId;
      }

      id = R.id.video_keywords;
      TextView videoKeywords = ViewBindings.findChildViewById(rootView, id);
      if (videoKeywords == null) {
        break missingId;
      }

      id = R.id.video_poster;
      ImageView videoPoster = ViewBindings.findChildViewById(rootView, id);
      if (videoPoster == null) {
        break missingId;
      }

      id = R.id.video_rating;
      TextView videoRating = ViewBindings.findChildViewById(rootView, id);
      if (videoRating == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      id = R.id.video_views;
      TextView videoViews = ViewBindings.findChildViewById(rootView, id);
      if (videoViews == null) {
        break missingId;
      }

      id = R.id.watch_button;
      Button watchButton = ViewBindings.findChildViewById(rootView, id);
      if (watchButton == null) {
        break missingId;
      }

      id = R.id.watchlist_button;
      Button watchlistButton = ViewBindings.findChildViewById(rootView, id);
      if (watchlistButton == null) {
        break missingId;
      }

      // Runs only after all 21 children are found. A layout whose root is not a ScrollView still
      // fails here, on the cast.
      return new ActivityAdultDetailsBinding((ScrollView) rootView, backButton, backgroundImage,
          detailDate, detailDuration, detailRating, detailViews, downloadButton, errorLayout,
          errorText, loadingLayout, retryButton, thumbsContainer, videoDate, videoDuration,
          videoKeywords, videoPoster, videoRating, videoTitle, videoViews, watchButton,
          watchlistButton);
    }
    // Turns the numeric ID into its full package:type/name resource name for the message. The
    // lookups run in alphabetical order of ID name, so when several views are absent, the first of
    // them in that order is the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
