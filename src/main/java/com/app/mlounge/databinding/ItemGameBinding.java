/*
 * Binds the item_game layout, whose LinearLayout root contains two image views and two text views.
 * inflate builds the tree and passes its root to bind. bind searches below that root for each of
 * the four ids in order and throws a NullPointerException naming the first missing one. The fifth
 * field, movieItem, is the root itself rather than a looked-up child.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class ItemGameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView downloadedIcon;

  @NonNull
  public final ImageView gameCover;

  @NonNull
  public final TextView gamePlatform;

  @NonNull
  public final TextView gameTitle;

  /**
   * Holds the same object as rootView, so movieItem and getRoot always return one view.
   */
  @NonNull
  public final LinearLayout movieItem;

  /**
   * Reached only from bind once all four children exist, so no field is null.
   */
  private ItemGameBinding(@NonNull LinearLayout rootView, @NonNull ImageView downloadedIcon,
      @NonNull ImageView gameCover, @NonNull TextView gamePlatform, @NonNull TextView gameTitle,
      @NonNull LinearLayout movieItem) {
    this.rootView = rootView;
    this.downloadedIcon = downloadedIcon;
    this.gameCover = gameCover;
    this.gamePlatform = gamePlatform;
    this.gameTitle = gameTitle;
    this.movieItem = movieItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout root. It is added to the parent only on
    // request, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_game, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGameBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The id is recorded before each lookup so a break reports the right one, checking
      // downloaded_icon, game_cover, game_platform and game_title in that order.
      id = R.id.downloaded_icon;
      ImageView downloadedIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadedIcon == null) {
        break missingId;
      }

      id = R.id.game_cover;
      ImageView gameCover = ViewBindings.findChildViewById(rootView, id);
      if (gameCover == null) {
        break missingId;
      }

      id = R.id.game_platform;
      TextView gamePlatform = ViewBindings.findChildViewById(rootView, id);
      if (gamePlatform == null) {
        break missingId;
      }

      id = R.id.game_title;
      TextView gameTitle = ViewBindings.findChildViewById(rootView, id);
      if (gameTitle == null) {
        break missingId;
      }

      // Needs no lookup and cannot be missing; it simply aliases the root. A non-LinearLayout root
      // fails this cast with ClassCastException.
      LinearLayout movieItem = (LinearLayout) rootView;

      return new ItemGameBinding((LinearLayout) rootView, downloadedIcon, gameCover, gamePlatform,
          gameTitle, movieItem);
    }
    // Resolves the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
