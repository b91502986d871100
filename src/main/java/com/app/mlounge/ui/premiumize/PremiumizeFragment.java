/*
 * Lets the user sign in to an account with an API key and then shows that account's details. Every
 * state change goes through updateUI. It asks PremiumizeManager whether the user is logged in,
 * then either shows the login panel or shows the account panel and starts loadAccountInfo. The
 * fragment keeps no login flag of its own. Manager calls report back through callbacks: a result
 * is dropped when the fragment has no activity, and is otherwise applied on the main thread, which
 * then re-enables the button that started the request.
 */
package com.app.mlounge.ui.premiumize;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.mlounge.R;
import com.app.mlounge.premiumize.PremiumizeManager;
import com.app.mlounge.premiumize.PremiumizeUserInfo;
import com.app.mlounge.utils.Logger;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PremiumizeFragment extends Fragment {
    private static final String TAG = "PremiumizeFragment";

    /**
     * Created in onCreateView, so it is null until the first view exists; every other method here
     * runs only after that.
     */
    private PremiumizeManager premiumizeManager;

    /**
     * These two panels are always switched together by showLoginSection and showAccountSection, so
     * exactly one of them is visible.
     */
    private LinearLayout loginSection;
    private LinearLayout accountInfoSection;

    private TextInputEditText etApiKey;
    private Button btnLogin;
    private Button btnCreateAccount;

    private TextView tvCustomerId;
    private TextView tvAccountStatus;
    private TextView tvPremiumUntil;
    private TextView tvTrafficUsed;
    private TextView tvSpaceUsed;
    private Button btnRefreshAccount;
    private Button btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_premiumize, container, false);

        // Built before updateUI below, because updateUI reads the login state from it.
        premiumizeManager = new PremiumizeManager(requireContext());

        // Must run before setupClickListeners and updateUI, since both use the view fields it
        // fills in.
        initViews(root);
        setupClickListeners();
        // onResume follows this on first display and calls updateUI again, so a logged-in user
        // starts two account loads.
        updateUI();

        return root;
    }

    private void initViews(View root) {
        loginSection = root.findViewById(R.id.login_section);
        accountInfoSection = root.findViewById(R.id.account_info_section);

        // Login section (API key)
        etApiKey = root.findViewById(R.id.et_api_key);
        btnLogin = root.findViewById(R.id.btn_login);
        btnCreateAccount = root.findViewById(R.id.btn_create_account);

        // Account info section
        tvCustomerId = root.findViewById(R.id.tv_customer_id);
        tvAccountStatus = root.findViewById(R.id.tv_account_status);
        tvPremiumUntil = root.findViewById(R.id.tv_premium_until);
        tvTrafficUsed = root.findViewById(R.id.tv_traffic_used);
        tvSpaceUsed = root.findViewById(R.id.tv_space_used);
        btnRefreshAccount = root.findViewById(R.id.btn_refresh_account);
        btnLogout = root.findViewById(R.id.btn_logout);
    }

    private void setupClickListeners() {
        btnLogin.setOnClickListener(v -> validateApiKey());

        btnCreateAccount.setOnClickListener(v -> {
            // Passes a fixed sign-up address to whichever app handles ACTION_VIEW for web links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pme"));
            startActivity(intent);
        });

        btnRefreshAccount.setOnClickListener(v -> loadAccountInfo());

        btnLogout.setOnClickListener(v -> {
            // updateUI then asks the manager for the login state again and shows the panel that
            // matches it.
            premiumizeManager.logout();
            Toast.makeText(requireContext(), "Signed out successfully", Toast.LENGTH_SHORT).show();
            updateUI();
        });
    }

    /**
     * The one place that picks the panel. It is called from onCreateView, onResume, logout and a
     * successful key check, and each logged-in call also reloads the account info.
     */
    private void updateUI() {
        boolean isLoggedIn = premiumizeManager.isLoggedIn();

        Logger.d(TAG, "updateUI() called - isLoggedIn: " + isLoggedIn);

        if (isLoggedIn) {
            Logger.d(TAG, "User is logged in, showing account section");
            showAccountSection();
            loadAccountInfo();
        } else {
            Logger.d(TAG, "User is NOT logged in, showing login section");
            showLoginSection();
        }
    }

    private void showLoginSection() {
        loginSection.setVisibility(View.VISIBLE);
        accountInfoSection.setVisibility(View.GONE);
    }

    private void showAccountSection() {
        loginSection.setVisibility(View.GONE);
        accountInfoSection.setVisibility(View.VISIBLE);
    }

    private void validateApiKey() {
        // getText may return null, which is treated like empty input. Trimming means input of only
        // spaces, for example "   ", becomes "" and is rejected before any request is sent.
        String apiKey = etApiKey.getText() != null ? etApiKey.getText().toString().trim() : "";
        if (apiKey.isEmpty()) {
            Toast.makeText(requireContext(), "Please enter an API key", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the key is checked so a second tap cannot send a second validation; each
        // callback restores it.
        btnLogin.setEnabled(false);
        btnLogin.setText("Validating...");

        premiumizeManager.validateApiKey(apiKey, new PremiumizeManager.ApiKeyCallback() {
            @Override
            public void onSuccess(PremiumizeUserInfo userInfo) {
                // The answer can arrive after the fragment is detached. This check skips
                // requireActivity, which would throw IllegalStateException in that state.
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "API Key is valid!", Toast.LENGTH_SHORT).show();
                    Logger.d(TAG, "API key validated successfully");
                    // Re-reads the login state from the manager. If the manager now reports logged
                    // in, this opens the account panel and loads its info.
                    updateUI();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("Validate API Key");
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "Failed to validate API key: " + error, Toast.LENGTH_LONG).show();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("Validate API Key");
                });
            }
        });
    }

    private void loadAccountInfo() {
        // Shared by the refresh button and updateUI. The button stays disabled until one of the
        // two callbacks re-enables it.
        btnRefreshAccount.setEnabled(false);
        btnRefreshAccount.setText("Loading...");

        premiumizeManager.getUserInfo(new PremiumizeManager.UserInfoCallback() {
            @Override
            public void onSuccess(PremiumizeUserInfo userInfo) {
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    // Update customer ID
                    tvCustomerId.setText(userInfo.getCustomerId() != null ? userInfo.getCustomerId() : "N/A");

                    // Update account status
                    String status = userInfo.getStatus();
                    if (userInfo.isPremium()) {
                        status += " (Premium)";
                    }
                    tvAccountStatus.setText(status);

                    // Update premium until
                    Long premiumUntil = userInfo.getPremiumUntil();
                    // Null and non-positive values both count as having no premium date. The value
                    // is in seconds and is multiplied by 1000 because Date takes milliseconds, so
                    // 1000 becomes 1,000,000 ms.
                    if (premiumUntil != null && premiumUntil > 0) {
                        try {
                            Date date = new Date(premiumUntil * 1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                            tvPremiumUntil.setText(sdf.format(date));
                        } catch (Exception e) {
                            tvPremiumUntil.setText("Unknown");
                        }
                    } else {
                        tvPremiumUntil.setText("N/A");
                    }

                    // Update traffic used
                    Long trafficUsed = userInfo.getLimitUsed();
                    // A null value is shown as "0 GB" instead of being passed on, because
                    // formatBytes takes a primitive long and unboxing null would throw.
                    if (trafficUsed != null) {
                        tvTrafficUsed.setText(formatBytes(trafficUsed));
                    } else {
                        tvTrafficUsed.setText("0 GB");
                    }

                    // Update space used
                    Long spaceUsed = userInfo.getSpaceUsed();
                    if (spaceUsed != null) {
                        tvSpaceUsed.setText(formatBytes(spaceUsed));
                    } else {
                        tvSpaceUsed.setText("0 GB");
                    }

                    btnRefreshAccount.setEnabled(true);
                    btnRefreshAccount.setText("Refresh Account Info");
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "Failed to load account info: " + error, Toast.LENGTH_LONG).show();
                    btnRefreshAccount.setEnabled(true);
                    btnRefreshAccount.setText("Refresh Account Info");
                });
            }
        });
    }

    /**
     * Picks the largest unit whose value is strictly above 1 and formats it with at most two
     * decimals. For 1536 bytes, kb is 1.5 and mb is below 1, giving "1.5 KB". For exactly
     * 1073741824 bytes, gb is 1, which is not above 1, so the result is "1024 MB".
     */
    private String formatBytes(long bytes) {
        DecimalFormat df = new DecimalFormat("#.##");
        double kb = bytes / 1024.0;
        double mb = bytes / (1024.0 * 1024.0);
        double gb = bytes / (1024.0 * 1024.0 * 1024.0);

        if (gb > 1) {
            return df.format(gb) + " GB";
        } else if (mb > 1) {
            return df.format(mb) + " MB";
        } else {
            return df.format(kb) + " KB";
        }
    }

    @Override
    public void onResume() {
        // The manager is asked again on every resume, so the shown panel follows any change to the
        // login state made while the fragment was hidden.
        super.onResume();
        // Refresh UI when fragment becomes visible
        updateUI();
    }
}
