/*
 * Inflates fragment_home and holds its FrameLayout root and the required text_home TextView, so
 * callers reach both without looking views up.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

/**
 * Binds text_home of fragment_home under a FrameLayout root. It is required.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textHome;

  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull TextView textHome) {
    this.rootView = rootView;
    this.textHome = textHome;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own; when attachToParent is true the root is added
    // afterwards, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id = R.id.text_home;
    // The lookup covers the root's descendants only, so text_home cannot be the root view itself.
    TextView textHome = ViewBindings.findChildViewById(rootView, id);
    if (textHome == null) {
      // The full resource name, such as "com.app.mlounge:id/text_home", goes into the exception
      // message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // A root that isn't a FrameLayout makes this cast throw ClassCastException.
    return new FragmentHomeBinding((FrameLayout) rootView, textHome);
  }
}
