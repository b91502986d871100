/*
 * Binds the activity_game_details layout to typed, final fields whose root is a ScrollView. The
 * inflate overloads create the view tree and pass its root to bind, or a caller can call bind on a
 * tree it already has. bind looks up 16 views by ID in a fixed order and builds the binding only
 * if all are present. Otherwise it throws at the first missing ID, so a returned binding never
 * holds null views.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * Each field is final and assigned once by the private constructor, which only bind calls.
 */
public final class ActivityGameDetailsBinding implements ViewBinding {
  /**
   * The root given to bind. It is cast to ScrollView only after every lookup succeeds, so a root
   * of another class throws ClassCastException at that point.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button backButton;

  /**
   * Declared as a plain View, so its lookup accepts whatever view class carries this ID. The other
   * fields' lookups require their exact declared types.
   */
  @NonNull
  public final View backgroundGradient;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final LinearLayout downloadProgressLayout;

  @NonNull
  public final TextView downloadProgressText;

  @NonNull
  public final TextView downloadStatus;

  @NonNull
  public final ImageView gameCover;

  @NonNull
  public final TextView gameDescription;

  @NonNull
  public final TextView gameFilename;

  @NonNull
  public final TextView gamePlatform;

  @NonNull
  public final TextView gameSize;

  @NonNull
  public final TextView gameTitle;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final Button playButton;

  /**
   * The arguments must arrive in the same order as in the call in bind. Several share the types
   * TextView or Button, so a swap would compile and bind the wrong view.
   */
  private ActivityGameDetailsBinding(@NonNull ScrollView rootView, @NonNull Button backButton,
      @NonNull View backgroundGradient, @NonNull ImageView backgroundImage,
      @NonNull Button downloadButton, @NonNull ProgressBar downloadProgress,
      @NonNull LinearLayout downloadProgressLayout, @NonNull TextView downloadProgressText,
      @NonNull TextView downloadStatus, @NonNull ImageView gameCover,
      @NonNull TextView gameDescription, @NonNull TextView gameFilename,
      @NonNull TextView gamePlatform, @NonNull TextView gameSize, @NonNull TextView gameTitle,
      @NonNull FrameLayout loadingOverlay, @NonNull Button playButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundGradient = backgroundGradient;
    this.backgroundImage = backgroundImage;
    this.downloadButton = downloadButton;
    this.downloadProgress = downloadProgress;
    this.downloadProgressLayout = downloadProgressLayout;
    this.downloadProgressText = downloadProgressText;
    this.downloadStatus = downloadStatus;
    this.gameCover = gameCover;
    this.gameDescription = gameDescription;
    this.gameFilename = gameFilename;
    this.gamePlatform = gamePlatform;
    this.gameSize = gameSize;
    this.gameTitle = gameTitle;
    this.loadingOverlay = loadingOverlay;
    this.playButton = playButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same instance handed to bind, whose tree contains every view in the public
    // fields.
    return rootView;
  }

  @NonNull
  public static ActivityGameDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so layout params declared on the layout's root are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGameDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always switched off here. parent, when present, only supplies the root's layout
    // params, which ensures bind gets the layout's own root and not the parent that an attaching
    // inflate would return.
    View root = inflater.inflate(R.layout.activity_game_details, parent, false);
    // When this flag is true, parent must not be null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGameDetailsBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it still holds the ID of the view that was not
    // found.
    int id;
    // A null result from any lookup breaks out of this labeled block, skipping the later lookups
    // and the constructor. Example: if back_button is found but background_gradient is not, id
    // stays at R.id.background_gradient, the 14 remaining IDs are never searched, and the
    // exception names that resource.
    missingId: {
      id = R.id.back_button;
      // findChildViewById looks among the views below rootView and casts to the local's type. A
      // view with this ID but the wrong class throws ClassCastException rather than breaking out.
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.background_gradient;
      View backgroundGradient = ViewBindings.findChildViewById(rootView, id);
      if (backgroundGradient == null) {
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

      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.download_progress_layout;
      LinearLayout downloadProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressLayout == null) {
        break missingId;
      }

      id = R.id.download_progress_text;
      TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressText == null) {
        break missingId;
      }

      id = R.id.download_status;
      TextView downloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatus == null) {
        break missingId;
      }

      id = R.id.game_cover;
      ImageView gameCover = ViewBindings.findChildViewById(rootView, id);
      if (gameCover == null) {
        break missingId;
      }

      id = R.id.game_description;
      TextView gameDescription = ViewBindings.findChildViewById(rootView, id);
      if (gameDescription == null) {
        break missingId;
      }

      id = R.id.game_filename;
      TextView gameFilename = ViewBindings.findChildViewById(rootView, id);
      if (gameFilename == null) {
        break missingId;
      }

      id = R.id.game_platform;
      TextView gamePlatform = ViewBindings.findChildViewById(rootView, id);
      if (gamePlatform == null) {
        break missingId;
      }

      id = R.id.game_size;
      TextView gameSize = ViewBindings.findChildViewById(rootView, id);
      if (gameSize == null) {
        break missingId;
      }

      id = R.id.game_title;
      TextView gameTitle = ViewBindings.findChildViewById(rootView, id);
      if (gameTitle == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.play_button;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      // Runs only when all 16 lookups returned a view.
      return new ActivityGameDetailsBinding((ScrollView) rootView, backButton, backgroundGradient,
          backgroundImage, downloadButton, downloadProgress, downloadProgressLayout,
          downloadProgressText, downloadStatus, gameCover, gameDescription, gameFilename,
          gamePlatform, gameSize, gameTitle, loadingOverlay, playButton);
    }
    // Resolves the ID left in id to its resource name, so the message identifies the missing view
    // by name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null guarantees that no partly filled binding escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
