/*
 * Binds the fragment_settings layout, whose root is a ScrollView, to 36 public final view fields:
 * three Buttons, a SeekBar, two Spinners, a TextView and 29 SwitchCompat toggles. inflate loads
 * the layout and passes its root to bind, which looks up every child by id in a fixed order and
 * either builds the binding through the private constructor or throws a NullPointerException
 * naming the first id it could not find. Because construction happens only after every lookup
 * succeeds, code holding a binding can use any field without null checks. Fields, constructor
 * parameters, assignments and lookups all follow the alphabetical order of the view ids.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Private root, reached only through getRoot; bind stores it after casting the passed view to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The three Button fields hold view references only; no listener is set anywhere in this class,
   * so behaviour is attached by whoever holds the binding.
   */
  @NonNull
  public final Button btnChangePin;

  @NonNull
  public final Button btnRemovePin;

  @NonNull
  public final Button btnSetPin;

  /**
   * Fields with the cb prefix are typed SwitchCompat, so the views with these ids must be
   * SwitchCompat or a subclass; findChildViewById returns its result with the field's type, and a
   * different widget fails the cast at assignment.
   */
  @NonNull
  public final SwitchCompat cbDisablePinRequirement;

  @NonNull
  public final SwitchCompat cbShowAdultInLists;

  @NonNull
  public final SwitchCompat cbShowAdultXxx;

  @NonNull
  public final SwitchCompat cbShowAnime;

  @NonNull
  public final SwitchCompat cbShowFavorites;

  @NonNull
  public final SwitchCompat cbShowGames;

  @NonNull
  public final SwitchCompat cbShowLiveTv;

  @NonNull
  public final SwitchCompat cbShowMovies;

  @NonNull
  public final SwitchCompat cbShowTvShows;

  @NonNull
  public final SwitchCompat cbShowWatched;

  /**
   * The only SeekBar; nothing here sets its range or position, so those come from the layout or
   * the caller.
   */
  @NonNull
  public final SeekBar seekbarControlOpacity;

  /**
   * Two Spinners; no adapter is set in this class.
   */
  @NonNull
  public final Spinner spinnerDefaultPlayer;

  @NonNull
  public final Spinner spinnerEmulatorAspectRatio;

  /**
   * The three emulator-prefixed switches are declared together, and bind looks them up in this
   * same order.
   */
  @NonNull
  public final SwitchCompat switchEmulatorAutoLoad;

  @NonNull
  public final SwitchCompat switchEmulatorAutoSave;

  @NonNull
  public final SwitchCompat switchEmulatorVibration;

  @NonNull
  public final SwitchCompat switchHoneygain;

  /**
   * Fourteen provider switches follow, in the alphabetical order of their ids; adding one means
   * adding a field, a constructor parameter, its assignment and a lookup in bind, each in the
   * matching position.
   */
  @NonNull
  public final SwitchCompat switchProvider4khdhub;

  @NonNull
  public final SwitchCompat switchProviderEporner;

  @NonNull
  public final SwitchCompat switchProviderFmovies;

  @NonNull
  public final SwitchCompat switchProviderHianime;

  @NonNull
  public final SwitchCompat switchProviderKmmovies;

  @NonNull
  public final SwitchCompat switchProviderMoviesmod;

  @NonNull
  public final SwitchCompat switchProviderMultiembed;

  @NonNull
  public final SwitchCompat switchProviderPrimesrc;

  @NonNull
  public final SwitchCompat switchProviderTorrentio;

  @NonNull
  public final SwitchCompat switchProviderTwoembed;

  @NonNull
  public final SwitchCompat switchProviderUhdmovies;

  @NonNull
  public final SwitchCompat switchProviderVidrock;

  @NonNull
  public final SwitchCompat switchProviderVidzee;

  @NonNull
  public final SwitchCompat switchProviderVixsrc;

  /**
   * Sits after the provider block only because of the alphabetical id order the fields follow.
   */
  @NonNull
  public final SwitchCompat switchShowTouchControls;

  /**
   * Last field and last lookup in bind; see the trace there for what happens when it is absent.
   */
  @NonNull
  public final TextView tvPinStatus;

  /**
   * Private, so only bind creates bindings. The 37 parameters are positional and 29 share the
   * SwitchCompat type, so swapping two of them in the call from bind would still compile but wire
   * a field to the wrong switch; keep the call, this list and the assignments in the same order.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnChangePin,
      @NonNull Button btnRemovePin, @NonNull Button btnSetPin,
      @NonNull SwitchCompat cbDisablePinRequirement, @NonNull SwitchCompat cbShowAdultInLists,
      @NonNull SwitchCompat cbShowAdultXxx, @NonNull SwitchCompat cbShowAnime,
      @NonNull SwitchCompat cbShowFavorites, @NonNull SwitchCompat cbShowGames,
      @NonNull SwitchCompat cbShowLiveTv, @NonNull SwitchCompat cbShowMovies,
      @NonNull SwitchCompat cbShowTvShows, @NonNull SwitchCompat cbShowWatched,
      @NonNull SeekBar seekbarControlOpacity, @NonNull Spinner spinnerDefaultPlayer,
      @NonNull Spinner spinnerEmulatorAspectRatio, @NonNull SwitchCompat switchEmulatorAutoLoad,
      @NonNull SwitchCompat switchEmulatorAutoSave, @NonNull SwitchCompat switchEmulatorVibration,
      @NonNull SwitchCompat switchHoneygain, @NonNull SwitchCompat switchProvider4khdhub,
      @NonNull SwitchCompat switchProviderEporner, @NonNull SwitchCompat switchProviderFmovies,
      @NonNull SwitchCompat switchProviderHianime, @NonNull SwitchCompat switchProviderKmmovies,
      @NonNull SwitchCompat switchProviderMoviesmod,
      @NonNull SwitchCompat switchProviderMultiembed,
      @NonNull SwitchCompat switchProviderPrimesrc, @NonNull SwitchCompat switchProviderTorrentio,
      @NonNull SwitchCompat switchProviderTwoembed,
      @NonNull SwitchCompat switchProviderUhdmovies, @NonNull SwitchCompat switchProviderVidrock,
      @NonNull SwitchCompat switchProviderVidzee, @NonNull SwitchCompat switchProviderVixsrc,
      @NonNull SwitchCompat switchShowTouchControls, @NonNull TextView tvPinStatus) {
    // Each field is final and assigned exactly once, so a binding always refers to the views found
    // by the bind call that created it.
    this.rootView = rootView;
    this.btnChangePin = btnChangePin;
    this.btnRemovePin = btnRemovePin;
    this.btnSetPin = btnSetPin;
    this.cbDisablePinRequirement = cbDisablePinRequirement;
    this.cbShowAdultInLists = cbShowAdultInLists;
    this.cbShowAdultXxx = cbShowAdultXxx;
    this.cbShowAnime = cbShowAnime;
    this.cbShowFavorites = cbShowFavorites;
    this.cbShowGames = cbShowGames;
    this.cbShowLiveTv = cbShowLiveTv;
    this.cbShowMovies = cbShowMovies;
    this.cbShowTvShows = cbShowTvShows;
    this.cbShowWatched = cbShowWatched;
    this.seekbarControlOpacity = seekbarControlOpacity;
    this.spinnerDefaultPlayer = spinnerDefaultPlayer;
    this.spinnerEmulatorAspectRatio = spinnerEmulatorAspectRatio;
    this.switchEmulatorAutoLoad = switchEmulatorAutoLoad;
    this.switchEmulatorAutoSave = switchEmulatorAutoSave;
    this.switchEmulatorVibration = switchEmulatorVibration;
    this.switchHoneygain = switchHoneygain;
    this.switchProvider4khdhub = switchProvider4khdhub;
    this.switchProviderEporner = switchProviderEporner;
    this.switchProviderFmovies = switchProviderFmovies;
    this.switchProviderHianime = switchProviderHianime;
    this.switchProviderKmmovies = switchProviderKmmovies;
    this.switchProviderMoviesmod = switchProviderMoviesmod;
    this.switchProviderMultiembed = switchProviderMultiembed;
    this.switchProviderPrimesrc = switchProviderPrimesrc;
    this.switchProviderTorrentio = switchProviderTorrentio;
    this.switchProviderTwoembed = switchProviderTwoembed;
    this.switchProviderUhdmovies = switchProviderUhdmovies;
    this.switchProviderVidrock = switchProviderVidrock;
    this.switchProviderVidzee = switchProviderVidzee;
    this.switchProviderVixsrc = switchProviderVixsrc;
    this.switchShowTouchControls = switchShowTouchControls;
    this.tvPinStatus = tvPinStatus;
  }

  /**
   * Returns the same ScrollView that bind received, typed narrower than ViewBinding's View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Overload for callers without a container: with a null parent the root's layout attributes
   * cannot be turned into layout params, and nothing is attached.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, while
    // attachToRoot is false so the returned View is the layout root itself; attaching, if
    // requested, is done just below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // A true flag requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also be called directly on a root view already inflated from fragment_settings; it only
   * reads the hierarchy and changes no view.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // The labeled block holds all lookups so that any one failure jumps straight to the shared
    // error path, dropping the locals found before it.
    missingId: {
      // Lookups follow the same order as the fields, and bind stops at the first miss, so a layout
      // missing several ids reports only the earliest one in this order.
      id = R.id.btn_change_pin;
      Button btnChangePin = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePin == null) {
        break missingId;
      }

      id = R.id.btn_remove_pin;
      Button btnRemovePin = ViewBindings.findChildViewById(rootView, id);
      if (btnRemovePin == null) {
        break missingId;
      }

      id = R.id.btn_set_pin;
      Button btnSetPin = ViewBindings.findChildViewById(rootView, id);
      if (btnSetPin == null) {
        break missingId;
      }

      // From here the cb ids resolve to SwitchCompat locals; a view with the right id but another
      // widget type throws ClassCastException here instead of the NullPointerException below.
      id = R.id.cb_disable_pin_requirement;
      SwitchCompat cbDisablePinRequirement = ViewBindings.findChildViewById(rootView, id);
      if (cbDisablePinRequirement == null) {
        break missingId;
      }

      id = R.id.cb_show_adult_in_lists;
      SwitchCompat cbShowAdultInLists = ViewBindings.findChildViewById(rootView, id);
      if (cbShowAdultInLists == null) {
        break missingId;
      }

      id = R.id.cb_show_adult_xxx;
      SwitchCompat cbShowAdultXxx = ViewBindings.findChildViewById(rootView, id);
      if (cbShowAdultXxx == null) {
        break missingId;
      }

      id = R.id.cb_show_anime;
      SwitchCompat cbShowAnime = ViewBindings.findChildViewById(rootView, id);
      if (cbShowAnime == null) {
        break missingId;
      }

      id = R.id.cb_show_favorites;
      SwitchCompat cbShowFavorites = ViewBindings.findChildViewById(rootView, id);
      if (cbShowFavorites == null) {
        break missingId;
      }

      id = R.id.cb_show_games;
      SwitchCompat cbShowGames = ViewBindings.findChildViewById(rootView, id);
      if (cbShowGames == null) {
        break missingId;
      }

      id = R.id.cb_show_live_tv;
      SwitchCompat cbShowLiveTv = ViewBindings.findChildViewById(rootView, id);
      if (cbShowLiveTv == null) {
        break missingId;
      }

      id = R.id.cb_show_movies;
      SwitchCompat cbShowMovies = ViewBindings.findChildViewById(rootView, id);
      if (cbShowMovies == null) {
        break missingId;
      }

      id = R.id.cb_show_tv_shows;
      SwitchCompat cbShowTvShows = ViewBindings.findChildViewById(rootView, id);
      if (cbShowTvShows == null) {
        break missingId;
      }

      id = R.id.cb_show_watched;
      SwitchCompat cbShowWatched = ViewBindings.findChildViewById(rootView, id);
      if (cbShowWatched == null) {
        break missingId;
      }

      // The SeekBar lookup sits between the switch groups purely by id order; it fails the whole
      // bind like any other.
      id = R.id.seekbar_control_opacity;
      SeekBar seekbarControlOpacity = ViewBindings.findChildViewById(rootView, id);
      if (seekbarControlOpacity == null) {
        break missingId;
      }

      id = R.id.spinner_default_player;
      Spinner spinnerDefaultPlayer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDefaultPlayer == null) {
        break missingId;
      }

      id = R.id.spinner_emulator_aspect_ratio;
      Spinner spinnerEmulatorAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEmulatorAspectRatio == null) {
        break missingId;
      }

      // The emulator switches are required as strictly as the rest; a layout without them cannot
      // produce a binding at all.
      id = R.id.switch_emulator_auto_load;
      SwitchCompat switchEmulatorAutoLoad = ViewBindings.findChildViewById(rootView, id);
      if (switchEmulatorAutoLoad == null) {
        break missingId;
      }

      id = R.id.switch_emulator_auto_save;
      SwitchCompat switchEmulatorAutoSave = ViewBindings.findChildViewById(rootView, id);
      if (switchEmulatorAutoSave == null) {
        break missingId;
      }

      id = R.id.switch_emulator_vibration;
      SwitchCompat switchEmulatorVibration = ViewBindings.findChildViewById(rootView, id);
      if (switchEmulatorVibration == null) {
        break missingId;
      }

      id = R.id.switch_honeygain;
      SwitchCompat switchHoneygain = ViewBindings.findChildViewById(rootView, id);
      if (switchHoneygain == null) {
        break missingId;
      }

      // A missing provider switch aborts the whole bind, not just that one toggle.
      id = R.id.switch_provider_4khdhub;
      SwitchCompat switchProvider4khdhub = ViewBindings.findChildViewById(rootView, id);
      if (switchProvider4khdhub == null) {
        break missingId;
      }

      id = R.id.switch_provider_eporner;
      SwitchCompat switchProviderEporner = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderEporner == null) {
        break missingId;
      }

      id = R.id.switch_provider_fmovies;
      SwitchCompat switchProviderFmovies = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderFmovies == null) {
        break missingId;
      }

      id = R.id.switch_provider_hianime;
      SwitchCompat switchProviderHianime = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderHianime == null) {
        break missingId;
      }

      id = R.id.switch_provider_kmmovies;
      SwitchCompat switchProviderKmmovies = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderKmmovies == null) {
        break missingId;
      }

      id = R.id.switch_provider_moviesmod;
      SwitchCompat switchProviderMoviesmod = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderMoviesmod == null) {
        break missingId;
      }

      id = R.id.switch_provider_multiembed;
      SwitchCompat switchProviderMultiembed = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderMultiembed == null) {
        break missingId;
      }

      id = R.id.switch_provider_primesrc;
      SwitchCompat switchProviderPrimesrc = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderPrimesrc == null) {
        break missingId;
      }

      id = R.id.switch_provider_torrentio;
      SwitchCompat switchProviderTorrentio = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderTorrentio == null) {
        break missingId;
      }

      id = R.id.switch_provider_twoembed;
      SwitchCompat switchProviderTwoembed = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderTwoembed == null) {
        break missingId;
      }

      id = R.id.switch_provider_uhdmovies;
      SwitchCompat switchProviderUhdmovies = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderUhdmovies == null) {
        break missingId;
      }

      id = R.id.switch_provider_vidrock;
      SwitchCompat switchProviderVidrock = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderVidrock == null) {
        break missingId;
      }

      id = R.id.switch_provider_vidzee;
      SwitchCompat switchProviderVidzee = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderVidzee == null) {
        break missingId;
      }

      id = R.id.switch_provider_vixsrc;
      SwitchCompat switchProviderVixsrc = ViewBindings.findChildViewById(rootView, id);
      if (switchProviderVixsrc == null) {
        break missingId;
      }

      id = R.id.switch_show_touch_controls;
      SwitchCompat switchShowTouchControls = ViewBindings.findChildViewById(rootView, id);
      if (switchShowTouchControls == null) {
        break missingId;
      }

      // Worked case: if only tv_pin_status is missing, the 35 earlier lookups succeed, id is set
      // to R.id.tv_pin_status, this check fails and control leaves the block with that id.
      id = R.id.tv_pin_status;
      TextView tvPinStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPinStatus == null) {
        break missingId;
      }

      // Reached only when all 36 lookups succeeded; the cast needs rootView to be a ScrollView and
      // throws ClassCastException for any other root.
      return new FragmentSettingsBinding((ScrollView) rootView, btnChangePin, btnRemovePin,
          btnSetPin, cbDisablePinRequirement, cbShowAdultInLists, cbShowAdultXxx, cbShowAnime,
          cbShowFavorites, cbShowGames, cbShowLiveTv, cbShowMovies, cbShowTvShows, cbShowWatched,
          seekbarControlOpacity, spinnerDefaultPlayer, spinnerEmulatorAspectRatio,
          switchEmulatorAutoLoad, switchEmulatorAutoSave, switchEmulatorVibration, switchHoneygain,
          switchProvider4khdhub, switchProviderEporner, switchProviderFmovies, switchProviderHianime,
          switchProviderKmmovies, switchProviderMoviesmod, switchProviderMultiembed,
          switchProviderPrimesrc, switchProviderTorrentio, switchProviderTwoembed,
          switchProviderUhdmovies, switchProviderVidrock, switchProviderVidzee,
          switchProviderVixsrc, switchShowTouchControls, tvPinStatus);
    }
    // Turns the kept id into its full resource name, for the trace above
    // com.app.mlounge:id/tv_pin_status; getResourceName itself throws if the id has no resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that catch this NullPointerException see the name of the first absent id in bind's
    // order, not a list of every missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
