/*
 * Binds the item_download layout, a CardView holding two buttons, a progress bar and four text
 * views, to typed final fields. inflate creates the tree and passes its root to bind. bind looks
 * up each of the seven children by id in a fixed order. The first lookup that returns null ends
 * the search with a NullPointerException naming that id. When all succeed the private constructor
 * stores them, so every public field is guaranteed non-null.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class ItemDownloadBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as CardView, so callers need no cast.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final TextView downloadProgressText;

  @NonNull
  public final TextView downloadSize;

  @NonNull
  public final TextView downloadStatus;

  @NonNull
  public final TextView downloadTitle;

  /**
   * Private so that only bind, after all seven checks, can create a binding.
   */
  private ItemDownloadBinding(@NonNull CardView rootView, @NonNull Button btnDelete,
      @NonNull Button btnPlay, @NonNull ProgressBar downloadProgress,
      @NonNull TextView downloadProgressText, @NonNull TextView downloadSize,
      @NonNull TextView downloadStatus, @NonNull TextView downloadTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnPlay = btnPlay;
    this.downloadProgress = downloadProgress;
    this.downloadProgressText = downloadProgressText;
    this.downloadSize = downloadSize;
    this.downloadStatus = downloadStatus;
    this.downloadTitle = downloadTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false: the card is inflated detached and without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the card itself; with true LayoutInflater would hand
    // back the parent, which bind could not use.
    View root = inflater.inflate(R.layout.item_download, parent, false);
    // Attachment is manual, so a true flag paired with a null parent throws a NullPointerException
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Storing the id before each lookup keeps it pointing at the view that failed. For example,
      // if only download_size is missing, btn_delete through download_progress_text are found and
      // the error names download_size.
      id = R.id.btn_delete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_play;
      Button btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.download_progress_text;
      TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressText == null) {
        break missingId;
      }

      id = R.id.download_size;
      TextView downloadSize = ViewBindings.findChildViewById(rootView, id);
      if (downloadSize == null) {
        break missingId;
      }

      id = R.id.download_status;
      TextView downloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatus == null) {
        break missingId;
      }

      id = R.id.download_title;
      TextView downloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadTitle == null) {
        break missingId;
      }

      // The CardView cast is last; a root of another type throws ClassCastException only after
      // every child was found.
      return new ItemDownloadBinding((CardView) rootView, btnDelete, btnPlay, downloadProgress,
          downloadProgressText, downloadSize, downloadStatus, downloadTitle);
    }
    // Turns the int id into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
