/*
 * Signs the user in through a device-code flow and then shows the account's details.
 * startLoginFlow asks RealDebridManager for a device code and shows the user code and a
 * verification link in the pending panel. It then starts a poll chain on a main-looper Handler
 * that asks for credentials until success, error or cancel. The three panels are switched together
 * so exactly one is visible, and updateUI chooses between login and account from the manager's
 * login state. The poll state is held in pollRunnable, currentDeviceCode, pollInterval and
 * verificationUrl. stopPolling runs before each new chain, on cancel, after success or error, and
 * when the view is destroyed.
 */
package com.app.mlounge.ui.realdebrid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.mlounge.R;
import com.app.mlounge.realdebrid.RealDebridAuthResponse;
import com.app.mlounge.realdebrid.RealDebridManager;
import com.app.mlounge.realdebrid.RealDebridTokenResponse;
import com.app.mlounge.realdebrid.RealDebridUserInfo;
import com.app.mlounge.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RealDebridFragment extends Fragment {
    private static final String TAG = "RealDebridFragment";

    private RealDebridManager realDebridManager;
    /**
     * Bound to the main looper, so queued polls and their reposts run on the UI thread.
     */
    private Handler pollHandler;
    /**
     * Head of the live poll chain, or null when no chain runs. Callbacks compare their own chain
     * to it to tell whether they are still current.
     */
    private Runnable pollRunnable;
    private String currentDeviceCode;
    /**
     * Delay between polls in milliseconds. It is 5000 until a device-auth answer replaces it.
     */
    private int pollInterval = 5000;
    /**
     * Null until a device-auth answer arrives, so the open-browser button does nothing before
     * then.
     */
    private String verificationUrl;

    private LinearLayout loginSection;
    private LinearLayout authPendingSection;
    private LinearLayout accountInfoSection;

    private Button btnLogin;
    private Button btnCreateAccount;
    private TextView tvUserCode;
    private Button btnOpenBrowser;
    private Button btnCancelAuth;

    private TextView tvUsername;
    private TextView tvEmail;
    private TextView tvAccountType;
    private TextView tvPoints;
    private TextView tvExpiration;
    private Button btnRefreshAccount;
    private Button btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_real_debrid, container, false);

        realDebridManager = new RealDebridManager(requireContext());
        pollHandler = new Handler(Looper.getMainLooper());

        initViews(root);
        setupClickListeners();
        updateUI();

        return root;
    }

    private void initViews(View root) {
        loginSection = root.findViewById(R.id.login_section);
        authPendingSection = root.findViewById(R.id.auth_pending_section);
        accountInfoSection = root.findViewById(R.id.account_info_section);

        btnLogin = root.findViewById(R.id.btn_login);
        btnCreateAccount = root.findViewById(R.id.btn_create_account);
        tvUserCode = root.findViewById(R.id.tv_user_code);
        btnOpenBrowser = root.findViewById(R.id.btn_open_browser);
        btnCancelAuth = root.findViewById(R.id.btn_cancel_auth);

        tvUsername = root.findViewById(R.id.tv_username);
        tvEmail = root.findViewById(R.id.tv_email);
        tvAccountType = root.findViewById(R.id.tv_account_type);
        tvPoints = root.findViewById(R.id.tv_points);
        tvExpiration = root.findViewById(R.id.tv_expiration);
        btnRefreshAccount = root.findViewById(R.id.btn_refresh_account);
        btnLogout = root.findViewById(R.id.btn_logout);
    }

    private void setupClickListeners() {
        btnLogin.setOnClickListener(v -> startLoginFlow());

        btnCreateAccount.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/rd/"));
            startActivity(intent);
        });

        btnOpenBrowser.setOnClickListener(v -> {
            if (verificationUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(verificationUrl));
                startActivity(intent);
            }
        });

        btnCancelAuth.setOnClickListener(v -> {
            // Stopping first clears pollRunnable, so a poll already in flight sees a different
            // chain, and its pending or error answer is dropped.
            stopPolling();
            showLoginSection();
        });

        btnRefreshAccount.setOnClickListener(v -> loadAccountInfo());

        btnLogout.setOnClickListener(v -> {
            realDebridManager.logout();
            Toast.makeText(requireContext(), "Signed out successfully", Toast.LENGTH_SHORT).show();
            updateUI();
        });
    }

    /**
     * Never shows the pending panel; only startLoginFlow opens it. That is why onResume skips this
     * method while a chain runs.
     */
    private void updateUI() {
        boolean isLoggedIn = realDebridManager.isLoggedIn();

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
        authPendingSection.setVisibility(View.GONE);
        accountInfoSection.setVisibility(View.GONE);
    }

    private void showAuthPendingSection() {
        loginSection.setVisibility(View.GONE);
        authPendingSection.setVisibility(View.VISIBLE);
        accountInfoSection.setVisibility(View.GONE);
    }

    private void showAccountSection() {
        loginSection.setVisibility(View.GONE);
        authPendingSection.setVisibility(View.GONE);
        accountInfoSection.setVisibility(View.VISIBLE);
    }

    private void startLoginFlow() {
        // Disabled until the device-auth answer returns, so a second tap cannot request a second
        // device code.
        btnLogin.setEnabled(false);
        btnLogin.setText("Initializing...");

        realDebridManager.startDeviceAuth(new RealDebridManager.AuthCallback() {
            @Override
            public void onSuccess(RealDebridAuthResponse authResponse) {
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    // Each run of the chain reads this field when it starts, so every poll sends
                    // the device code from the latest answer.
                    currentDeviceCode = authResponse.getDeviceCode();
                    // The interval arrives in seconds, so 5 becomes 5000 ms. With an interval of
                    // 0, each pending answer reposts the poll with no delay.
                    pollInterval = authResponse.getInterval() * 1000;

                    // Prefers the direct verification link and falls back to the plain
                    // verification URL when the direct one is null.
                    verificationUrl = authResponse.getDirectVerificationUrl() != null ?
                                 authResponse.getDirectVerificationUrl() :
                                 authResponse.getVerificationUrl();
                    tvUserCode.setText(authResponse.getUserCode());

                    showAuthPendingSection();
                    // Started only after the device code and interval are stored, because the
                    // first run reads currentDeviceCode.
                    startPolling();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("Sign In with Real-Debrid");
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(), "Failed to start login: " + error, Toast.LENGTH_LONG).show();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("Sign In with Real-Debrid");
                });
            }
        });
    }

    /**
     * Only onPending schedules the next poll, so each chain has at most one request in flight.
     * Success and error both end the chain through stopPolling. A new chain first stops the old
     * one, and an answer to a chain that was stopped or replaced is dropped.
     */
    private void startPolling() {
        stopPolling();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Captures this runnable so the callbacks below can check whether it is still the
                // chain held in pollRunnable after a stop or a restart.
                Runnable chain = this;
                realDebridManager.pollDeviceCredentials(currentDeviceCode, new RealDebridManager.TokenCallback() {
                    @Override
                    public void onSuccess(RealDebridTokenResponse tokenResponse) {
                        if (getActivity() == null) return;

                        Logger.d(TAG, "Polling success! Token received");
                        // Logs only whether each field is null, never the field's value.
                        Logger.d(TAG, "Access Token: " + (tokenResponse.getAccessToken() != null ? "Present" : "NULL"));
                        Logger.d(TAG, "Client ID: " + (tokenResponse.getClientId() == null ? "NULL" : "Present"));

                        requireActivity().runOnUiThread(() -> {
                            // Ends the chain on the main thread before updateUI reads the login
                            // state and shows the matching panel.
                            stopPolling();

                            Toast.makeText(requireContext(), "Successfully signed in!", Toast.LENGTH_SHORT).show();
                            Logger.d(TAG, "Calling updateUI() after successful login");
                            updateUI();
                        });
                    }

                    @Override
                    public void onPending() {
                        // Besides the chain check, a fragment that has lost its activity also
                        // stops reposting, so the chain ends on its own after the user leaves.
                        if (getActivity() != null && pollRunnable == chain) {
                            // This reposts its own chain, after pollInterval.
                            pollHandler.postDelayed(chain, pollInterval);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() == null || pollRunnable != chain) return;

                        requireActivity().runOnUiThread(() -> {
                            stopPolling();
                            Toast.makeText(requireContext(), "Authorization failed: " + error, Toast.LENGTH_LONG).show();
                            // Returns the user to the login panel, where a new tap requests a
                            // fresh device code.
                            showLoginSection();
                        });
                    }
                });
            }
        };

        // Posted instead of run directly, so the first request goes out on the main looper after
        // this method returns.
        pollHandler.post(pollRunnable);
    }

    private void stopPolling() {
        if (pollRunnable != null) {
            // removeCallbacks only drops a run still waiting in the queue; a request already sent
            // is not cancelled. Clearing the field is what makes that request's answer fail the
            // chain check.
            pollHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    private void loadAccountInfo() {
        // Shared by the refresh button and updateUI. The button stays disabled until one of the
        // two callbacks re-enables it.
        btnRefreshAccount.setEnabled(false);
        btnRefreshAccount.setText("Loading...");

        realDebridManager.getUserInfo(new RealDebridManager.UserInfoCallback() {
            @Override
            public void onSuccess(RealDebridUserInfo userInfo) {
                // Skips requireActivity, which would throw IllegalStateException if the answer
                // arrives after the fragment is detached.
                if (getActivity() == null) return;

                requireActivity().runOnUiThread(() -> {
                    tvUsername.setText(userInfo.getUsername());
                    tvEmail.setText(userInfo.getEmail());

                    String accountType = userInfo.getType();
                    if (userInfo.isPremium()) {
                        accountType += " (Premium)";
                    }
                    tvAccountType.setText(accountType);

                    tvPoints.setText(String.valueOf(userInfo.getPoints()));

                    Long expirationTimestamp = userInfo.getExpirationTimestamp();
                    // A null expiration is shown as "Never". A present value is in seconds and is
                    // multiplied by 1000 for Date, so 60 becomes 60000 ms.
                    if (expirationTimestamp != null) {
                        try {
                            Date date = new Date(expirationTimestamp * 1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                            tvExpiration.setText(sdf.format(date));
                        } catch (Exception e) {
                            tvExpiration.setText("Unknown");
                        }
                    } else {
                        tvExpiration.setText("Never");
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
     * During a pending device-code flow, isLoggedIn is false. Resuming then keeps the pending
     * section with its code while the polls go on.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh UI when fragment becomes visible
        if (pollRunnable == null) {
            updateUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the chain when the views go away. No queued poll runs after that, and an in-flight
        // pending answer finds pollRunnable null, so it does not repost.
        stopPolling();
    }
}
