/*
 * Wraps the fragment_torbox layout so callers reach its views through typed final fields instead
 * of repeated id lookups. Both inflate overloads build the view tree and pass its root to bind.
 * bind looks up all twelve required descendants in a fixed order and only then calls the private
 * constructor. A missing view aborts with an exception naming its id, so a returned binding never
 * holds a null field. The layout root must be a ScrollView, which getRoot returns.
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
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentTorboxBinding implements ViewBinding {
  /**
   * Kept private because getRoot already returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout accountInfoSection;

  @NonNull
  public final Button btnApiKeyLogin;

  @NonNull
  public final Button btnCreateAccount;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRefreshAccount;

  @NonNull
  public final TextInputEditText etApiKey;

  @NonNull
  public final LinearLayout loginSection;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvPlan;

  @NonNull
  public final TextView tvPremiumExpires;

  @NonNull
  public final TextView tvSubscription;

  @NonNull
  public final TextView tvTotalDownloaded;

  /**
   * Private, so bind is the only way to create an instance, and bind reaches this call only after
   * every lookup succeeded.
   */
  private FragmentTorboxBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accountInfoSection, @NonNull Button btnApiKeyLogin,
      @NonNull Button btnCreateAccount, @NonNull Button btnLogout, @NonNull Button btnRefreshAccount,
      @NonNull TextInputEditText etApiKey, @NonNull LinearLayout loginSection,
      @NonNull TextView tvEmail, @NonNull TextView tvPlan, @NonNull TextView tvPremiumExpires,
      @NonNull TextView tvSubscription, @NonNull TextView tvTotalDownloaded) {
    this.rootView = rootView;
    this.accountInfoSection = accountInfoSection;
    this.btnApiKeyLogin = btnApiKeyLogin;
    this.btnCreateAccount = btnCreateAccount;
    this.btnLogout = btnLogout;
    this.btnRefreshAccount = btnRefreshAccount;
    this.etApiKey = etApiKey;
    this.loginSection = loginSection;
    this.tvEmail = tvEmail;
    this.tvPlan = tvPlan;
    this.tvPremiumExpires = tvPremiumExpires;
    this.tvSubscription = tvSubscription;
    this.tvTotalDownloaded = tvTotalDownloaded;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTorboxBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTorboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because with true LayoutInflater would return the
    // parent rather than the layout root, and bind needs the root. The parent still supplies
    // layout params for the root.
    View root = inflater.inflate(R.layout.fragment_torbox, parent, false);
    // Attachment is done by hand after inflation. A true flag with a null parent fails here with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTorboxBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Each step stores the id before looking it up, so after a break id names exactly the absent
      // view. If several are missing, only the first in this order is reported.
      id = R.id.account_info_section;
      LinearLayout accountInfoSection = ViewBindings.findChildViewById(rootView, id);
      if (accountInfoSection == null) {
        break missingId;
      }

      id = R.id.btn_api_key_login;
      Button btnApiKeyLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnApiKeyLogin == null) {
        break missingId;
      }

      id = R.id.btn_create_account;
      Button btnCreateAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateAccount == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_refresh_account;
      Button btnRefreshAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshAccount == null) {
        break missingId;
      }

      id = R.id.et_api_key;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.login_section;
      LinearLayout loginSection = ViewBindings.findChildViewById(rootView, id);
      if (loginSection == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_plan;
      TextView tvPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      id = R.id.tv_premium_expires;
      TextView tvPremiumExpires = ViewBindings.findChildViewById(rootView, id);
      if (tvPremiumExpires == null) {
        break missingId;
      }

      id = R.id.tv_subscription;
      TextView tvSubscription = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscription == null) {
        break missingId;
      }

      id = R.id.tv_total_downloaded;
      TextView tvTotalDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDownloaded == null) {
        break missingId;
      }

      // The cast runs only once all children are found, so a root that is not a ScrollView throws
      // ClassCastException here.
      return new FragmentTorboxBinding((ScrollView) rootView, accountInfoSection, btnApiKeyLogin,
          btnCreateAccount, btnLogout, btnRefreshAccount, etApiKey, loginSection, tvEmail, tvPlan,
          tvPremiumExpires, tvSubscription, tvTotalDownloaded);
    }
    // getResourceName turns the int id into a readable name such as com.app.mlounge:id/tv_email,
    // so the message points at a layout entry rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
