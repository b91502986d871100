/*
 * Binds the fragment_downloads layout, a NestedScrollView root holding a Button, a RecyclerView, a
 * TextView and a ProgressBar. inflate delegates to bind, which finds btn_refresh,
 * downloads_recycler, empty_text and loading_progress in that order. It throws a
 * NullPointerException naming the first missing id; otherwise every field is set and non-null.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class FragmentDownloadsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final RecyclerView downloadsRecycler;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * Private, so every instance comes from bind after all four lookups have succeeded.
   */
  private FragmentDownloadsBinding(@NonNull NestedScrollView rootView, @NonNull Button btnRefresh,
      @NonNull RecyclerView downloadsRecycler, @NonNull TextView emptyText,
      @NonNull ProgressBar loadingProgress) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.downloadsRecycler = downloadsRecycler;
    this.emptyText = emptyText;
    this.loadingProgress = loadingProgress;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout root rather than parent, which is what bind
    // needs.
    View root = inflater.inflate(R.layout.fragment_downloads, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadsBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_refresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.downloads_recycler;
      // The RecyclerView is only located here; this class sets neither its adapter nor its layout
      // manager.
      RecyclerView downloadsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (downloadsRecycler == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      // Uses the same R.id.loading_progress constant as ActivityTvShowDetailsBinding; the lookup
      // is limited to this root, so the two layouts do not interfere.
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      // The cast requires the layout root to be a NestedScrollView and throws a ClassCastException
      // otherwise.
      return new FragmentDownloadsBinding((NestedScrollView) rootView, btnRefresh,
          downloadsRecycler, emptyText, loadingProgress);
    }
    // Reached only through a break; for example, with btn_refresh present but downloads_recycler
    // missing, the message names com.app.mlounge:id/downloads_recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
