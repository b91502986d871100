/*
 * Binds the fragment_history layout's root LinearLayout and its three required children, a
 * Spinner, a TextView and a GridView, to public final fields. inflate loads the layout and
 * delegates to bind, which resolves each child by id in declaration order and throws a
 * NullPointerException naming the first missing one, so a returned binding never holds null views.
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

public final class FragmentHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner historyCategorySpinner;

  @NonNull
  public final TextView historyEmpty;

  @NonNull
  public final GridView historyGrid;

  /**
   * Reached only from bind once all three lookups have succeeded.
   */
  private FragmentHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner historyCategorySpinner, @NonNull TextView historyEmpty,
      @NonNull GridView historyGrid) {
    this.rootView = rootView;
    this.historyCategorySpinner = historyCategorySpinner;
    this.historyEmpty = historyEmpty;
    this.historyGrid = historyGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when a parent is given; the parent only shapes the root's
    // layout params, and attaching happens next if requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // If the spinner is found but history_empty is not, id already holds R.id.history_empty when
      // the break runs, and that is the name reported.
      id = R.id.history_category_spinner;
      Spinner historyCategorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (historyCategorySpinner == null) {
        break missingId;
      }

      id = R.id.history_empty;
      TextView historyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (historyEmpty == null) {
        break missingId;
      }

      id = R.id.history_grid;
      GridView historyGrid = ViewBindings.findChildViewById(rootView, id);
      if (historyGrid == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new FragmentHistoryBinding((LinearLayout) rootView, historyCategorySpinner,
          historyEmpty, historyGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
