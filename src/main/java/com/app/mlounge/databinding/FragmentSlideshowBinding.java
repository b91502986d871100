/*
 * Inflates fragment_slideshow and holds its FrameLayout root and the required text_slideshow
 * TextView, so callers get both from one object.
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
 * Binds text_slideshow of fragment_slideshow under a FrameLayout root. It is required.
 */
public final class FragmentSlideshowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textSlideshow;

  private FragmentSlideshowBinding(@NonNull FrameLayout rootView, @NonNull TextView textSlideshow) {
    this.rootView = rootView;
    this.textSlideshow = textSlideshow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSlideshowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters, with attachment left false; the explicit
    // addView below attaches it, and throws NullPointerException when parent is null.
    View root = inflater.inflate(R.layout.fragment_slideshow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSlideshowBinding bind(@NonNull View rootView) {
    int id = R.id.text_slideshow;
    // findChildViewById walks the root's children and their subtrees, returning null when
    // text_slideshow is not among them.
    TextView textSlideshow = ViewBindings.findChildViewById(rootView, id);
    if (textSlideshow == null) {
      // The resource name, e.g. "com.app.mlounge:id/text_slideshow", makes a missing view show up
      // clearly in the crash message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Casting here fails with ClassCastException if fragment_slideshow's root is some other view
    // type.
    return new FragmentSlideshowBinding((FrameLayout) rootView, textSlideshow);
  }
}
