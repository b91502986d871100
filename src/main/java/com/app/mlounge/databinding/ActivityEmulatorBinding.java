/*
 * Maps the views of the activity_emulator layout onto typed, final fields so callers can reach
 * them without doing their own ID lookups. Control flows one way. Either inflate overload builds
 * the view tree and passes its root to bind, or a caller that already has an inflated tree calls
 * bind directly. bind looks up 26 views by ID in a fixed order. Only when every one is found does
 * it hand them, with the root cast to FrameLayout, to the private constructor. A missing view
 * stops the lookups at the first gap and raises an exception naming that ID, so a binding object
 * never holds a null view.
 */
package com.app.mlounge.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

/**
 * Instances cannot change after creation: every field is final and is set once by the private
 * constructor, and bind is the only caller of that constructor.
 */
public final class ActivityEmulatorBinding implements ViewBinding {
  /**
   * Holds the root passed to bind and is exposed through getRoot. bind casts it to FrameLayout
   * only after all lookups succeed, so a root of another class fails there with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout actionButtonsContainer;

  @NonNull
  public final Button btnA;

  @NonNull
  public final Button btnB;

  @NonNull
  public final Button btnDpadDown;

  @NonNull
  public final Button btnDpadLeft;

  @NonNull
  public final Button btnDpadRight;

  @NonNull
  public final Button btnDpadUp;

  @NonNull
  public final Button btnL;

  @NonNull
  public final Button btnMenu;

  @NonNull
  public final Button btnR;

  @NonNull
  public final Button btnSelect;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnX;

  @NonNull
  public final Button btnY;

  /**
   * controlsOverlay is the only RelativeLayout field and emulatorSurface the only GLSurfaceView
   * field. Their lookups in bind fail with ClassCastException if the view found under that ID has
   * another class.
   */
  @NonNull
  public final RelativeLayout controlsOverlay;

  @NonNull
  public final FrameLayout dpadContainer;

  @NonNull
  public final GLSurfaceView emulatorSurface;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final Button menuExit;

  @NonNull
  public final Button menuLoadState;

  @NonNull
  public final FrameLayout menuOverlay;

  @NonNull
  public final Button menuReset;

  @NonNull
  public final Button menuResume;

  @NonNull
  public final Button menuSaveState;

  @NonNull
  public final Button menuToggleControls;

  /**
   * The parameter order must match the single call in bind exactly. Most parameters are Buttons,
   * so swapping two would still compile and would silently attach the wrong view to a field.
   */
  private ActivityEmulatorBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout actionButtonsContainer, @NonNull Button btnA, @NonNull Button btnB,
      @NonNull Button btnDpadDown, @NonNull Button btnDpadLeft, @NonNull Button btnDpadRight,
      @NonNull Button btnDpadUp, @NonNull Button btnL, @NonNull Button btnMenu,
      @NonNull Button btnR, @NonNull Button btnSelect, @NonNull Button btnStart,
      @NonNull Button btnX, @NonNull Button btnY, @NonNull RelativeLayout controlsOverlay,
      @NonNull FrameLayout dpadContainer, @NonNull GLSurfaceView emulatorSurface,
      @NonNull FrameLayout loadingOverlay, @NonNull TextView loadingText,
      @NonNull Button menuExit, @NonNull Button menuLoadState, @NonNull FrameLayout menuOverlay,
      @NonNull Button menuReset, @NonNull Button menuResume, @NonNull Button menuSaveState,
      @NonNull Button menuToggleControls) {
    this.rootView = rootView;
    this.actionButtonsContainer = actionButtonsContainer;
    this.btnA = btnA;
    this.btnB = btnB;
    this.btnDpadDown = btnDpadDown;
    this.btnDpadLeft = btnDpadLeft;
    this.btnDpadRight = btnDpadRight;
    this.btnDpadUp = btnDpadUp;
    this.btnL = btnL;
    this.btnMenu = btnMenu;
    this.btnR = btnR;
    this.btnSelect = btnSelect;
    this.btnStart = btnStart;
    this.btnX = btnX;
    this.btnY = btnY;
    this.controlsOverlay = controlsOverlay;
    this.dpadContainer = dpadContainer;
    this.emulatorSurface = emulatorSurface;
    this.loadingOverlay = loadingOverlay;
    this.loadingText = loadingText;
    this.menuExit = menuExit;
    this.menuLoadState = menuLoadState;
    this.menuOverlay = menuOverlay;
    this.menuReset = menuReset;
    this.menuResume = menuResume;
    this.menuSaveState = menuSaveState;
    this.menuToggleControls = menuToggleControls;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same root instance that was given to bind, so its tree contains every view held
    // in the public fields.
    return rootView;
  }

  @NonNull
  public static ActivityEmulatorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching. As a result, layout params declared on the
    // layout's root are not applied, because LayoutInflater only builds them from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmulatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and parent, when given, only supplies layout
    // params for the root. Attaching is done by hand below because inflate returns the parent when
    // it attaches, and bind must receive the layout's own root.
    View root = inflater.inflate(R.layout.activity_emulator, parent, false);
    // With attachToParent set to true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // A view that is absent from the layout surfaces here as the exception thrown by bind.
    return bind(root);
  }

  @NonNull
  public static ActivityEmulatorBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup. It is written before each search, so when a break leaves
    // the block it still names the view that was not found.
    int id;
    // Any lookup that returns null breaks out of this labeled block, skipping the remaining
    // lookups and the constructor and falling through to the throw. Example: if
    // action_buttons_container and btn_a are found but btn_b is not, id stays at R.id.btn_b, the
    // 23 later IDs are never searched, and the message names the btn_b resource.
    missingId: {
      id = R.id.action_buttons_container;
      // findChildViewById searches the views beneath rootView and casts its result to the local's
      // type. A view with this ID but a different class therefore throws ClassCastException here
      // instead of breaking out.
      FrameLayout actionButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonsContainer == null) {
        break missingId;
      }

      id = R.id.btn_a;
      Button btnA = ViewBindings.findChildViewById(rootView, id);
      if (btnA == null) {
        break missingId;
      }

      id = R.id.btn_b;
      Button btnB = ViewBindings.findChildViewById(rootView, id);
      if (btnB == null) {
        break missingId;
      }

      id = R.id.btn_dpad_down;
      Button btnDpadDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDpadDown == null) {
        break missingId;
      }

      id = R.id.btn_dpad_left;
      Button btnDpadLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnDpadLeft == null) {
        break missingId;
      }

      id = R.id.btn_dpad_right;
      Button btnDpadRight = ViewBindings.findChildViewById(rootView, id);
      if (btnDpadRight == null) {
        break missingId;
      }

      id = R.id.btn_dpad_up;
      Button btnDpadUp = ViewBindings.findChildViewById(rootView, id);
      if (btnDpadUp == null) {
        break missingId;
      }

      id = R.id.btn_l;
      Button btnL = ViewBindings.findChildViewById(rootView, id);
      if (btnL == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      Button btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_r;
      Button btnR = ViewBindings.findChildViewById(rootView, id);
      if (btnR == null) {
        break missingId;
      }

      id = R.id.btn_select;
      Button btnSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSelect == null) {
        break missingId;
      }

      id = R.id.btn_start;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btn_x;
      Button btnX = ViewBindings.findChildViewById(rootView, id);
      if (btnX == null) {
        break missingId;
      }

      id = R.id.btn_y;
      Button btnY = ViewBindings.findChildViewById(rootView, id);
      if (btnY == null) {
        break missingId;
      }

      id = R.id.controls_overlay;
      RelativeLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }

      id = R.id.dpad_container;
      FrameLayout dpadContainer = ViewBindings.findChildViewById(rootView, id);
      if (dpadContainer == null) {
        break missingId;
      }

      id = R.id.emulator_surface;
      GLSurfaceView emulatorSurface = ViewBindings.findChildViewById(rootView, id);
      if (emulatorSurface == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.menu_exit;
      Button menuExit = ViewBindings.findChildViewById(rootView, id);
      if (menuExit == null) {
        break missingId;
      }

      id = R.id.menu_load_state;
      Button menuLoadState = ViewBindings.findChildViewById(rootView, id);
      if (menuLoadState == null) {
        break missingId;
      }

      id = R.id.menu_overlay;
      FrameLayout menuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (menuOverlay == null) {
        break missingId;
      }

      id = R.id.menu_reset;
      Button menuReset = ViewBindings.findChildViewById(rootView, id);
      if (menuReset == null) {
        break missingId;
      }

      id = R.id.menu_resume;
      Button menuResume = ViewBindings.findChildViewById(rootView, id);
      if (menuResume == null) {
        break missingId;
      }

      id = R.id.menu_save_state;
      Button menuSaveState = ViewBindings.findChildViewById(rootView, id);
      if (menuSaveState == null) {
        break missingId;
      }

      id = R.id.menu_toggle_controls;
      Button menuToggleControls = ViewBindings.findChildViewById(rootView, id);
      if (menuToggleControls == null) {
        break missingId;
      }

      // Reached only when all 26 lookups returned a view. The cast of rootView to FrameLayout is
      // the last check before the object exists.
      return new ActivityEmulatorBinding((FrameLayout) rootView, actionButtonsContainer, btnA, btnB,
          btnDpadDown, btnDpadLeft, btnDpadRight, btnDpadUp, btnL, btnMenu, btnR, btnSelect,
          btnStart, btnX, btnY, controlsOverlay, dpadContainer, emulatorSurface, loadingOverlay,
          loadingText, menuExit, menuLoadState, menuOverlay, menuReset, menuResume, menuSaveState,
          menuToggleControls);
    }
    // Converts the numeric ID left in id into its full resource name, so the message identifies
    // the missing view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception instead of returning null means no caller ever receives a partly
    // bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
