/*
 * Inflates fragment_gallery and holds its FrameLayout root and the required text_gallery TextView,
 * so callers reach both without findViewById.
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
 * Binds text_gallery of fragment_gallery under a FrameLayout root. It is required.
 */
public final class FragmentGalleryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textGallery;

  private FragmentGalleryBinding(@NonNull FrameLayout rootView, @NonNull TextView textGallery) {
    this.rootView = rootView;
    this.textGallery = textGallery;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then adds by hand, so bind always receives the inflated root itself.
    // With attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGalleryBinding bind(@NonNull View rootView) {
    int id = R.id.text_gallery;
    // findChildViewById searches the root's descendants, not the root view itself.
    TextView textGallery = ViewBindings.findChildViewById(rootView, id);
    if (textGallery == null) {
      // getResourceName gives the full name, e.g. "com.app.mlounge:id/text_gallery", so the
      // message says which view the layout lacks.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast throws ClassCastException if the layout's root is not a FrameLayout.
    return new FragmentGalleryBinding((FrameLayout) rootView, textGallery);
  }
}
