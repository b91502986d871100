/*
 * Signs the user in to Trakt through the device-code flow, then shows account details and imports
 * the Trakt watchlist. The screen has three sections, login, pending authorization and account
 * info, and exactly one is visible at a time. startLoginFlow asks TraktManager for a device code,
 * shows the user code and verification URL, and starts a poll chain on a main-looper Handler that
 * asks for a token until success, error or cancel. On success, updateUI switches to the account
 * section and the watchlist import starts. The device code, poll interval and verification URL are
 * fields shared between the login flow and the poll chain.
 */
package com.app.mlounge.ui.trakt;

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
import com.app.mlounge.managers.TraktManager;
import com.app.mlounge.managers.WatchlistSyncManager;
import com.app.mlounge.models.TraktDeviceCodeResponse;
import com.app.mlounge.models.TraktUserSettings;
import com.app.mlounge.utils.Logger;

public class TraktFragment extends Fragment {
    private static final String TAG = "TraktFragment";

    private TraktManager traktManager;
    /**
     * Bound to the main looper, so each poll and each delayed repost from onPending runs on the UI
     * thread, whatever thread the manager calls back on.
     */
    private Handler pollHandler;
    /**
     * Non-null only while a poll chain is active. The callbacks compare their chain with this
     * field to decide whether an answer still counts, and onResume uses it to detect a pending
     * login.
     */
    private Runnable pollRunnable;
    /**
     * Set from the latest device-code response and read by every poll.
     */
    private String currentDeviceCode;
    /**
     * When a login starts, this is replaced by the server interval in milliseconds, floored at
     * 5000.
     */
    private int pollInterval = 5000; // 5 seconds default
    /**
     * Stays null until a device code arrives, and until then the open-browser button does nothing.
     */
    private String verificationUrl; // Store for browser opening

    // UI elements
    private LinearLayout loginSection;
    private LinearLayout authPendingSection;
    private LinearLayout accountInfoSection;
    private Button btnLogin;
    private Button btnCreateAccount;
    private Button btnOpenBrowser;
    private Button btnCancelAuth;
    private Button btnRefreshAccount;
    private Button btnLogout;
    private TextView tvUserCode;
    private TextView tvVerificationUrl;
    private TextView tvUsername;
    private TextView tvDisplayName;
    private TextView tvAccountType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trakt, container, false);

        traktManager = TraktManager.getInstance(requireContext());
        pollHandler = new Handler(Looper.getMainLooper());

        initViews(root);
        setupClickListeners();
        updateUI();
        return root;
    }

    private void initViews(View root) {
        loginSection = root.findViewById(R.id.trakt_login_section);
        authPendingSection = root.findViewById(R.id.trakt_auth_pending_section);
        accountInfoSection = root.findViewById(R.id.trakt_account_info_section);

        btnLogin = root.findViewById(R.id.btn_trakt_login);
        btnCreateAccount = root.findViewById(R.id.btn_trakt_create_account);
        btnOpenBrowser = root.findViewById(R.id.btn_trakt_open_browser);
        btnCancelAuth = root.findViewById(R.id.btn_trakt_cancel_auth);
        btnRefreshAccount = root.findViewById(R.id.btn_trakt_refresh_account);
        btnLogout = root.findViewById(R.id.btn_trakt_logout);

        tvUserCode = root.findViewById(R.id.tv_trakt_user_code);
        tvVerificationUrl = root.findViewById(R.id.tv_trakt_verification_url);
        tvUsername = root.findViewById(R.id.tv_trakt_username);
        tvDisplayName = root.findViewById(R.id.tv_trakt_display_name);
        tvAccountType = root.findViewById(R.id.tv_trakt_account_type);
    }

    private void setupClickListeners() {
        btnLogin.setOnClickListener(v -> startLoginFlow());

        btnCreateAccount.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://trakt.tv/auth/join"));
            startActivity(intent);
        });

        btnOpenBrowser.setOnClickListener(v -> {
            if (verificationUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(verificationUrl));
                startActivity(intent);
            }
        });

        // Stopping the chain nulls pollRunnable, so a late pending or error answer for that chain
        // is dropped by the checks in its callbacks.
        btnCancelAuth.setOnClickListener(v -> {
            stopPolling();
            showLoginSection();
        });

        btnRefreshAccount.setOnClickListener(v -> loadAccountInfo());

        // updateUI then re-reads isLoggedIn to choose which section to show.
        btnLogout.setOnClickListener(v -> {
            traktManager.logout();
            Toast.makeText(requireContext(), "Signed out from Trakt", Toast.LENGTH_SHORT).show();
            updateUI();
        });
    }

    private void updateUI() {
        boolean isLoggedIn = traktManager.isLoggedIn();
        Logger.d(TAG, "updateUI() called - isLoggedIn: " + isLoggedIn);

        if (isLoggedIn) {
            Logger.d(TAG, "User is logged in, showing account section");
            showAccountSection();
            // Every path into the account section also refetches the user settings.
            loadAccountInfo();
        } else {
            Logger.d(TAG, "User is NOT logged in, showing login section");
            showLoginSection();
        }
    }

    /**
     * This method and the two after it each set all three sections, so exactly one stays visible.
     */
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
        // Disabled until the device-code request answers, so a second flow cannot start in the
        // meantime; both callbacks restore it.
        btnLogin.setEnabled(false);
        btnLogin.setText("Initializing...");

        traktManager.startDeviceAuth(new TraktManager.AuthCallback() {
            @Override
            public void onAuthStarted(TraktDeviceCodeResponse response) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    currentDeviceCode = response.getDeviceCode();
                    // The server gives the interval in seconds. For example, 3 becomes 3000 ms and
                    // is raised to 5000, while 10 becomes 10000 ms.
                    pollInterval = response.getInterval() * 1000; // Convert to ms
                    if (pollInterval < 5000)
                        pollInterval = 5000; // Minimum 5 seconds

                    verificationUrl = response.getVerificationUrl();
                    tvUserCode.setText(response.getUserCode());
                    tvVerificationUrl.setText(verificationUrl);

                    showAuthPendingSection();
                    // The pending section is shown before polling begins. The first poll is posted
                    // rather than run inline, so it runs after this block finishes.
                    startPolling();

                    // The login button is reset even though its section is now hidden, so it is
                    // ready if the user cancels or authorization fails.
                    btnLogin.setEnabled(true);
                    btnLogin.setText("Sign In with Trakt");
                });
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    // The login section stays visible because the pending section was never shown.
                    Toast.makeText(requireContext(), "Failed to start login: " + error, Toast.LENGTH_LONG).show();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("Sign In with Trakt");
                });
            }
        });
    }

    /**
     * The first poll is posted without delay. After that the next poll is scheduled only from
     * onPending, and success or error ends the chain, so at most one poll is queued at a time.
     * A new chain first stops the old one, and an answer to a chain that was stopped or replaced
     * is dropped.
     */
    private void startPolling() {
        stopPolling();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Keeps a reference to this runnable so its callbacks can tell whether it is still
                // the current chain after stopPolling or a newer startPolling.
                Runnable chain = this;
                // Reads currentDeviceCode on every run, so each poll uses the code stored when the
                // login started.
                traktManager.pollDeviceToken(currentDeviceCode, new TraktManager.TokenCallback() {
                    @Override
                    public void onSuccess() {
                        if (getActivity() == null) return;
                        Logger.d(TAG, "Polling success! Token received");
                        requireActivity().runOnUiThread(() -> {
                            // Clears the chain before updateUI, so onResume and any later
                            // startPolling see no active chain.
                            stopPolling();
                            Toast.makeText(requireContext(), "Successfully signed in to Trakt!", Toast.LENGTH_SHORT).show();
                            Logger.d(TAG, "Calling updateUI() after successful login");
                            updateUI();
                            // The import starts only after a fresh login, not on every resume.
                            importTraktWatchlist();
                        });
                    }

                    @Override
                    public void onPending() {
                        // Continue polling
                        if (getActivity() != null && pollRunnable == chain) {
                            // Handler accepts posts from any thread, so the next poll lands on the
                            // main looper whichever thread delivered onPending.
                            pollHandler.postDelayed(chain, pollInterval);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() == null || pollRunnable != chain) return;
                        requireActivity().runOnUiThread(() -> {
                            stopPolling();
                            Toast.makeText(requireContext(), "Authorization failed: " + error, Toast.LENGTH_LONG).show();
                            // Returns to the login section so the user can request a new device
                            // code.
                            showLoginSection();
                        });
                    }
                });
            }
        };

        // Start polling immediately
        pollHandler.post(pollRunnable);
    }

    private void stopPolling() {
        if (pollRunnable != null) {
            // This removes only a poll still waiting in the queue. A request already sent will
            // still answer, and nulling the field makes onPending and onError ignore that answer.
            pollHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    private void loadAccountInfo() {
        // The refresh button doubles as a busy indicator, including when updateUI starts the fetch
        // rather than a tap.
        btnRefreshAccount.setEnabled(false);
        btnRefreshAccount.setText("Loading...");

        traktManager.getUserSettings(new TraktManager.UserSettingsCallback() {
            @Override
            public void onSuccess(TraktUserSettings settings) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    TraktUserSettings.TraktUser user = settings.getUser();
                    // With no user object the fields keep their previous text, but the button is
                    // still re-enabled below.
                    if (user != null) {
                        tvUsername.setText("@" + user.getUsername());

                        // A null or empty display name falls back to the username.
                        String displayName = user.getName();
                        if (displayName != null && !displayName.isEmpty()) {
                            tvDisplayName.setText(displayName);
                        } else {
                            tvDisplayName.setText(user.getUsername());
                        }

                        // Build account type string
                        StringBuilder accountType = new StringBuilder();
                        if (user.isVip()) {
                            accountType.append("VIP");
                            if (user.isVipEp()) {
                                accountType.append(" EP");
                            }
                        } else {
                            accountType.append("Free");
                        }

                        if (user.isPrivate()) {
                            accountType.append(" (Private)");
                        }

                        tvAccountType.setText(accountType.toString());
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

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks login state on every resume, for example after returning from the browser,
        // unless a device code is pending: then its section stays while the polls go on.
        if (pollRunnable == null) {
            updateUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any queued poll and nulls the chain, so late pending or error answers no longer
        // touch destroyed views. When the view is rebuilt, onResume finds no chain and shows the
        // section matching the stored login state.
        stopPolling();
    }

    /**
     * Sync the Trakt watchlist into the local watchlist.
     * Called automatically after successful Trakt login.
     */
    private void importTraktWatchlist() {
        android.widget.Toast.makeText(requireContext(),
                "Syncing watchlist with Trakt...",
                android.widget.Toast.LENGTH_SHORT).show();

        // Runs on the WatchlistSyncManager shared instance and reports added and removed counts
        // for movies and shows separately.
        WatchlistSyncManager.getInstance(requireContext())
                .importTraktWatchlist(new WatchlistSyncManager.ImportCallback() {
                    @Override
                    public void onComplete(int addedMovies, int addedShows, int removedMovies, int removedShows) {
                        if (getActivity() == null) return;
                        requireActivity().runOnUiThread(() -> {
                            // Example: 2 movies and 0 shows added and 1 movie removed gives "Trakt
                            // sync: Added 2 movies, 0 shows. Removed 1 movies, 0 shows". A part
                            // whose total is zero is left out, and all zeros gives the
                            // already-synced message.
                            int totalAdded = addedMovies + addedShows;
                            int totalRemoved = removedMovies + removedShows;
                            
                            if (totalAdded > 0 || totalRemoved > 0) {
                                StringBuilder message = new StringBuilder("Trakt sync: ");
                                if (totalAdded > 0) {
                                    message.append("Added ").append(addedMovies).append(" movies, ")
                                            .append(addedShows).append(" shows");
                                }
                                if (totalRemoved > 0) {
                                    if (totalAdded > 0) message.append(". ");
                                    message.append("Removed ").append(removedMovies).append(" movies, ")
                                            .append(removedShows).append(" shows");
                                }
                                android.widget.Toast.makeText(requireContext(),
                                        message.toString(),
                                        android.widget.Toast.LENGTH_LONG).show();
                            } else {
                                android.widget.Toast.makeText(requireContext(),
                                        "Watchlist is already synced",
                                        android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        // A failed import leaves the login in place; only a toast reports the
                        // failure.
                        if (getActivity() == null) return;
                        requireActivity().runOnUiThread(() -> {
                            android.widget.Toast.makeText(requireContext(),
                                    "Failed to import watchlist: " + error,
                                    android.widget.Toast.LENGTH_LONG).show();
                        });
                    }
                });
    }
}
