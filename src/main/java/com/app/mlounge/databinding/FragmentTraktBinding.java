/*
 * Gives typed access to the fourteen required views of the fragment_trakt layout. inflate builds
 * the tree from the layout and hands the root to bind. bind searches below that root for each id
 * in a fixed order and stops at the first one it cannot find. It reports that id in a
 * NullPointerException. Only when all fourteen exist does it build the binding, so every public
 * field is non-null for the binding's whole life. The root is cast to ScrollView and returned by
 * getRoot.
 */
package com.app.mlounge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.mlounge.R;

public final class FragmentTraktBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnTraktCancelAuth;

  @NonNull
  public final Button btnTraktCreateAccount;

  @NonNull
  public final Button btnTraktLogin;

  @NonNull
  public final Button btnTraktLogout;

  @NonNull
  public final Button btnTraktOpenBrowser;

  @NonNull
  public final Button btnTraktRefreshAccount;

  @NonNull
  public final LinearLayout traktAccountInfoSection;

  @NonNull
  public final LinearLayout traktAuthPendingSection;

  @NonNull
  public final LinearLayout traktLoginSection;

  @NonNull
  public final TextView tvTraktAccountType;

  @NonNull
  public final TextView tvTraktDisplayName;

  @NonNull
  public final TextView tvTraktUserCode;

  @NonNull
  public final TextView tvTraktUsername;

  @NonNull
  public final TextView tvTraktVerificationUrl;

  /**
   * Only bind calls this, after confirming every argument is present, which is why all fields can
   * be final and annotated NonNull.
   */
  private FragmentTraktBinding(@NonNull ScrollView rootView, @NonNull Button btnTraktCancelAuth,
      @NonNull Button btnTraktCreateAccount, @NonNull Button btnTraktLogin,
      @NonNull Button btnTraktLogout, @NonNull Button btnTraktOpenBrowser,
      @NonNull Button btnTraktRefreshAccount, @NonNull LinearLayout traktAccountInfoSection,
      @NonNull LinearLayout traktAuthPendingSection, @NonNull LinearLayout traktLoginSection,
      @NonNull TextView tvTraktAccountType, @NonNull TextView tvTraktDisplayName,
      @NonNull TextView tvTraktUserCode, @NonNull TextView tvTraktUsername,
      @NonNull TextView tvTraktVerificationUrl) {
    this.rootView = rootView;
    this.btnTraktCancelAuth = btnTraktCancelAuth;
    this.btnTraktCreateAccount = btnTraktCreateAccount;
    this.btnTraktLogin = btnTraktLogin;
    this.btnTraktLogout = btnTraktLogout;
    this.btnTraktOpenBrowser = btnTraktOpenBrowser;
    this.btnTraktRefreshAccount = btnTraktRefreshAccount;
    this.traktAccountInfoSection = traktAccountInfoSection;
    this.traktAuthPendingSection = traktAuthPendingSection;
    this.traktLoginSection = traktLoginSection;
    this.tvTraktAccountType = tvTraktAccountType;
    this.tvTraktDisplayName = tvTraktDisplayName;
    this.tvTraktUserCode = tvTraktUserCode;
    this.tvTraktUsername = tvTraktUsername;
    this.tvTraktVerificationUrl = tvTraktVerificationUrl;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTraktBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated with no container layout params and is not attached
    // to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTraktBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root. Passing true
    // would return the parent instead, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_trakt, parent, false);
    // A true flag requires a non-null parent; otherwise addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTraktBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The id is assigned before each lookup so that, on a break, it still holds the missing
      // view's id. For example, if only btn_trakt_login is absent, the two button lookups before
      // it succeed and the message names btn_trakt_login.
      id = R.id.btn_trakt_cancel_auth;
      Button btnTraktCancelAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnTraktCancelAuth == null) {
        break missingId;
      }

      id = R.id.btn_trakt_create_account;
      Button btnTraktCreateAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnTraktCreateAccount == null) {
        break missingId;
      }

      id = R.id.btn_trakt_login;
      Button btnTraktLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnTraktLogin == null) {
        break missingId;
      }

      id = R.id.btn_trakt_logout;
      Button btnTraktLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnTraktLogout == null) {
        break missingId;
      }

      id = R.id.btn_trakt_open_browser;
      Button btnTraktOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnTraktOpenBrowser == null) {
        break missingId;
      }

      id = R.id.btn_trakt_refresh_account;
      Button btnTraktRefreshAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnTraktRefreshAccount == null) {
        break missingId;
      }

      id = R.id.trakt_account_info_section;
      LinearLayout traktAccountInfoSection = ViewBindings.findChildViewById(rootView, id);
      if (traktAccountInfoSection == null) {
        break missingId;
      }

      id = R.id.trakt_auth_pending_section;
      LinearLayout traktAuthPendingSection = ViewBindings.findChildViewById(rootView, id);
      if (traktAuthPendingSection == null) {
        break missingId;
      }

      id = R.id.trakt_login_section;
      LinearLayout traktLoginSection = ViewBindings.findChildViewById(rootView, id);
      if (traktLoginSection == null) {
        break missingId;
      }

      id = R.id.tv_trakt_account_type;
      TextView tvTraktAccountType = ViewBindings.findChildViewById(rootView, id);
      if (tvTraktAccountType == null) {
        break missingId;
      }

      id = R.id.tv_trakt_display_name;
      TextView tvTraktDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (tvTraktDisplayName == null) {
        break missingId;
      }

      id = R.id.tv_trakt_user_code;
      TextView tvTraktUserCode = ViewBindings.findChildViewById(rootView, id);
      if (tvTraktUserCode == null) {
        break missingId;
      }

      id = R.id.tv_trakt_username;
      TextView tvTraktUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvTraktUsername == null) {
        break missingId;
      }

      id = R.id.tv_trakt_verification_url;
      TextView tvTraktVerificationUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvTraktVerificationUrl == null) {
        break missingId;
      }

      // The ScrollView cast happens only after every lookup passed. A different root type
      // therefore throws ClassCastException here rather than the missing-view error.
      return new FragmentTraktBinding((ScrollView) rootView, btnTraktCancelAuth,
          btnTraktCreateAccount, btnTraktLogin, btnTraktLogout, btnTraktOpenBrowser,
          btnTraktRefreshAccount, traktAccountInfoSection, traktAuthPendingSection,
          traktLoginSection, tvTraktAccountType, tvTraktDisplayName, tvTraktUserCode,
          tvTraktUsername, tvTraktVerificationUrl);
    }
    // Converts the numeric id into its full resource name so the exception message identifies the
    // layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
