/*
 * Binds the three required views of fragment_watchlist, a spinner, a text view and a grid, to
 * final fields under a LinearLayout root. inflate produces the tree and passes its root to bind.
 * bind checks each id in order and throws a NullPointerException naming the first absent one. It
 * constructs the binding only when all three exist.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class FragmentWatchlistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner watchlistCategorySpinner;

  @NonNull
  public final TextView watchlistEmpty;

  @NonNull
  public final GridView watchlistGrid;

  /**
   * Reached only from bind, after every view has been found, so no field is ever null.
   */
  private FragmentWatchlistBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner watchlistCategorySpinner, @NonNull TextView watchlistEmpty,
      @NonNull GridView watchlistGrid) {
    this.rootView = rootView;
    this.watchlistCategorySpinner = watchlistCategorySpinner;
    this.watchlistEmpty = watchlistEmpty;
    this.watchlistGrid = watchlistGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWatchlistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWatchlistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the call returns the layout root; it is added to the parent afterwards
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_watchlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWatchlistBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run spinner, empty text, grid. If both the spinner and the grid are missing, the
      // spinner's id is the one reported.
      id = R.id.watchlist_category_spinner;
      Spinner watchlistCategorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (watchlistCategorySpinner == null) {
        break missingId;
      }

      id = R.id.watchlist_empty;
      TextView watchlistEmpty = ViewBindings.findChildViewById(rootView, id);
      if (watchlistEmpty == null) {
        break missingId;
      }

      id = R.id.watchlist_grid;
      GridView watchlistGrid = ViewBindings.findChildViewById(rootView, id);
      if (watchlistGrid == null) {
        break missingId;
      }

      // The cast to LinearLayout runs last, so a wrong root type surfaces as ClassCastException
      // only after all children were found.
      return new FragmentWatchlistBinding((LinearLayout) rootView, watchlistCategorySpinner,
          watchlistEmpty, watchlistGrid);
    }
    // Resolves the numeric id to its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
