/*
 * Binds the dialog_emulator_exit layout, a ScrollView root holding three required buttons. Both
 * inflate overloads end in bind, which finds btn_cancel, btn_exit and btn_save_exit in that order.
 * It throws a NullPointerException naming the first one missing, so a constructed binding always
 * holds all three.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class DialogEmulatorExitBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnSaveExit;

  /**
   * Private, so it is reachable only from bind once every button has been found.
   */
  private DialogEmulatorExitBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull Button btnExit, @NonNull Button btnSaveExit) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnExit = btnExit;
    this.btnSaveExit = btnSaveExit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmulatorExitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmulatorExitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the result is the layout root itself and parent only supplies
    // layout parameters.
    View root = inflater.inflate(R.layout.dialog_emulator_exit, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEmulatorExitBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_exit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btn_save_exit;
      Button btnSaveExit = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveExit == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws a ClassCastException.
      return new DialogEmulatorExitBinding((ScrollView) rootView, btnCancel, btnExit, btnSaveExit);
    }
    // For example, if btn_cancel is found but btn_exit is absent, id still holds R.id.btn_exit and
    // the message names com.app.mlounge:id/btn_exit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
