/*
 * Binds the views of the fragment_games layout to typed fields: inflate loads the layout and hands
 * its root to bind, which looks up seven required children by id and fails with a
 * NullPointerException naming the first id it cannot find. Instances come only from bind through
 * the private constructor, so every field of a returned binding is non-null and the root is a
 * RelativeLayout. getRoot returns that root for the caller to display.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class FragmentGamesBinding implements ViewBinding {
  /**
   * Root of the inflated layout; kept private so callers reach it only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final GridView gamesGrid;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button retryButton;

  /**
   * Private so that bind, after all seven lookups succeed, is the only place an instance is built.
   */
  private FragmentGamesBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout emptyLayout, @NonNull LinearLayout errorLayout,
      @NonNull TextView errorText, @NonNull GridView gamesGrid,
      @NonNull LinearLayout loadingLayout, @NonNull ProgressBar progressBar,
      @NonNull Button retryButton) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.gamesGrid = gamesGrid;
    this.loadingLayout = loadingLayout;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, the type bind cast the root to.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGamesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to derive the root's layout params from, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params suited to it; attachToRoot stays
    // false so the returned view is this layout's own root, and attaching is done below when
    // asked.
    View root = inflater.inflate(R.layout.fragment_games, parent, false);
    // Callers passing true must also pass a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGamesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.empty_layout;
      // Lookups run in a fixed order and stop at the first failure; for example, if error_layout
      // and games_grid are both absent, id is left at R.id.error_layout and only that one is
      // reported.
      LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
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

      id = R.id.games_grid;
      GridView gamesGrid = ViewBindings.findChildViewById(rootView, id);
      if (gamesGrid == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast requires rootView to be a RelativeLayout; any other root view throws
      // ClassCastException here.
      return new FragmentGamesBinding((RelativeLayout) rootView, emptyLayout, errorLayout,
          errorText, gamesGrid, loadingLayout, progressBar, retryButton);
    }
    // getResourceName gives the full package:type/entry name, such as
    // com.app.mlounge:id/error_layout, so the message points at the layout entry rather than a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
