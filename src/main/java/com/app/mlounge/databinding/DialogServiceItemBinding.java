/*
 * Binds the dialog_service_item layout, whose LinearLayout root is also exposed as
 * serviceItemRoot. inflate delegates to bind, which looks up service_description, service_icon and
 * service_name in that order. It throws a NullPointerException naming the first one missing. The
 * root is never looked up: bind takes it directly as serviceItemRoot, so that field and getRoot
 * return the same object.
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

public final class DialogServiceItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView serviceDescription;

  @NonNull
  public final ImageView serviceIcon;

  /**
   * The same object as rootView: the layout root itself, not a child found by id.
   */
  @NonNull
  public final LinearLayout serviceItemRoot;

  @NonNull
  public final TextView serviceName;

  /**
   * Receives the root twice, once as rootView and once as serviceItemRoot, both from the same cast
   * in bind.
   */
  private DialogServiceItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView serviceDescription, @NonNull ImageView serviceIcon,
      @NonNull LinearLayout serviceItemRoot, @NonNull TextView serviceName) {
    this.rootView = rootView;
    this.serviceDescription = serviceDescription;
    this.serviceIcon = serviceIcon;
    this.serviceItemRoot = serviceItemRoot;
    this.serviceName = serviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind receives the layout root rather than parent.
    View root = inflater.inflate(R.layout.dialog_service_item, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServiceItemBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.service_description;
      TextView serviceDescription = ViewBindings.findChildViewById(rootView, id);
      if (serviceDescription == null) {
        break missingId;
      }

      id = R.id.service_icon;
      ImageView serviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (serviceIcon == null) {
        break missingId;
      }

      // The root is taken by casting rather than by lookup, so this step never breaks out for a
      // missing view; a root that is not a LinearLayout throws a ClassCastException here.
      LinearLayout serviceItemRoot = (LinearLayout) rootView;

      id = R.id.service_name;
      TextView serviceName = ViewBindings.findChildViewById(rootView, id);
      if (serviceName == null) {
        break missingId;
      }

      return new DialogServiceItemBinding((LinearLayout) rootView, serviceDescription, serviceIcon,
          serviceItemRoot, serviceName);
    }
    // Reached only through a break; if only service_name is missing, the message ends with
    // com.app.mlounge:id/service_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
