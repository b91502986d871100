/*
 * Gives typed access to the four required views of the dialog_delete_confirmation layout, whose
 * root must be a LinearLayout. inflate inflates the layout, adds it to a parent if asked, and
 * passes the root to bind. bind looks up cancel_button, delete_button, delete_message and
 * delete_title in that order. It either builds the binding from all four or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class DialogDeleteConfirmationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final TextView deleteMessage;

  @NonNull
  public final TextView deleteTitle;

  /**
   * Private, so each instance is built by bind only after all four lookups have succeeded.
   */
  private DialogDeleteConfirmationBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull Button deleteButton, @NonNull TextView deleteMessage,
      @NonNull TextView deleteTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.deleteButton = deleteButton;
    this.deleteMessage = deleteMessage;
    this.deleteTitle = deleteTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout parameters and stays detached
    // until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeleteConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the returned view is the layout root rather than parent; attaching
    // is done on the next lines instead.
    View root = inflater.inflate(R.layout.dialog_delete_confirmation, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteConfirmationBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.delete_message;
      TextView deleteMessage = ViewBindings.findChildViewById(rootView, id);
      if (deleteMessage == null) {
        break missingId;
      }

      id = R.id.delete_title;
      TextView deleteTitle = ViewBindings.findChildViewById(rootView, id);
      if (deleteTitle == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the layout root is not a LinearLayout.
      return new DialogDeleteConfirmationBinding((LinearLayout) rootView, cancelButton, deleteButton,
          deleteMessage, deleteTitle);
    }
    // Reached only through a break; if cancel_button exists but delete_button does not, id holds
    // R.id.delete_button and the message ends with com.app.mlounge:id/delete_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
