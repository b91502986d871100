/*
 * Binds fragment_xmas_movies, whose RelativeLayout root holds six required views: three
 * LinearLayouts, an error text, a grid and a retry button. inflate creates the view tree and
 * passes its root to bind. bind searches below that root for each id in turn and aborts at the
 * first missing one with a NullPointerException carrying its resource name. Only a complete set of
 * views reaches the private constructor, so every field is non-null once a binding exists.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class FragmentXmasMoviesBinding implements ViewBinding {
  /**
   * Private root; getRoot exposes it already typed as RelativeLayout.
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
  public final LinearLayout loadingLayout;

  @NonNull
  public final GridView moviesGrid;

  @NonNull
  public final Button retryButton;

  /**
   * Called only by bind after all six lookups succeed.
   */
  private FragmentXmasMoviesBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout emptyLayout, @NonNull LinearLayout errorLayout,
      @NonNull TextView errorText, @NonNull LinearLayout loadingLayout,
      @NonNull GridView moviesGrid, @NonNull Button retryButton) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.loadingLayout = loadingLayout;
    this.moviesGrid = moviesGrid;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentXmasMoviesBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is left unattached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentXmasMoviesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, which bind requires. The
    // parent only provides layout params unless attachToParent asks for the explicit addView
    // below.
    View root = inflater.inflate(R.layout.fragment_xmas_movies, parent, false);
    // If attachToParent is true, parent must not be null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentXmasMoviesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The id is set before each lookup. After a break it still names the missing view; with
      // several missing, the earliest in this order (empty_layout first) wins.
      id = R.id.empty_layout;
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

      id = R.id.loading_layout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.movies_grid;
      GridView moviesGrid = ViewBindings.findChildViewById(rootView, id);
      if (moviesGrid == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all children are found, so a different root type
      // throws ClassCastException here.
      return new FragmentXmasMoviesBinding((RelativeLayout) rootView, emptyLayout, errorLayout,
          errorText, loadingLayout, moviesGrid, retryButton);
    }
    // getResourceName yields a name such as com.app.mlounge:id/retry_button for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
