/*
 * Lets the user sign in to TorBox with an API key and then shows account details fetched through
 * TorBoxManager. The screen has two sections, login and account info, and updateUI picks one from
 * torBoxManager.isLoggedIn(). When signed in, updateUI also fetches the account details. It runs
 * at view creation, on every resume, after a successful key check and after logout. Manager
 * callbacks answer asynchronously: each skips its work once the fragment has no activity, and
 * otherwise posts its view changes to the UI thread and re-enables the button it disabled before
 * the request.
 */
package com.app.mlounge.ui.torbox;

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
import com.app.mlounge.torbox.TorBoxManager;
import com.app.mlounge.torbox.TorBoxUserInfo;
import com.app.mlounge.utils.Logger;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TorBoxFragment extends Fragment {
    private static final String TAG = "TorBoxFragment";

    /**
     * Created anew for each view in onCreateView. The login state is always read through it and
     * never cached in this fragment.
     */
    private TorBoxManager torBoxManager;
    private Button btnApiKeyLogin;
    private Button btnCreateAccount;
    private Button btnRefreshAccount;
    private Button btnLogout;
    private TextInputEditText etApiKey;
    private TextView tvEmail;
    private TextView tvPlan;
    private TextView tvPremiumExpires;
    private TextView tvTotalDownloaded;
    private TextView tvSubscription;
    /**
     * showLoginSection and showAccountSection each set both of these, so exactly one is visible.
     */
    private LinearLayout loginSection;
    private LinearLayout accountInfoSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_torbox, container, false);

        torBoxManager = new TorBoxManager(requireContext());

        // Views must be bound before listeners are attached and before updateUI touches the
        // sections.
        initViews(root);
        setupClickListeners();
        updateUI();
        
        return root;
    }

    private void initViews(View root) {
        loginSection = root.findViewById(R.id.login_section);
        accountInfoSection = root.findViewById(R.id.account_info_section);

        // API Key input
        etApiKey = root.findViewById(R.id.et_api_key);
        btnApiKeyLogin = root.findViewById(R.id.btn_api_key_login);
        btnCreateAccount = root.findViewById(R.id.btn_create_account);

        tvEmail = root.findViewById(R.id.tv_email);
        tvPlan = root.findViewById(R.id.tv_plan);
        tvPremiumExpires = root.findViewById(R.id.tv_premium_expires);
        tvTotalDownloaded = root.findViewById(R.id.tv_total_downloaded);
        tvSubscription = root.findViewById(R.id.tv_subscription);
        btnRefreshAccount = root.findViewById(R.id.btn_refresh_account);
        btnLogout = root.findViewById(R.id.btn_logout);
    }

    private void setupClickListeners() {
        btnApiKeyLogin.setOnClickListener(v -> {
            validateApiKey();
        });

        btnCreateAccount.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://torbox.app/subscription?referral=YOUR_REFERRAL_ID"));
            startActivity(intent);
        });

        btnRefreshAccount.setOnClickListener(v -> {
            loadAccountInfo();
        });

        // updateUI then re-reads isLoggedIn to choose which section to show.
        btnLogout.setOnClickListener(v -> {
            torBoxManager.logout();
            Toast.makeText(requireContext(), "Signed out successfully", Toast.LENGTH_SHORT).show();
            updateUI();
        });
    }

    private void updateUI() {
        boolean isLoggedIn = torBoxManager.isLoggedIn();
        Logger.d(TAG, "updateUI() called - isLoggedIn: " + isLoggedIn);

        if (isLoggedIn) {
            Logger.d(TAG, "User is logged in, showing account section");
            showAccountSection();
            // Fetching here means every path that shows the account section also refreshes its
            // fields.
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
        // Null text becomes an empty string and whitespace is trimmed, so a key made only of
        // spaces counts as empty and sends no request.
        String apiKey = etApiKey.getText() != null ? 
                etApiKey.getText().toString().trim() : "";

        if (apiKey.isEmpty()) {
            Toast.makeText(requireContext(), "Please enter an API key", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button while the request runs prevents a second validation from starting;
        // both callbacks restore it.
        btnApiKeyLogin.setEnabled(false);
        btnApiKeyLogin.setText("Validating...");

        torBoxManager.validateApiKey(apiKey, new TorBoxManager.ApiKeyCallback() {
            @Override
            public void onSuccess(TorBoxUserInfo userInfo) {
                // The answer may arrive after the fragment has left its activity; in that case the
                // result is ignored.
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "API Key is valid!", Toast.LENGTH_SHORT).show();
                    Logger.d(TAG, "API key validated successfully");
                    // updateUI re-reads isLoggedIn instead of using userInfo, so the section shown
                    // depends on what the manager recorded during validation.
                    updateUI();
                    btnApiKeyLogin.setEnabled(true);
                    btnApiKeyLogin.setText("Validate API Key");
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    // The entered key stays in the field and the login section stays visible, so
                    // the user can correct it and retry.
                    Toast.makeText(requireContext(), "Failed to validate API key: " + error, Toast.LENGTH_LONG).show();
                    btnApiKeyLogin.setEnabled(true);
                    btnApiKeyLogin.setText("Validate API Key");
                });
            }
        });
    }

    private void loadAccountInfo() {
        // The refresh button doubles as a busy indicator. It is also disabled when the fetch
        // starts from updateUI rather than from a tap.
        btnRefreshAccount.setEnabled(false);
        btnRefreshAccount.setText("Loading...");

        torBoxManager.getUserInfo(new TorBoxManager.UserInfoCallback() {
            @Override
            public void onSuccess(TorBoxUserInfo userInfo) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    TorBoxUserInfo.UserData data = userInfo.getData();

                    // A null email is shown as N/A. The plan name is used as returned, with a
                    // premium marker appended when the account is premium.
                    tvEmail.setText(data.getEmail() != null ? data.getEmail() : "N/A");
                    
                    String planText = data.getPlanName();
                    if (data.isPremium()) {
                        planText += " (Premium)";
                    }
                    tvPlan.setText(planText);

                    String expiresAt = data.getPremiumExpiresAt();
                    if (expiresAt != null && !expiresAt.isEmpty()) {
                        try {
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                            // Only the first 19 characters, the date and time down to seconds, are
                            // parsed, so any trailing fraction or zone suffix is ignored. A
                            // shorter string is passed whole. The result is shown as abbreviated
                            // month, day and year in the default locale.
                            Date date = inputFormat.parse(expiresAt.substring(0, Math.min(19, expiresAt.length())));
                            tvPremiumExpires.setText(date != null ? outputFormat.format(date) : expiresAt);
                        } catch (Exception e) {
                            // Any parse failure shows the raw server string rather than hiding the
                            // expiry.
                            tvPremiumExpires.setText(expiresAt);
                        }
                    } else {
                        tvPremiumExpires.setText("N/A");
                    }

                    tvTotalDownloaded.setText(formatBytes(data.getTotalDownloaded()));
                    tvSubscription.setText(data.isSubscribed() ? "Active" : "Inactive");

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
     * Picks GB above 1024^3 bytes, MB above 1024^2 bytes, and KB otherwise, with at most two
     * decimals. For example, 1610612736 bytes gives 1.5 GB, and exactly 1073741824 bytes is not
     * above the GB limit, so it gives 1024 MB. 500 bytes gives 0.49 KB and zero gives 0 KB. The
     * int limits fit in an int and are widened to long for the comparison.
     */
    private String formatBytes(long bytes) {
        DecimalFormat df = new DecimalFormat("#.##");
        if (bytes > 1024 * 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024.0 * 1024.0)) + " GB";
        } else if (bytes > 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024.0)) + " MB";
        } else {
            return df.format(bytes / 1024.0) + " KB";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the login state each time the fragment comes back to the foreground, which also
        // refetches account details when signed in.
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
